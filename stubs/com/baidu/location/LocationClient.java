// Stand-in for the Baidu location SDK's LocationClient: start and requestLocation report the
// location set by LocationClient.setLocation (a test or a run sets it) to the registered
// listeners, later on the main thread and only while the client is still started. With no
// location set nothing is reported.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {

	private static BDLocation sLocation;

	/**
	 * The location the next reports carry; null means no fix.
	 */
	public static void setLocation(BDLocation location) {
		sLocation = location;
	}

	private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private boolean mStarted;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void start() {
		mStarted = true;
		report();
	}

	public void stop() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void requestLocation() {
		if (mStarted) {
			report();
		}
	}

	private void report() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				BDLocation location = sLocation;
				if (!mStarted || location == null) {
					return;
				}
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}
