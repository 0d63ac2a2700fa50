/*
 * Holds the pixel sizes used to lay out the home tree: trunk offsets, leaf widths and heights per
 * content kind, and milestone marker sizes. The fields start as dp figures, and init() rewrites
 * most of them in place as scaled pixels. A few others are derived from the screen size, so every
 * reader must run after init(). The cache count, the trunk width and the milestone X offset are
 * never touched by init() and keep their declared values.
 */
package com.alvoria.kaixinbaby.home;

import com.alvoria.kaixinbaby.util.KBLocalDisplay;

public class KBTreeConstants {
	
	/**
	 * Zero until init() copies the screen size into these two.
	 */
	public static int TREE_FRAME_WIDTH;
	public static int TREE_FRAME_HEIGHT;
	
	public static int TREE_TOP_HEIGHT = 115;
	public static int TREE_BOTTOM_HEIGHT = 100;
	/**
	 * Derived in init() from the already scaled top height and top offset; zero before then.
	 */
	public static int TREE_TRUNK_TOP_OFFSET;
	public static int TREE_TOP_OFFSET = 10;
	public static int TREE_TRUNL_LEFT_OFFSET = 2;
	
	public static int TREE_LEAF_TYPE_CACHE_COUNT = 2;
	
	/**
	 * The 320 and 142 defaults are replaced in init() by 90% and 40% of the screen width, so they
	 * are only seen before init() runs.
	 */
	public static int LEAF_FULL_WIDTH = 320;
	public static int LEAF_HALF_WIDTH = 142;
	public static int TRUNK_WIDTH_DP = 320;

	/**文笔区留白高度*/
	public static int LEAF_NOTE_HEIGHT_EXT = 27;
	/**文笔区留白宽度*/
	public static int LEAF_NOTE_WIDTH_EXT = 20;
	
	/**签到区域长*/
	public static int LEAF_CHECKIN_WIDTH = 226;
	/**签到区域高*/
	public static int LEAF_CHECKIN_HEIGHT = 38;
	
	public static int LEAF_PHOTO_HEIGHT_HALF = 120;
	public static int LEAF_PHOTO_HEIGHT_FULL = 290;
	public static int LEAF_PHOTO_AUDIO_HEIGHT_HALF = 18;
	public static int LEAF_PHOTO_AUDIO_HEIGHT_FULL = 25;
	
	/**
	 * Zero until init() sets it to 25 dp, scaled.
	 */
	public static int LEAF_SLOT_OFFSET_Y;
	
	public static int LEAF_AUDIO_HEIGHT = 45;
	public static int LEAF_AUDIO_NOTE_HEIGHT_EXT = 25;
	public static int LEAF_ALBUM_HEIGHT_HALF = 128;
	public static int LEAF_ALBUM_HEIGHT_FULL = 247;
	public static int LEAF_CUSTOM_HEIGHT = 98;
	public static int LEAF_VIDEO_HEIGHT_HALF = 164;
	public static int LEAF_VIDEO_HEIGHT_FULL = 334;
	
	public static int TREE_MILESTONE_SIZE = 20;
	public static int TREE_MILESTONE_NORMAL_SIZE = 15;
	public static int TREE_MILESTONE_OFFSET_Y = 11;
	public static int TREE_MILESTONE_OFFSET_X = 2;
	
	/**
	 * Converts each dp field in place, so it expects the declared dp values: each call rescales
	 * whatever the fields currently hold. It reads the KBLocalDisplay screen size at the moment of
	 * the call.
	 */
	public static void init() {
		//计算实际比例的偏移 尺寸
		KBTreeConstants.TREE_TOP_OFFSET = KBLocalDisplay.getScaledWidthPixelsByDP(KBTreeConstants.TREE_TOP_OFFSET);
		KBTreeConstants.TREE_TOP_HEIGHT = KBLocalDisplay.getScaledWidthPixelsByDP(KBTreeConstants.TREE_TOP_HEIGHT); 
		KBTreeConstants.TREE_BOTTOM_HEIGHT = KBLocalDisplay.getScaledWidthPixelsByDP(KBTreeConstants.TREE_BOTTOM_HEIGHT);
		
		// Must follow the two lines above so that both terms are already in pixels.
		KBTreeConstants.TREE_TRUNK_TOP_OFFSET = KBTreeConstants.TREE_TOP_HEIGHT+KBTreeConstants.TREE_TOP_OFFSET;
		
		//左右边各偏移
		KBTreeConstants.TREE_TRUNL_LEFT_OFFSET = KBLocalDisplay.getScaledWidthPixelsByDP(KBTreeConstants.TREE_TRUNL_LEFT_OFFSET);
		
		KBTreeConstants.TREE_FRAME_WIDTH = KBLocalDisplay.SCREEN_WIDTH_PIXELS;
		// The frame height leaves out 44 dp, scaled, from the full screen height.
		KBTreeConstants.TREE_FRAME_HEIGHT = KBLocalDisplay.SCREEN_HEIGHT_PIXELS - 
				KBLocalDisplay.getScaledWidthPixelsByDP(44);
		
		KBTreeConstants.LEAF_SLOT_OFFSET_Y = KBLocalDisplay.getScaledWidthPixelsByDP(25);
		// For a 1080 pixel wide screen, round(1080*0.90)=972 for full leaves and
		// round(1080*0.40)=432 for half leaves.
		LEAF_FULL_WIDTH = Math.round(KBLocalDisplay.SCREEN_WIDTH_PIXELS*0.90f);
		LEAF_HALF_WIDTH= Math.round(KBLocalDisplay.SCREEN_WIDTH_PIXELS*0.40f);

		KBTreeConstants.LEAF_NOTE_HEIGHT_EXT = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_NOTE_HEIGHT_EXT);
		KBTreeConstants.LEAF_NOTE_WIDTH_EXT = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_NOTE_WIDTH_EXT);
		
		KBTreeConstants.LEAF_CHECKIN_WIDTH = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_CHECKIN_WIDTH);
		KBTreeConstants.LEAF_CHECKIN_HEIGHT = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_CHECKIN_HEIGHT);
		
		KBTreeConstants.LEAF_PHOTO_HEIGHT_HALF = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_PHOTO_HEIGHT_HALF);
		KBTreeConstants.LEAF_PHOTO_HEIGHT_FULL = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_PHOTO_HEIGHT_FULL);
		KBTreeConstants.LEAF_PHOTO_AUDIO_HEIGHT_HALF = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_PHOTO_AUDIO_HEIGHT_HALF);
		KBTreeConstants.LEAF_PHOTO_AUDIO_HEIGHT_FULL = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_PHOTO_AUDIO_HEIGHT_FULL);

		KBTreeConstants.LEAF_CUSTOM_HEIGHT = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_CUSTOM_HEIGHT);
		KBTreeConstants.LEAF_AUDIO_HEIGHT = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_AUDIO_HEIGHT);
		KBTreeConstants.LEAF_AUDIO_NOTE_HEIGHT_EXT = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_AUDIO_NOTE_HEIGHT_EXT);
		KBTreeConstants.LEAF_ALBUM_HEIGHT_HALF = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_ALBUM_HEIGHT_HALF);
		KBTreeConstants.LEAF_ALBUM_HEIGHT_FULL = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_ALBUM_HEIGHT_FULL);
		KBTreeConstants.LEAF_VIDEO_HEIGHT_HALF = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_VIDEO_HEIGHT_HALF);
		KBTreeConstants.LEAF_VIDEO_HEIGHT_FULL = KBLocalDisplay.getScaledWidthPixelsByDP(LEAF_VIDEO_HEIGHT_FULL);
		
		KBTreeConstants.TREE_MILESTONE_SIZE = KBLocalDisplay.getScaledWidthPixelsByDP(TREE_MILESTONE_SIZE);
		KBTreeConstants.TREE_MILESTONE_NORMAL_SIZE = KBLocalDisplay.getScaledWidthPixelsByDP(TREE_MILESTONE_NORMAL_SIZE);
		KBTreeConstants.TREE_MILESTONE_OFFSET_Y = KBLocalDisplay.getScaledWidthPixelsByDP(TREE_MILESTONE_OFFSET_Y);
	}
}
