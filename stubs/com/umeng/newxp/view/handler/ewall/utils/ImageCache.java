// Stand-in for the Umeng exchange SDK's ImageCache: a memory cache kept in a retained fragment of the
// activity; there is no disk cache, so the disk lookups find nothing and flush and close have nothing
// to write.
package com.umeng.newxp.view.handler.ewall.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

public class ImageCache {

	private static final String TAG = "ImageCache";

	private final LruCache<String, BitmapDrawable> memCache;

	private ImageCache(ImageCacheParams params) {
		memCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				return value.getBitmap().getByteCount();
			}
		};
	}

	public static ImageCache findOrCreateCache(FragmentManager fragmentManager, ImageCacheParams params) {
		RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new RetainFragment();
			fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		}
		if (fragment.cache == null) {
			fragment.cache = new ImageCache(params);
		}
		return fragment.cache;
	}

	public BitmapDrawable getBitmapFromMemCache(String key) {
		return memCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		return null;
	}

	public void addBitmapToCache(String key, BitmapDrawable drawable) {
		memCache.put(key, drawable);
	}

	public void flush() {
	}

	public void clearCache() {
		memCache.evictAll();
	}

	public void close() {
	}

	public void destroy() {
		memCache.evictAll();
	}

	public static class ImageCacheParams {

		int memCacheSize = 4 * 1024 * 1024;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
		}

		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
		}
	}

	/** Keeps the cache over configuration changes. */
	public static class RetainFragment extends Fragment {

		ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
