// Stand-in for the Umeng exchange SDK's ResourceIds: the ids of a promoter row, looked up by name in
// the app's resources.
package com.umeng.newxp.res;

import android.content.Context;

public class ResourceIds {

	public static int iconId(Context context) {
		return id(context, "umeng_xp_icon");
	}

	public static int priceId(Context context) {
		return id(context, "umeng_xp_price");
	}

	public static int titleId(Context context) {
		return id(context, "umeng_xp_title");
	}

	public static int adWordsId(Context context) {
		return id(context, "umeng_xp_ad_words");
	}

	public static int sizeId(Context context) {
		return id(context, "umeng_xp_size");
	}

	public static int actionButtonId(Context context) {
		return id(context, "umeng_xp_action_btn");
	}

	public static int newTipId(Context context) {
		return id(context, "umeng_xp_new_tip");
	}

	private static int id(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
