package com.alvoria.kps.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * @description
 * 
 * Base of the table adapters. All adapters share the one database of DBHelper.
 * */
public class BaseDBAdapter {

	public static Uri applicationUri;
	public static Uri deviceTokenHostUri;

	private Context mContext;
	private SQLiteDatabase mDb;

	public BaseDBAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Sets the content uris of both tables from the provider's authority.
	 */
	public static void setDBUri(String authority) {
		applicationUri = Uri.parse("content://" + authority + "/" + AppItemDBAdapter._APP_ITEM_TABLE_NAME);
		deviceTokenHostUri = Uri.parse("content://" + authority + "/" + DeviceTokenHostDBAdatper._DEVICE_TOKEN_HOST_TABLE_NAME);
	}

	private SQLiteDatabase getDB() {
		if (mDb == null) {
			mDb = DBHelper.getInstance(mContext).getWritableDatabase();
		}
		return mDb;
	}

	protected long insert(String table, String nullColumnHack, ContentValues values) {
		return getDB().insert(table, nullColumnHack, values);
	}

	protected Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return getDB().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getDB().delete(table, whereClause, whereArgs);
	}

	/**
	 * Drops this adapter's handle only. The database itself belongs to the DBHelper singleton and
	 * stays open, so cursors returned by other adapters remain usable.
	 */
	public void close() {
		mDb = null;
	}
}
