/*
 * Singleton holding the WeChat API object. init stores the activity and registers the app id, and
 * api stays null until then. IShare is the contract for objects that supply a share title, detail
 * and bitmap.
 */
package com.alvoria.kaixinbaby.bizman;

import android.graphics.Bitmap;

import com.overtake.base.OTFragmentActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareMan {

	public static final String WX_APPID = "YOUR_WX_APP_ID";

	private static class SingletonHolder {
		public static final ShareMan INSTANCE = new ShareMan();
	}

	public IWXAPI api;
	private OTFragmentActivity mContext;
	
	public static ShareMan getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public interface IShare {
		String getShareTitle();
		String getShareDetail();
		Bitmap getShareBitmap();
	}
	
	public void init(OTFragmentActivity context) {
		mContext = context;
		regToWx();
	}

	private void regToWx() {
		api = WXAPIFactory.createWXAPI(mContext, WX_APPID);
		api.registerApp(WX_APPID);
	}

}
