package com.alvoria.kaixinbaby.util;

import android.util.DisplayMetrics;

/**
 * Screen metrics, read once at start-up by Initializer.
 */
public class KBLocalDisplay {

	/**
	 * The UI drafts are drawn for a screen 320 dp wide.
	 */
	private static final float DESIGN_WIDTH_DP = 320f;

	public static int SCREEN_WIDTH_PIXELS;
	public static int SCREEN_HEIGHT_PIXELS;
	public static float SCREEN_DENSITY;

	public static void init(DisplayMetrics dm) {
		SCREEN_WIDTH_PIXELS = dm.widthPixels;
		SCREEN_HEIGHT_PIXELS = dm.heightPixels;
		SCREEN_DENSITY = dm.density;
	}

	/**
	 * dp to pixels by the screen density, e.g. 36 dp at density 2.0 gives 72.
	 */
	public static int getScaledWidthPixelsByDP(int dp) {
		return Math.round(dp * SCREEN_DENSITY);
	}

	/**
	 * A size from the 320 dp draft, in the same share of the real screen width: 12 on a 720 px
	 * wide screen gives 27.
	 */
	public static int getScaledWidthPixelsByDesignDP(int designDp) {
		return Math.round(designDp * SCREEN_WIDTH_PIXELS / DESIGN_WIDTH_DP);
	}
}
