package com.alvoria.kaixinbaby.util;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class KBUtils {

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * Runs the task on the main thread after delayMillis.
	 */
	public static void performDelay(long delayMillis, Runnable task) {
		sHandler.postDelayed(task, delayMillis);
	}

	/**
	 * Badge text: counts above 99 show "99+".
	 */
	public static String formatNoticeNum(int num) {
		return num > 99 ? "99+" : String.valueOf(num);
	}

	/**
	 * The date as yyyy-MM-dd, e.g. "2014-03-09".
	 */
	public static String getDateString(Calendar calendar) {
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}
}
