// Stand-in for the Overtake base library's OTLog: info logging tagged with the caller's class.
package com.overtake.utils;

import android.util.Log;

public class OTLog {

	public static void i(Object sender, String msg) {
		Log.i(sender == null ? "OTLog" : sender.getClass().getSimpleName(), msg);
	}
}
