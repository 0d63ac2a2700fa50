/*
 * Wraps a user JSON record as an editable object. parseFromKXJson copies uid, nickname, logo and
 * gender and keeps the record itself. The setters update both the fields and that record and flag
 * the change, and submitChange sends the edits through KBUserData.setUserInfo.
 */
package com.alvoria.kaixinbaby.common;

import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.sdk.utils.KXJson;

import java.util.HashMap;

/**
 * 直接对用户对象防止误更改
 * @see #parseFromKXJson(KXJson)
 */
public class KBUser {
	public String uid;
	private String mNickName;
	private String mLogo;
	private KBConsts.Gender mGender;
	private KXJson mRawData;
	
	private boolean mChanged = false;
	private boolean mLogoChanged = false;
	
	/**
	 * Returns null for a null record. The record is kept by reference, so later setter calls also
	 * modify the caller's KXJson.
	 */
	public  static KBUser parseFromKXJson(KXJson user) {
		KBUser kbUser = null;
		
		if(user!=null) {
			kbUser = new KBUser();
			kbUser.uid = user.getStringForKey("uid");
			kbUser.mNickName = user.getStringForKey("nick_name");
			kbUser.mLogo  = user.getStringForKey("logo");
			kbUser.mGender = KBConsts.Gender.parseGender(user.getIntForKey("gender"));
			kbUser.mRawData = user;			
		}
		
		return kbUser;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String mNickName) {
		if(!this.mNickName.equals(mNickName)) {
			mChanged = true;
			this.mNickName = mNickName;
			mRawData.putForKey("nick_name", mNickName);		
		}		
	}
	

	
	/**
	 * A logo change is flagged separately, so submitChange uploads the logo only when it was
	 * actually replaced; an unchanged value leaves every flag as it is.
	 */
	public void setLogo(String logo) {
		if(!mLogo.equals(logo)) {
			mChanged = true;
			mLogoChanged = true;
			this.mLogo = logo;			
			mRawData.putForKey("logo", logo);
		}
	}
	
	/**
	 * With no edits the handler is told success at once and no request is made. Otherwise the
	 * nickname is always sent, and the logo argument stays empty unless the logo changed.
	 */
	public void submitChange(final AfterRequestHandler handler) {
		if(!mChanged) {
			handler.afterRequest(true, null);
			return;
		}
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("nick_name", mNickName);
		
		String logo = "";
		if(mLogoChanged)
			logo = mLogo;
		
		KBUserData.setUserInfo(param, logo, handler);
	}
	
	public String toString() {
		return getKXJson().json.toString();
	}
	
	public KXJson getKXJson() {
		return mRawData;
	}
}
