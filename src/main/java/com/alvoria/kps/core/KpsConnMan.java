/*
 * Keeps one shared KpsConn for the process and hands it out through a synchronized getter, so
 * concurrent callers never build two connections. The connection is built lazily, and only while
 * the network is reachable. A saved device token and host list are used when present; otherwise
 * the connection is built from device info alone. A call that finds an existing but disconnected
 * connection pings the server to revive it.
 */
package com.alvoria.kps.core;

import android.content.Context;

import com.alvoria.kps.item.DeviceTokenHostListItem;
import com.alvoria.kps.net.KpsConn;
import com.alvoria.kps.net.KpsException;
import com.alvoria.kps.util.Const;
import com.alvoria.kps.util.KXLog;
import com.alvoria.kps.util.NetworkHelper;

import java.util.ArrayList;

public class KpsConnMan {
	private static KpsConn mConn;
	private static String TAG = "KpsConnMan";
	/**
	 * Returns null when no connection could be built, for example offline or after a KpsException
	 * in the constructor. The next call tries again.
	 */
	public static synchronized KpsConn getKpsConn(KpsMan.KpsMainExecutor executor, Context context) {
		if (mConn == null) {
			init(executor, context);
		}
		if (mConn != null && !mConn.isConnected()) {
			try {
				// A failed ping is only logged; the same, possibly still disconnected, instance is
				// returned.
				mConn.pingServer();
			} catch (KpsException e) {
				e.printStackTrace();
			}
		}
		return mConn;
	}
	
	private static void init(KpsMan.KpsMainExecutor executor, Context context) {

		boolean isNetAvailable = NetworkHelper.isNetworkAvailable(context);
		KXLog.d(TAG, "network status is: " + String.valueOf(isNetAvailable));
		
		if (isNetAvailable) {
			DeviceTokenHostListItem basicInfo = KpsData.getInstance().getDeviceTokenAndHostList();
			String deviceInfo = KpsData.getInstance().getDeviceInfo();
			try {
				// Uses stored credentials only when both the token and the host list are non-null;
				// any other case falls through to the device-info-only constructor.
				if (basicInfo != null) {
					String token = basicInfo.getDevcieToken();
					ArrayList<String> hosts = basicInfo.getHostList();
					if (token != null && hosts != null) {
						mConn = new KpsConn(executor, token,
								hosts, deviceInfo, Const.SDK_VERSION);
					}
				}
				if (mConn == null) {
					mConn = new KpsConn(executor, deviceInfo, Const.SDK_VERSION);
				}
				if (mConn != null) {
					KXLog.d(TAG, "token is :" + mConn.getToken());
				}
			} catch (KpsException e) {
				e.printStackTrace();
			}
		}
  	}
}
