package com.alvoria.sdk.utils;

import android.database.Cursor;

public class CloseUtil {

	/**
	 * Closes the cursor; null or already closed cursors are left alone.
	 */
	public static void close(Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}
}
