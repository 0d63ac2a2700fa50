/*
 * Models a baby profile whose typed fields are mirrored into the raw JSON it came from. A setter
 * acts only when the value differs: it updates the field and the JSON and marks the object
 * changed. setLogo also marks the logo changed. save reports success at once if nothing changed.
 * Otherwise it sends name, birthday, gender and, when changed, the logo, to update an existing
 * baby or create one, depending on whether uid is empty.
 */
package com.alvoria.kaixinbaby.common;

import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;

import java.util.HashMap;

public class KBBaby {

	public String uid;

	private String mName;
	private String mBirthday;
	private KBConsts.Gender mGender;
	private String mLogo;

	/**
	 * Set by any effective setter call; save uses it to skip the request entirely.
	 */
	private boolean mChanged = false;
	/**
	 * Only when true is the logo passed to save's request; otherwise an empty string is sent.
	 */
	private boolean mLogoChanged = false;

	private KXJson mRawData;

	/**
	 * A null input yields null; otherwise the given JSON becomes the raw data that setters write
	 * into.
	 */
	public static KBBaby parseFromKXJson(KXJson json) {
		KBBaby baby = null;
		if (json != null) {
			baby = new KBBaby();
			baby.uid = json.getStringForKey("uid");
			baby.mName = json.getStringForKey("name");
			baby.mLogo = json.getStringForKey("logo");
			baby.mBirthday = json.getStringForKey("birthday");
			baby.mGender = KBConsts.Gender.parseGender(json.getIntForKey("gender"));
			baby.mRawData = json;
		}
		return baby;
	}

	/**
	 * Starts from an empty JSON map, so edits land in a fresh map, and save decides between create
	 * and update by whether uid is empty.
	 */
	public static KBBaby createNew() {
		KXJson json = KXJson.createJson(new HashMap<String, Object>());
		return parseFromKXJson(json);
	}

	@Override
	public String toString() {
		return getKXJson().json.toString();
	}

	public void setGender(int gender) {
		setGender(KBConsts.Gender.parseGender(gender));
	}

	public void setGender(KBConsts.Gender gender) {
		// Gender is written as its ordinal, so Male is 0 and Female is 1, matching parseGender.
		if (mGender != gender) {
			mGender = gender;
			mChanged = true;
			mRawData.putForKey("gender", gender.ordinal());
		}
	}

	public KBConsts.Gender getGender() {
		return mGender;
	}

	public void setName(String name) {
		if (!mName.equals(name)) {
			mChanged = true;
			mName = name;
			mRawData.putForKey("name", name);
		}
	}

	public String getName() {
		return mName;
	}

	public void setLogo(String logo) {
		if (!mLogo.equals(logo)) {
			mChanged = true;
			mLogoChanged = true;
			mLogo = logo;
			mRawData.putForKey("logo", logo);
		}
	}

	public String getLogo() {
		return mLogo;
	}

	public void setBirthday(String birthday) {
		if (!mBirthday.equals(birthday)) {
			mChanged = true;
			mBirthday = birthday;
			mRawData.putForKey("birthday", birthday);
		}
	}

	public String getBirthday() {
		return mBirthday;
	}

	public void save(AfterRequestHandler handler) {
		// With no changes the handler gets true and null at once, and no request is made.
		if (mChanged == false) {
			handler.afterRequest(true, null);
		} else {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("name", mName);
			data.put("birthday", mBirthday);
			// Gender is sent as its ordinal string; for example, Female becomes "1".
			data.put("gender", String.valueOf(mGender.ordinal()));

			String logo = "";
			// 上传图片
			if (mLogoChanged) {
				logo = mLogo;
			}

			// An existing baby is updated by adding bao_id set to uid; a baby with an empty uid is
			// created instead.
			if (isNew() == false) {
				data.put("bao_id", uid);
				KBUserData.setBabyInfo(data, logo, handler);
			} else {
				KBUserData.createBaby(data, logo, handler);
			}
		}
	}

	public KXJson getKXJson() {
		return mRawData;
	}

	public boolean isNew() {
		return Utils.isNullOrEmpty(uid);
	}

}
