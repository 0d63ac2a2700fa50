/*
 * Opens the app's single SQLite file through one shared helper, creating both adapter tables on
 * first use.
 */
package com.alvoria.kps.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "kaixinPush.db";
	
    /**
     * Raising this number makes onUpgrade run, which drops and recreates both tables, so every
     * stored app item and device token row is lost.
     */
    private static final int DATABASE_VERSION = 2;  
	
    private static DBHelper sInstance = null;

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
    /**
     * Synchronized so two threads cannot build separate helpers for the same file.
     */
    public static final synchronized DBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DBHelper(context);
        }

        return sInstance;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(AppItemDBAdapter.CREATE_TABLE_SQL);
		db.execSQL(DeviceTokenHostDBAdatper.CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		db.execSQL(AppItemDBAdapter.DROP_TABLE_SQL);
		db.execSQL(AppItemDBAdapter.CREATE_TABLE_SQL);
		db.execSQL(DeviceTokenHostDBAdatper.DROP_TABLE_SQL);
		db.execSQL(DeviceTokenHostDBAdatper.CREATE_TABLE_SQL);

	}

}
