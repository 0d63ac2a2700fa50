/*
 * Schedules two repeating alarms that deliver broadcasts to KpsReceiver: a heartbeat ping and a
 * periodic installed-app check. Each start method first cancels its own alarm, so at most one
 * alarm per action exists. Cancelling works because the PendingIntent is rebuilt with the same
 * component, action and request code 0, which matches the one scheduled earlier. Intervals come
 * from Config in seconds and are converted to milliseconds.
 */
package com.alvoria.kps.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.alvoria.kps.util.Config;
import com.alvoria.kps.util.KXLog;

public class KpsLifeCycle {
	public static final String PING_ACTION = "com.alvoria.kps.ping";
	public static final String CHECK_ACTION = "com.alvoria.kps.check";
	private static final String TAG = "KpsLifeCycle";
	
	/**
	 * First delivery comes one full interval from now, not immediately. ELAPSED_REALTIME does not
	 * wake the device, so a ping can be late while it sleeps.
	 */
	public static void startPingBroadcast(Context context) {
		KXLog.d(TAG, "[[startPingBroadcast]]");
		cancelPingBroadcast(context);
		Intent broadcastIntent = new Intent(context, KpsReceiver.class);
		// 设置Receiver要处理的Action
		broadcastIntent.setAction(PING_ACTION);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0,
				broadcastIntent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		int time = Config.SOCKET_PING_INTERVAL_TIME;
		// The 1000L multiplier makes the product a long, so a large interval in seconds cannot
		// overflow int; 300 s becomes 300000 ms.
		long firstTime = SystemClock.elapsedRealtime() + time * 1000L;
		KXLog.d(TAG, "heart beat time is " + time);
		// Inexact repeating lets the system batch alarms, so the actual spacing can drift from the
		// configured interval.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstTime,
				time * 1000L, sender);
	}

	public static void cancelPingBroadcast(Context context) {
		KXLog.d(TAG, "[[cancelBroadcast]]");
		Intent broadcastIntent = new Intent(context, KpsReceiver.class);
		// 设置Receiver要处理的Action
		broadcastIntent.setAction(PING_ACTION);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0,
				broadcastIntent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	public static void startCheckBroadcast(Context context) {
		KXLog.d(TAG, "[[startCheckBroadcast]]");
		cancelCheckBroadcast(context);
		Intent broadcastIntent = new Intent(context, KpsReceiver.class);
		// 设置Receiver要处理的Action
		broadcastIntent.setAction(CHECK_ACTION);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0,
				broadcastIntent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Same scheme as the ping alarm, using the app-check interval instead.
		int time = Config.SOCKET_CHECK_APP_INTERVAL_TIME;
		long firstTime = SystemClock.elapsedRealtime() + time * 1000L;
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstTime,
				time * 1000L, sender);
	}

	public static void cancelCheckBroadcast(Context context) {
		KXLog.d(TAG, "[[cancelCheckBroadcast]]");
		Intent broadcastIntent = new Intent(context, KpsReceiver.class);
		// 设置Receiver要处理的Action
		broadcastIntent.setAction(CHECK_ACTION);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0,
				broadcastIntent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}	
}
