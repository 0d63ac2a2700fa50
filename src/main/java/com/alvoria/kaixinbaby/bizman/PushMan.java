/*
 * Handles a push payload given as a query string. prepare stores it; run parses it, accepts only a
 * "t" type between 1 and 52, pops the main activity to root, and dispatches to a handler chosen by
 * type constant. Each handler reads its own keys from the parsed map. The payload is cleared after
 * run whether or not it was handled, so each prepared payload runs at most once.
 */
package com.alvoria.kaixinbaby.bizman;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.common.KBConsts_Push;
import com.alvoria.kaixinbaby.fragment.KBMessagesFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBUserHomeFragment;
import com.alvoria.kaixinbaby.fragment.KBWebViewFragment;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.DialogUtil;
import com.alvoria.sdk.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.net.URLDecoder;
import java.util.HashMap;

public class PushMan {
	private static PushMan instance = null;

	/**
	 * Pending payload; it stays null until prepare and is reset by run.
	 */
	private String pushContent = null;

	public static PushMan getInstance() {
		if (instance == null) {
			instance = new PushMan();
		}
		return instance;
	}

	public void prepare(String content) {
		// Overwrites any earlier payload that has not been run.
		pushContent = content;
	}

	public void run() {
		if (pushContent != null && pushContent.length() > 0) {
			HashMap<String, String> params = Utils.parseQuery(pushContent);
			if (params != null && params.size() > 0) {
				int type = 0;
				try {
					// A missing "t" (parseInt(null)) or a non-numeric one leaves type 0, which the
					// range check rejects.
					type = Integer.parseInt(params.get("t"));
				} catch (NumberFormatException e) {
				}
				if (type < 1 || type > 52) {
					pushContent = null;
					return;
				}
				
				// The stack is popped before dispatch, so a type in range that matches no case
				// still returns to root and does nothing more.
				KBMainViewActivity.INSTANCE.popToRoot();
				
				switch (type) {
				case KBConsts_Push.PushLocationTypeWebView:
					showWebView(params);
					break;
				case KBConsts_Push.PushLocationTypeWebViewTrusted:
					showWebViewTrusted(params);
					break;
				case KBConsts_Push.PushLocationTypeModule:
					showModule(params);
					break;
				case KBConsts_Push.PushLocationTypeAlert:
					showAlert(params);
					break;
				case KBConsts_Push.PushLocationTypeCustomActionFinal:
					showActionFinal(params);
					break;	
				case KBConsts_Push.PushLocationTypeCustomBBSFinal:
					showBBSFinal(params);
					break;
				case KBConsts_Push.PushLocationTypeCustomUserPortal:
					showUserPortal(params);
					break;	
				case KBConsts_Push.PushLocationTypeCustomMessage:
					showMessage(params);
					break;	
				case KBConsts_Push.PushLocationTypeCustomShowChannel:
					showChannel(params);
					break;
				case KBConsts_Push.PushLocationTypeCustomShowShowUgcNew:
					showUgcNew(params);	
					break;	
				}
			}
		}
		pushContent = null;
	}
	
	//清空全部后，push显示Web页面
	private void showWebView(HashMap<String, String> params){
		String url = params.get("u");
		if(url != null){
			// "u" arrives URL-encoded; an empty result aborts. The title "w" may be null.
			url = URLDecoder.decode(url);
		}
		if(url == null || url.length() == 0)
			return;
		
		String title = params.get("w");
		
		KBWebViewFragment.show(KBMainViewActivity.INSTANCE, url, title);
	}
	
	private void showWebViewTrusted(HashMap<String, String> params){
		String url = params.get("u");
		if(url != null){
			url = URLDecoder.decode(url);
		}
		if(url == null || url.length() == 0)
			return;
		
		HashMap<String, String> hmParams = new HashMap<String, String>();
		KXRequestManager rm = KXRequestManager.getInstance();
		// Unlike showWebView, the app's public request arguments are appended to the URL as query
		// parameters.
		rm.appendPublicArgs(hmParams);
		RequestParams rqParams = new RequestParams(hmParams);
		url = AsyncHttpClient.getUrlWithQueryString(url, rqParams);
		
		String title = params.get("w");
		
		KBWebViewFragment.show(KBMainViewActivity.INSTANCE, url, title);
	}
	
	private void showModule(HashMap<String, String> params){
		// "m" must be a fully qualified class name. An unknown name only prints the stack trace
		// and pushes nothing.
		String strController = params.get("m");
		Class<?> cls = null;
		try {
			cls = Class.forName(strController);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if(cls != null)
			KBMainViewActivity.INSTANCE.pushFragmentToPushStack(cls, null, true);
	}
	
	private void showAlert(HashMap<String, String> params){
		String alert = params.get("w");
		String okBtn = params.get("l");
		String cancelBtn = params.get("r");
		
		// The message "w", the OK label "l" and the cancel label "r" must all be non-empty;
		// otherwise no dialog is shown. The title is the app name.
		if (Utils.isNullOrEmpty(alert) || Utils.isNullOrEmpty(okBtn) || Utils.isNullOrEmpty(cancelBtn)) {
			return;
		}
		
		DialogUtil.showMsgDlg(KBMainViewActivity.INSTANCE, KBMainViewActivity.INSTANCE.getString(R.string.app_name), alert, okBtn, cancelBtn, null, null);
	}
	
	private void showActionFinal(HashMap<String, String> params){
		// The "id" value is passed as-is, even when absent.
		String actionId = params.get("id");
		KBUgcDetailFragment.show(KBMainViewActivity.INSTANCE, actionId);
	}
	
	private void showBBSFinal(HashMap<String, String> params){
		
	}
	
	private void showUserPortal(HashMap<String, String> params){
		String uid = params.get("id");
		KBUserHomeFragment.show(KBMainViewActivity.INSTANCE, uid);
	}
	
	private void showMessage(HashMap<String, String> params){
		// "c" is the message category, parsed as an int.
		String cateString = params.get("c");
		if(Utils.isNullOrEmpty(cateString)){
			return;
		}
		int cate = Integer.parseInt(cateString);
		KBMessagesFragment.show(KBMainViewActivity.INSTANCE, cate);
	}
	/**
	 * 切换首页标签
	 */
	private void showChannel(HashMap<String, String> params){
		// "c" is the home tab index to switch to.
		String tabString = params.get("c");
		if(Utils.isNullOrEmpty(tabString)){
			return;
		}
		KBHomeMan.getInstance().switchToIndex(Integer.parseInt(tabString));

	}

	private void showUgcNew(HashMap<String, String> params){
		KBHomeMan.getInstance().trigger();
	}
}
