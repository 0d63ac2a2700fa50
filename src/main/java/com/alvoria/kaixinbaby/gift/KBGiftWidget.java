/*
 * Finds a gift's config JSON by numeric id, using a map filled on first call from the "gift" array
 * of the shared config data.
 */
package com.alvoria.kaixinbaby.gift;

import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.sdk.utils.KXJson;

import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONArray;

public class KBGiftWidget {
	private static HashMap<String, KXJson> mapList;
	
	public static KXJson giftConfigByGiftID(int giftID) {
		
		// Filled only once, so a repeated giftid keeps the last entry, and an unknown id gets
		// null.
		if (mapList == null) {
			mapList = new HashMap<String, KXJson>();
			KXJson json = KBConfigData.getInstance().getConfigData().getJsonForKey("gift");
			JSONArray arr = (JSONArray)json.json;
			Iterator iter = arr.iterator();
			while (iter.hasNext()) {
				KXJson gift = KXJson.createJson(iter.next());
				mapList.put(gift.getStringForKey("giftid"), gift);
			}
		}
		return mapList.get(String.valueOf(giftID));
	}
}
