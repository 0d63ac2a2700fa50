package com.alvoria.kaixinbaby.like;

import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.sdk.utils.KXJson;

/**
 * The "poke" kinds of the config's like list, [{likeid, icon}].
 */
public class KBLikeWidget {

	/**
	 * Searches the config as it is now, so a config that arrives late is still seen. An unknown id
	 * gives null.
	 */
	public static KXJson getLikeItemById(int likeId) {
		KXJson likeList = KBConfigData.getInstance().getLikeData();
		if (likeList != null) {
			for (int i = 0; i < likeList.count(); i++) {
				KXJson like = likeList.getJsonForIndex(i);
				if (like.getIntForKey("likeid") == likeId) {
					return like;
				}
			}
		}
		return null;
	}
}
