/*
 * Holds one SharedPreferences handle behind a lazily made singleton, and every read and edit goes
 * through it. Getters hand back the caller's default for absent keys.
 */
package com.alvoria.sdk.sharedata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide key/value settings kept in the "SharedData" preferences file. init must run before
 * any other call.
 */
public class SharedDataUtil {

	private static final String FILE_NAME = "SharedData";

	private static SharedDataUtil sInstance;

	private SharedPreferences mPreferences;

	/**
	 * Edits that reach the file on commit; the put methods chain.
	 */
	public static class SharedDataEditor {

		private final SharedPreferences.Editor mEditor;

		/**
		 * Private, so getSharedDataEditor is the only way to get one, and each call wraps a fresh
		 * Editor.
		 */
		private SharedDataEditor(SharedPreferences.Editor editor) {
			mEditor = editor;
		}

		public SharedDataEditor putString(String key, String value) {
			mEditor.putString(key, value);
			return this;
		}

		public SharedDataEditor putInt(String key, int value) {
			mEditor.putInt(key, value);
			return this;
		}

		public SharedDataEditor putBoolean(String key, boolean value) {
			mEditor.putBoolean(key, value);
			return this;
		}

		/**
		 * Writes synchronously and returns whether the write reached storage; puts that are never
		 * committed are dropped.
		 */
		public boolean commit() {
			return mEditor.commit();
		}
	}

	private SharedDataUtil() {
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot create two instances.
	 */
	public static synchronized SharedDataUtil getInstance() {
		if (sInstance == null)
			sInstance = new SharedDataUtil();
		return sInstance;
	}

	/**
	 * Opens the file through the application context, so the handle does not tie up the caller's
	 * Context; calling init again just reopens the same file.
	 */
	public void init(Context context) {
		mPreferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public SharedDataEditor getSharedDataEditor() {
		return new SharedDataEditor(mPreferences.edit());
	}
}
