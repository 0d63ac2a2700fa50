// Stand-in for the Umeng exchange SDK's DrawableIds: looked up by name in the app's resources.
package com.umeng.newxp.res;

import android.content.Context;

public class DrawableIds {

	public static int defaultIcon(Context context) {
		return context.getResources().getIdentifier("umeng_xp_default_icon", "drawable", context.getPackageName());
	}
}
