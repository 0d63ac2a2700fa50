/*
 * Singleton holding the QQ (Tencent) and Sina Weibo SDK objects and starting their login flows.
 * init must be called with an activity before loginQQ or loginSina, since it creates the Tencent
 * instance and the Weibo SSO handler bound to that activity. The two listener classes adapt SDK
 * callbacks so that subclasses override only onSucc.
 */
package com.alvoria.kaixinbaby.bizman;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import org.json.JSONObject;

/**
 * 登录管理(采用单例模式）
 *
 */
public class LoginMan {
	private static String QQ_APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Permissions requested at QQ login: user info and sharing.
	 */
	private static String QQ_SCOPE = "get_user_info,add_share";
	
	private static String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	private static String SINA_SCOPE = "";
	private static String SINA_REDIRECT_URL = "http://app.example/bind/callback_sina.php";
	
	private SsoHandler mWeiboSSO;
	private Weibo mWeibo;
	private Tencent mTencent;
	private Activity mContext;
	
	/**
	 * The holder class creates the instance on first use of getInstance, and the JVM's class
	 * initialization makes that thread-safe.
	 */
	private static class SingletonHolder{
		public static final LoginMan INSTANCE = new LoginMan();
	}
	
	public static LoginMan getInstance(){
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Returns null until init has run.
	 */
	public Tencent getTencent() {
		return mTencent;
	}
	
	public SsoHandler getWeibo() {
		return mWeiboSSO;
	}
	
	/**
	 * Keeps the activity for later login calls; calling init again replaces every SDK object.
	 */
	public void init(Activity acticity) {  
		mContext = acticity;
		mTencent = Tencent.createInstance(QQ_APP_ID,acticity.getApplicationContext());
		mWeibo = Weibo.getInstance(SINA_APP_KEY, SINA_REDIRECT_URL, SINA_SCOPE);
		mWeiboSSO = new SsoHandler(mContext, mWeibo);
	}
	
	public void loginQQ(IUiListener listener) {
		mTencent.login(mContext, QQ_SCOPE, listener);
	}

	public void loginSina(WeiboAuthListener listener) {
		mWeiboSSO.authorize(listener,null);
	}
	/**
	 * QQ 登陆认证回调
	 *
	 */
	public static class BaseUiListener implements IUiListener {
		@Override
		public void onCancel() {
		}

		@Override
		public void onError(UiError e) {}

		@Override
		public void onComplete(JSONObject response) {
			onSucc(response);
		}

		/**
		 * Hook for subclasses, called with the QQ response JSON. Cancel and error are ignored, so
		 * only success reaches subclasses.
		 */
		protected void onSucc(JSONObject response) {}
	}
	
	/**
	 * sina 登陆认证回调
	 *
	 */
	public static class SinaAuthListener implements WeiboAuthListener{
		@Override
		public void onComplete(Bundle values) {
			onSucc(values);
		}
		
		/**
		 * Hook for subclasses, called with the authorization values bundle.
		 */
		protected void onSucc(Bundle values){}
		
		/**
		 * Dialog errors, cancellations and Weibo exceptions are all ignored.
		 */
		@Override
    	public void onError(WeiboDialogError e) {
			
    	}

    	@Override
    	public void onCancel() {
    	
    	}

    	@Override
    	public void onWeiboException(WeiboException e) {
        
    	}
    }
}
