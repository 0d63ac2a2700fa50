/*
 * Persists the device token and its host list in one SQLite table through the BaseDBAdapter
 * helpers; each insert first clears the table, and reads return a Cursor positioned on the first
 * row.
 */
package com.alvoria.kps.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * @description
 * 
 * Device Token Table
 * 
 * */
public class DeviceTokenHostDBAdatper extends BaseDBAdapter {

	// table name and columns
	public static final String _DEVICE_TOKEN_HOST_TABLE_NAME = "device_token_host";

	public static final String _COLUMN_DEVICE_TOKEN = "deviceToken";
	/**
	 * Holds the hosts as one comma-separated string, which DeviceTokenHostListItem later splits on
	 * commas.
	 */
	public static final String _COLUMN_HOST_LIST = "hostList";

	public static final String CREATE_TABLE_SQL = "create table "
			+ _DEVICE_TOKEN_HOST_TABLE_NAME + " (" + _COLUMN_DEVICE_TOKEN + " TEXT not null, "
			+ _COLUMN_HOST_LIST + " TEXT not null" + ");";

	public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + _DEVICE_TOKEN_HOST_TABLE_NAME;

	public static final String[] _COLUMNS_FOR_QUERY = new String[] {
		_COLUMN_DEVICE_TOKEN,
		_COLUMN_HOST_LIST 
	};

	public DeviceTokenHostDBAdatper(Context context) {
		super(context);
	}

	/*
	 * Insert device token and host list
	 * */
	public long insertDeviceHost(String deviceToken, String hostList) {
		// Delete the original data in database
		deleteDeviceHost();
		// Because every row is removed before this insert, the table keeps at most one token and
		// host pair when written only through this method.
		ContentValues values = new ContentValues();
		values.put(_COLUMN_DEVICE_TOKEN, deviceToken);
		values.put(_COLUMN_HOST_LIST, hostList);
		return super.insert(_DEVICE_TOKEN_HOST_TABLE_NAME, null, values);
	}
	
	public Cursor getDeviceHost() {
		Cursor c = super.query(_DEVICE_TOKEN_HOST_TABLE_NAME, _COLUMNS_FOR_QUERY, null, null, null, null, null);
		if (c != null) {
			// On an empty table the cursor has no first row, so check it before reading.
			c.moveToFirst();
		}
		return c;
	}
	
	public int deleteDeviceHost() {
		return super.delete(_DEVICE_TOKEN_HOST_TABLE_NAME, null, null);
	}

}
