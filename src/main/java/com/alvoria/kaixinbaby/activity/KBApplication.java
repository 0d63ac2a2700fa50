/*
 * Application subclass that publishes itself through the static INSTANCE when it is created and
 * then runs Initializer setup with itself. getAPIVersion reads the API_VERSION meta-data entry
 * from the manifest.
 */
package com.alvoria.kaixinbaby.activity;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alvoria.kaixinbaby.common.Initializer;

public class KBApplication extends Application {

	public static interface ILogin {
		public void onLoginSucceed();
	}

	public static KBApplication INSTANCE;

	@Override
	public void onCreate() {
		super.onCreate();

		INSTANCE = this;

		Initializer.getInstance().init(this);
	}

	public static String getAPIVersion() {
		String apiVersion = "";
		// Returns an empty string if the package lookup fails.
		try {
			ApplicationInfo ai = INSTANCE.getPackageManager().getApplicationInfo(INSTANCE.getPackageName(),
					PackageManager.GET_META_DATA);
			apiVersion = ai.metaData.getString("API_VERSION");
		} catch (PackageManager.NameNotFoundException e) {
		}
		return apiVersion;
	}
}
