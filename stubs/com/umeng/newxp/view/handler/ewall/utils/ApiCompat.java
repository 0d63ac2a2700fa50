// Stand-in for the Umeng exchange SDK's ApiCompat: platform version checks.
package com.umeng.newxp.view.handler.ewall.utils;

import android.os.Build;

public class ApiCompat {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
