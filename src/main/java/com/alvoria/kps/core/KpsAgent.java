/*
 * Hands an app's push registration to the KPS service by starting it with an init bundle. The
 * bundle carries the app key read from the manifest meta-data, the launcher icon as PNG bytes, the
 * package name, the debug flag and the APPINIT start type. init must run first: it stores the
 * Context that every other method here reads. requestToken sends a REQUEST_TOKEN start instead.
 * When a binder connection is made, the same init bundle goes to the service as an MSG_INIT
 * message.
 */
package com.alvoria.kps.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class KpsAgent {

	/**
	 * Meta-data key in the host app's manifest whose string value becomes the "appkey" entry of
	 * the init bundle.
	 */
	private static final String APP_KEY = "KPS_APPKEY";
	static Messenger mMessenger = null;
	static Context mContext;
	static boolean mDebugMode;

	/**
	 * On connect, the binder is wrapped in a Messenger and the init bundle is sent at once. On
	 * disconnect, the Messenger is dropped.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// use IBinder to construct the messenger for use
			mMessenger = new Messenger(service);
			// send initialize message to service
			sendInitMessage();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mMessenger = null;
		}
	};

	public static void init(Context context, boolean debugMode) {
		mContext = context;
		mDebugMode = debugMode;
		startService();
	}
	
	/**
	 * Leaves mDebugMode unchanged, so it keeps the flag from an earlier init(context, true) call,
	 * or false if none was made.
	 */
	public static void init(Context context) {
		mContext = context;
		startService();
	}
	
	/**
	 * Only the app key and start type are sent; the service answers with a broadcast rather than a
	 * return value.
	 */
	public static void requestToken(String appKey) {
		if (mContext == null) {
			Log.e("KpsAgent", "request token failed, must init first");
			return;
		}
		
		Intent intent = new Intent("com.alvoria.kps.core.KpsService");
		Bundle bundle = new Bundle();
		bundle.putString("appkey", appKey);
		bundle.putInt(KpsService.START_TYPE_KEY, KpsService.START_TYPE_REQUEST_TOKEN);
		intent.putExtras(bundle);
		
		mContext.getApplicationContext().startService(intent);
	}
	
	private static void startService() {
		Bundle bundle = getInitBundle();
		if (bundle == null) {
			Log.e("KpsAgent", "start service failed, init bundle unavailable");
			return;
		}
		
		Intent intent = new Intent("com.alvoria.kps.core.KpsService");
		// Restricts the start intent to the calling app's own package, so the service copy inside
		// this app handles the request.
		intent.setPackage(mContext.getPackageName());
		intent.putExtras(bundle);

		mContext.getApplicationContext().startService(intent);
	}

	/**
	 * Returns null on any exception, including a missing package or an application with no
	 * meta-data bundle at all. startService then logs and starts nothing.
	 */
	private static Bundle getInitBundle() {
		Bundle bundle = null;
	    try {

	        String name = mContext.getApplicationContext().getPackageName();
	        ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(name, PackageManager.GET_META_DATA);
	        // A missing KPS_APPKEY entry gives a null app key; the bundle is still built.
	        String appKey = appInfo.metaData.getString(APP_KEY);
	        bundle = new Bundle();
	        // The icon entry is optional: if the resource cannot be decoded, the bundle simply has
	        // no "icon" key.
	        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),mContext.getApplicationInfo().icon);
	        if (icon != null) {
	        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        	icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
            	byte [] bytes = baos.toByteArray();
            	bundle.putByteArray("icon", bytes);
            	// Safe to free the bitmap here because its pixels have already been copied into
            	// the PNG byte array.
            	icon.recycle();
	        }
	        
	        bundle.putString("appkey", appKey);
			bundle.putString("packagename", name);
			bundle.putInt(KpsService.START_TYPE_KEY, KpsService.START_TYPE_APPINIT);
			bundle.putBoolean("debugmode", mDebugMode);
	    } catch (Exception e) {
	        e.printStackTrace();
	        bundle = null;
	    } 
		return bundle;
	}
	
	/**
	 * Builds a fresh init bundle on each connection, so it reflects the current mDebugMode and
	 * manifest values.
	 */
	private static void sendInitMessage() {
		Message msg = Message.obtain(null, KpsService.MSG_INIT);
		Bundle bundle = getInitBundle();
		msg.setData(bundle);
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
