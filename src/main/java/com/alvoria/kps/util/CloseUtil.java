package com.alvoria.kps.util;

import android.database.Cursor;

public class CloseUtil {

	/**
	 * Closes the cursor; a null cursor is ignored.
	 */
	public static void close(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
}
