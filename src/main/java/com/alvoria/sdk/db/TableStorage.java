package com.alvoria.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A table of one SqliteDB that stores values of type T, one row each.
 */
public abstract class TableStorage<T> {

	/**
	 * One column: its name, its position in "select *" and its SQL type. Its select flag is the
	 * bit 1 << index.
	 */
	public static class IColumn {
		private final String mName;
		private final int mIndex;
		private final String mType;

		public IColumn(String name, int index, String type) {
			mName = name;
			mIndex = index;
			mType = type;
		}

		public String getColumnName() {
			return mName;
		}

		public int getIndex() {
			return mIndex;
		}

		public int getSelectFlag() {
			return 1 << mIndex;
		}
	}

	protected SqliteDB db;

	protected String tableName;

	protected final Lock lock = new ReentrantLock();

	public TableStorage(SqliteDB db, String tableName) {
		this.db = db;
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * The columns of value selected by flag (a sum of select flags).
	 */
	public abstract ContentValues getContentValue(T value, int flag);

	public abstract T valueOfRow(Cursor cursor);

	/**
	 * False for a value that must not be stored.
	 */
	protected abstract boolean checkValue(T value);

	/**
	 * The where clause that finds the stored row of value.
	 */
	protected abstract String getEqualCondition(T value);

	public abstract IColumn[] getColumns();

	/**
	 * Updates the row that getEqualCondition finds, or inserts one when there is none. Values
	 * that checkValue rejects are skipped.
	 */
	public void insertOrUpdateValue(T value) {
		if (!checkValue(value))
			return;
		ContentValues values = getContentValue(value, (1 << getColumns().length) - 1);
		lock.lock();
		try {
			if (db.update(tableName, values, getEqualCondition(value), null) <= 0)
				db.insert(tableName, values);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A copy of columns in the order of their index.
	 */
	protected IColumn[] sort(IColumn[] columns) {
		IColumn[] sorted = Arrays.copyOf(columns, columns.length);
		Arrays.sort(sorted, new Comparator<IColumn>() {
			@Override
			public int compare(IColumn a, IColumn b) {
				return a.getIndex() - b.getIndex();
			}
		});
		return sorted;
	}

	public static String getCreateTableSQL(String tableName, IColumn[] columns) {
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sb.append(tableName).append(" (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(columns[i].mName).append(' ').append(columns[i].mType.trim());
		}
		sb.append(")");
		return sb.toString();
	}
}
