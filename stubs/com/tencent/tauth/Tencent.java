// Stand-in for the QQ connect SDK's Tencent: login completes with the account set by
// Tencent.setAccount (a test or a run sets it), or is cancelled when none is set. The result
// arrives later on the main thread, as from the QQ app.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private static String sOpenId;
	private static String sAccessToken;
	private static String sExpiresIn;

	/**
	 * The account the next logins complete with; a null openid means none, so logins cancel.
	 */
	public static void setAccount(String openId, String accessToken, String expiresIn) {
		sOpenId = openId;
		sAccessToken = accessToken;
		sExpiresIn = expiresIn;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		final String openId = sOpenId;
		final String accessToken = sAccessToken;
		final String expiresIn = sExpiresIn;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (openId == null) {
					listener.onCancel();
					return;
				}
				JSONObject response = new JSONObject();
				try {
					response.put("openid", openId);
					response.put("access_token", accessToken);
					response.put("expires_in", expiresIn);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				listener.onComplete(response);
			}
		});
	}

	/**
	 * The stand-in starts no activity, so there is no result of its own to take here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
