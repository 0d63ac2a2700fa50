package com.alvoria.kaixinbaby.bizman;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Display options shared by the screens; the loader itself is set up in Initializer.
 */
public class ImageLoaderMan {

	/**
	 * For pictures shown in lists and leaves: kept out of the memory cache so they do not pile up
	 * while scrolling, still cached on disk, and decoded as RGB_565 (2 bytes a pixel).
	 */
	public static DisplayImageOptions noSaveOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
}
