// Stand-in for the old Weibo SDK's SsoHandler: authorize completes with the account set by
// SsoHandler.setAccount (a test or a run sets it), or is cancelled when none is set. The result
// arrives later on the main thread, as from the Weibo app.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {

	private static String sUid;
	private static String sAccessToken;
	private static String sExpiresIn;

	/**
	 * The account the next sign-ins complete with; a null uid means none, so sign-ins cancel.
	 */
	public static void setAccount(String uid, String accessToken, String expiresIn) {
		sUid = uid;
		sAccessToken = accessToken;
		sExpiresIn = expiresIn;
	}

	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(final WeiboAuthListener listener, String packageName) {
		final String uid = sUid;
		final String accessToken = sAccessToken;
		final String expiresIn = sExpiresIn;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (uid == null) {
					listener.onCancel();
					return;
				}
				Bundle values = new Bundle();
				values.putString("uid", uid);
				values.putString("access_token", accessToken);
				values.putString("expires_in", expiresIn);
				listener.onComplete(values);
			}
		});
	}

	/**
	 * The stand-in starts no activity, so there is no result of its own to take here.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
