// Stand-in for the Umeng SDK's PackageInstalledChecker: asks the package manager.
package com.umeng.common.ufp;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageInstalledChecker {

	public static boolean isInstalled(String packageName, Context context) {
		if (packageName == null) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
