/*
 * Stores per-application rows of key, package name and optional icon bytes in one SQLite table,
 * passing inserts, reads and deletes through the BaseDBAdapter helpers. DBHelper runs
 * CREATE_TABLE_SQL and DROP_TABLE_SQL when the database is created or upgraded, and callers get
 * rows back as a Cursor already moved to its first row.
 */
package com.alvoria.kps.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class AppItemDBAdapter extends BaseDBAdapter {
	
	public static final String _APP_ITEM_TABLE_NAME = "application_item";
	
	public static final String _APP_ITEM_COLUMN_APPKEY = "appKey";
	public static final String _APP_ITEM_COLUMN_PACKAGE_GNAME = "packageName";
	public static final String _APP_ITEM_COLUMN_ICON = "icon";
	
	/**
	 * No primary key or unique constraint is declared, so the same appKey can be inserted twice,
	 * and deleteApplicationItem then removes every matching row.
	 */
	public static final String CREATE_TABLE_SQL = "create table " + _APP_ITEM_TABLE_NAME + " ("
		+_APP_ITEM_COLUMN_APPKEY + " TEXT not null, "
		+_APP_ITEM_COLUMN_PACKAGE_GNAME + " TEXT not null, "
		+_APP_ITEM_COLUMN_ICON + " BLOB"
		+");";
	
	public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " +_APP_ITEM_TABLE_NAME;
	
	public static final String[] _COLUMNS_FOR_QUERY = new String[]{
		_APP_ITEM_COLUMN_APPKEY,
		_APP_ITEM_COLUMN_PACKAGE_GNAME,
		_APP_ITEM_COLUMN_ICON
	};

	public AppItemDBAdapter(Context context) {
		super(context);
	}

	public long insertApplicationItem(String appKey,
			String packageName, byte[] icon) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(_APP_ITEM_COLUMN_APPKEY, appKey);
		initialValues.put(_APP_ITEM_COLUMN_PACKAGE_GNAME, packageName);
		initialValues.put(_APP_ITEM_COLUMN_ICON, icon);
        return super.insert(_APP_ITEM_TABLE_NAME, null, initialValues);
	}
	
	public Cursor getAllApplicationItem(){
		Cursor c = super.query(_APP_ITEM_TABLE_NAME, _COLUMNS_FOR_QUERY, null, null, null, null, null);
		if ( c != null) {
			// On an empty table moveToFirst finds no row, so callers must check the cursor before
			// reading columns.
			c.moveToFirst();
		}
		return c;		
	}
	
	public int deleteApplicationItem(String appKey) {
		if (appKey == null) {
			// A null key never matches a row
			return super.delete(_APP_ITEM_TABLE_NAME, _APP_ITEM_COLUMN_APPKEY + "=null", null);
		}
        return super.delete(_APP_ITEM_TABLE_NAME, _APP_ITEM_COLUMN_APPKEY + "=?", new String[]{appKey});
    }

	public int deleteAllApplicationItem() {
        return super.delete(_APP_ITEM_TABLE_NAME, null, null);
    }
}
