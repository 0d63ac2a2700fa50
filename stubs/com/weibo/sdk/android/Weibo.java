// Stand-in for the old Weibo SDK's Weibo: the app's Weibo registration, passed to SsoHandler.
package com.weibo.sdk.android;

public class Weibo {

	private static Weibo sInstance;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl, String scope) {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		return sInstance;
	}
}
