/*
 * Holds a chat contact read from the JSON keys uid, nick_name, logo and gender, keeping the source
 * JSON as its raw data.
 */
package com.alvoria.kaixinbaby.common;

import com.alvoria.kaixinbaby.util.HashMapWrapper;
import com.alvoria.sdk.utils.KXJson;

public class KBChatUser {

	public long uid;
	public String nickName;
	public String logo;
	public KBConsts.Gender gender;
	public long ctime;
	private KXJson mRawData;

	public static KBChatUser parseFromKXJson(KXJson json) {
		KBChatUser user = null;
		if (json != null) {
			user = new KBChatUser();
			user.uid = json.getLongForKey("uid");
			user.nickName = json.getStringForKey("nick_name");
			user.logo = json.getStringForKey("logo");
			user.gender = KBConsts.Gender.parseGender(json.getIntForKey("gender"));
			user.mRawData = json;
		}
		return user;
	}

	@Override
	public String toString() {
		return getKXJson().json.toString();
	}

	/**
	 * Returns the parsed JSON. For a user built without one, it builds a map from the public
	 * fields once and caches it, so later field edits are not reflected.
	 */
	public KXJson getKXJson() {
		if (mRawData == null) {
			HashMapWrapper hashMapWrapper = new HashMapWrapper();
			hashMapWrapper.put("uid", uid);
			hashMapWrapper.put("nick_name", nickName);
			hashMapWrapper.put("logo", logo);
			hashMapWrapper.put("gender", gender.ordinal());
			mRawData = KXJson.createJson(hashMapWrapper.getData());
		}
		return mRawData;
	}
}
