// Stand-in for the Umeng SDK's ufp Log: writes to the Android log; c and debug only while LOG is on.
package com.umeng.common.ufp;

public class Log {

	public static boolean LOG = false;

	public static void c(String tag, String msg) {
		if (LOG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		if (LOG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable e) {
		android.util.Log.e(tag, msg, e);
	}
}
