// Stand-in for the Overtake base library's LocalDisplay: the screen size in pixels, read from the
// system display metrics.
package com.overtake.utils;

import android.content.res.Resources;

public class LocalDisplay {

	public static int SCREEN_WIDTH_PIXELS = Resources.getSystem().getDisplayMetrics().widthPixels;
}
