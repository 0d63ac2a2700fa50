package com.alvoria.kaixinbaby.util;

import android.content.Context;
import android.text.format.Formatter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * The app's cache folder, the one the image loader keeps its files in: on external storage when
 * it can be written, else the internal cache. init must run before the folder is asked for.
 */
public class IKCacheUtils {

	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static String getCacheDirectory() {
		return StorageUtils.getCacheDirectory(sContext).getAbsolutePath();
	}

	/**
	 * Size of everything under the cache folder, e.g. "1.23 MB".
	 */
	public static String getCachedSize() {
		return Formatter.formatFileSize(sContext, sizeOf(new File(getCacheDirectory())));
	}

	/**
	 * Drops the image loader's memory and disk caches. The disk cache deletes only the files lying
	 * in the cache folder itself, so the sub-folders (the data caches with the signed-in user's
	 * token) are kept.
	 */
	public static void clearCachedData() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
	}

	private static long sizeOf(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}
}
