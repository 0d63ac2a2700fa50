package com.alvoria.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class Utils {

	private static final Random sRandom = new Random();

	/**
	 * Fake ids are negative and count down, so they never meet the server's ids.
	 */
	private static final AtomicLong sFakeId = new AtomicLong(-System.currentTimeMillis());

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static Long getCurrentTimeInSecond() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * A non-negative random int.
	 */
	public static int getRandom() {
		return sRandom.nextInt(Integer.MAX_VALUE);
	}

	/**
	 * A local id for an item the server has not numbered yet.
	 */
	public static long getFakeId() {
		return sFakeId.decrementAndGet();
	}

	/**
	 * The time in milliseconds as "yyyy-MM-dd HH:mm".
	 */
	public static String getDateString(long timeInMillis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		return format.format(new Date(timeInMillis));
	}

	/**
	 * Splits "a=1&b=2" into its pairs, as they are (nothing is decoded). Anything up to a "?" is
	 * dropped first, so "user?id=5" gives {id=5}. A pair without "=" gets "".
	 */
	public static HashMap<String, String> parseQuery(String query) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (isNullOrEmpty(query))
			return params;
		int pos = query.indexOf('?');
		if (pos != -1)
			query = query.substring(pos + 1);
		for (String pair : query.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			if (eq == -1)
				params.put(pair, "");
			else
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return params;
	}

	/**
	 * Starts the installed app with that package name; data, when not empty, is passed as the
	 * intent's data Uri. Returns null when the app is not installed.
	 */
	public static KXJson startApplication(Context context, String packageName, String data) {
		if (context == null || isNullOrEmpty(packageName))
			return null;
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null)
			return null;
		if (!isNullOrEmpty(data))
			intent.setData(Uri.parse(data));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		KXJson json = KXJson.createJson(null);
		json.putForKey("packagename", packageName);
		return json;
	}

	public static void startBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
