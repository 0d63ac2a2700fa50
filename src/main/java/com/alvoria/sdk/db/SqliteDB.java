package com.alvoria.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alvoria.sdk.utils.LogUtil;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * One database file and the tables in it. checkDatabase opens (or creates) the file and runs
 * every table's create statements, which must therefore be safe to run again.
 */
public class SqliteDB {

	/**
	 * The statements that make and drop one table with its indexes.
	 */
	public interface ITableSQLs {
		public String[] getCreateTableSQLs();

		public String[] getDropTableSQLs();
	}

	private final TreeMap<Integer, ITableSQLs> mTables = new TreeMap<Integer, ITableSQLs>();

	private SQLiteDatabase mDatabase;

	/**
	 * Adds a table; tables are created in the order of their index.
	 */
	public void add(ITableSQLs table, int index) {
		mTables.put(index, table);
	}

	/**
	 * Opens the database at absPath, creating the file and its folder if needed, and makes the
	 * tables. Returns false if that fails.
	 */
	public synchronized boolean checkDatabase(String absPath) {
		clear();
		try {
			File parent = new File(absPath).getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			mDatabase = SQLiteDatabase.openOrCreateDatabase(absPath, null);
			mDatabase.beginTransaction();
			try {
				for (Map.Entry<Integer, ITableSQLs> entry : mTables.entrySet()) {
					for (String sql : entry.getValue().getCreateTableSQLs())
						mDatabase.execSQL(sql);
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
			return true;
		} catch (SQLException e) {
			LogUtil.e(this, "cannot open " + absPath, e);
			clear();
			return false;
		}
	}

	/**
	 * Closes the database.
	 */
	public synchronized void clear() {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	private synchronized SQLiteDatabase getDatabase() {
		return mDatabase != null && mDatabase.isOpen() ? mDatabase : null;
	}

	/**
	 * Runs a select; null when the database is not open.
	 */
	public Cursor query(String sql, String[] args) {
		SQLiteDatabase db = getDatabase();
		return db != null ? db.rawQuery(sql, args) : null;
	}

	public long insert(String table, ContentValues values) {
		SQLiteDatabase db = getDatabase();
		return db != null ? db.insert(table, null, values) : -1;
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		SQLiteDatabase db = getDatabase();
		return db != null ? db.update(table, values, where, args) : 0;
	}

	public int delete(String table, String where, String[] args) {
		SQLiteDatabase db = getDatabase();
		return db != null ? db.delete(table, where, args) : 0;
	}
}
