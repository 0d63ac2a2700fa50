/*
 * Singleton that gets a location fix from the Baidu LocationClient and stores the longitude and
 * latitude as strings in shared data. init must run before requestLocation because it creates the
 * client. The listener stops the client after the first fix, so each request yields one stored
 * update.
 */
package com.alvoria.kaixinbaby.bizman;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.sdk.sharedata.SharedDataUtil;

public class LocationMan {
	
	private static LocationMan locationMan = null;
	
	public LocationClient mLocationClient = null;
	
	public static LocationMan getInstance(){
		if(locationMan == null){
			locationMan = new LocationMan();
		}
		return locationMan;
	}
	
	public void init(Context ctx){
		// The application context keeps the client from holding the activity.
		mLocationClient = new LocationClient(ctx.getApplicationContext());
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceivePoi(BDLocation poiLocation) {			
			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				double longtitude = location.getLongitude();
				double latitude = location.getLatitude();
				SharedDataUtil.SharedDataEditor sharedata = SharedDataUtil.getInstance().getSharedDataEditor();
				sharedata.putString(KBPreference.KEY_USER_LOCATION_LON, String.valueOf(longtitude));
				sharedata.putString(KBPreference.KEY_USER_LOCATION_LAT, String.valueOf(latitude));
				// Both coordinates are committed together in one write.
				sharedata.commit();
				// Stopping here ends updates after a single fix; requestLocation starts the client
				// again.
				mLocationClient.stop();
			}
		});
		requestLocation();
	}   
	
	
	public void requestLocation(){
		mLocationClient.start();
		if (mLocationClient != null && mLocationClient.isStarted()){
			mLocationClient.requestLocation();
		}
	}
}
