/*
 * Reports whether a Wi-Fi or mobile network is available, using the platform connectivity service.
 */
package com.alvoria.kps.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
	
	/**
	 * 网络状态检查
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context){

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetworkInfo = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// getNetworkInfo returns null for a network type the device doesn't support, hence the
		// null check on the mobile entry.
		return wifiNetworkInfo.isAvailable()
				|| (mobileNetworkInfo != null && mobileNetworkInfo.isAvailable());

	}
	
	
	
	
}
