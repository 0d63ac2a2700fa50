package com.alvoria.sdk.utils;

import android.util.Log;

/**
 * Logging with a tag that is either a String or the simple class name of the object passed.
 * Info and warnings are written only while DEBUG is on; errors always.
 */
public class LogUtil {

	public static boolean DEBUG = true;

	private static String tagOf(Object tag) {
		if (tag == null)
			return "null";
		if (tag instanceof String)
			return (String) tag;
		String name = tag.getClass().getSimpleName();
		// anonymous classes have no simple name
		return name.length() > 0 ? name : tag.getClass().getName();
	}

	public static void i(Object tag, String msg) {
		if (DEBUG)
			Log.i(tagOf(tag), String.valueOf(msg));
	}

	public static void w(Object tag, String msg) {
		if (DEBUG)
			Log.w(tagOf(tag), String.valueOf(msg));
	}

	public static void e(Object tag, String msg) {
		Log.e(tagOf(tag), String.valueOf(msg));
	}

	public static void e(Object tag, String msg, Throwable tr) {
		Log.e(tagOf(tag), String.valueOf(msg), tr);
	}
}
