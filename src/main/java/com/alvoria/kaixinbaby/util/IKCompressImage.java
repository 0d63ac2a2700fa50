package com.alvoria.kaixinbaby.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Decodes photo files at a reduced size, turned upright by their EXIF orientation, and scales
 * bitmaps down to a width.
 */
public class IKCompressImage {

	/**
	 * The photo scaled down to fit the screen, or null when the file cannot be decoded.
	 */
	public static Bitmap loadFitImage(String path) {
		int maxWidth = KBLocalDisplay.SCREEN_WIDTH_PIXELS;
		int maxHeight = KBLocalDisplay.SCREEN_HEIGHT_PIXELS;
		Bitmap bitmap = decodeSampled(path, maxWidth, maxHeight);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale < 1) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		return bitmap;
	}

	/**
	 * The photo at most targetWidth wide, or null when the file cannot be decoded.
	 */
	public static Bitmap compressImage(String path, int targetWidth) {
		return compressImage(decodeSampled(path, targetWidth, 0), targetWidth);
	}

	/**
	 * A copy scaled to targetWidth, keeping the aspect; a bitmap no wider is returned as it is.
	 */
	public static Bitmap compressImage(Bitmap bitmap, int targetWidth) {
		if (bitmap == null || bitmap.getWidth() <= targetWidth) {
			return bitmap;
		}
		int height = Math.round((float) bitmap.getHeight() * targetWidth / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, targetWidth, Math.max(1, height), true);
	}

	/**
	 * Decodes with the largest power-of-two sample that still leaves the upright image at least
	 * minWidth x minHeight.
	 */
	private static Bitmap decodeSampled(String path, int minWidth, int minHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int degree = readDegree(path);
		int width = options.outWidth;
		int height = options.outHeight;
		if (degree == 90 || degree == 270) {
			width = options.outHeight;
			height = options.outWidth;
		}
		int sample = 1;
		while (width / (sample * 2) >= Math.max(1, minWidth) && height / (sample * 2) >= Math.max(1, minHeight)) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static int readDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
