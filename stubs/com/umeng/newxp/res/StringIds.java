// Stand-in for the Umeng exchange SDK's StringIds: the action labels, looked up by name in the app's
// resources.
package com.umeng.newxp.res;

import android.content.Context;

public class StringIds {

	public static int openText(Context context) {
		return id(context, "umeng_xp_open");
	}

	public static int browseText(Context context) {
		return id(context, "umeng_xp_browse");
	}

	public static int downloadText(Context context) {
		return id(context, "umeng_xp_download");
	}

	public static int callText(Context context) {
		return id(context, "umeng_xp_call");
	}

	public static int phoneText(Context context) {
		return id(context, "umeng_xp_phone");
	}

	private static int id(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
