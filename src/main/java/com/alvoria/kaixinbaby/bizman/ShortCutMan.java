/*
 * Static helpers that do the same as PushMan's trusted web view and module handlers, but are
 * called directly with arguments instead of a parsed push payload.
 */
package com.alvoria.kaixinbaby.bizman;

import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.fragment.KBWebViewFragment;
import com.alvoria.sdk.net.KXRequestManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

public class ShortCutMan {
	
	/**
	 * The URL is used as given, with no decoding or empty check, and the app's public request
	 * arguments are appended as query parameters. The delegate is handed to the web view fragment.
	 */
	public static void showWebViewTrusted(String url, String title, KBWebViewFragment.IWebView delegate){				
		HashMap<String, String> hmParams = new HashMap<String, String>();
		KXRequestManager rm = KXRequestManager.getInstance();
		rm.appendPublicArgs(hmParams);
		RequestParams rqParams = new RequestParams(hmParams);
		url = AsyncHttpClient.getUrlWithQueryString(url, rqParams);
		KBWebViewFragment.show(KBMainViewActivity.INSTANCE, url, delegate, title);
	}
	
	public static void showModule(String strController){
		Class<?> cls = null;
		try {
			// An unknown class name only prints the stack trace and pushes nothing.
			cls = Class.forName(strController);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if(cls != null)
			KBMainViewActivity.INSTANCE.pushFragmentToPushStack(cls, null, true);
	}

}
