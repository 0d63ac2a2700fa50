/*
 * Keeps conversation partners as KBChatUser rows in the "user_info" table of the same per-user
 * database. A unique index on uid allows one row per user. addUser stamps ctime with the current
 * time, and ctime orders the newest-first pages that MessageStorage's message box walks before
 * loading each partner's messages. Queries go through getUsers under the inherited lock.
 */
package com.alvoria.kaixinbaby.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvoria.kaixinbaby.common.KBChatUser;
import com.alvoria.kaixinbaby.common.KBConsts;
import com.alvoria.sdk.db.SqliteDB;
import com.alvoria.sdk.db.TableStorage;
import com.alvoria.sdk.utils.CloseUtil;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;
import com.alvoria.sdk.utils.Utils;

import java.util.ArrayList;

public class MessageUserStorage extends TableStorage<KBChatUser> implements SqliteDB.ITableSQLs {


	private static String TAG = "UserInfoStorage";
	
	// ----------------------------------- COLUMNS
	// columns
	public static final IColumn COLUMN_ROW_ID = new IColumn("_id", 0, "INTEGER primary key autoincrement");
	public static final IColumn COLUMN_UID = new IColumn("uid", 1, "INTEGER not null");
	public static final IColumn COLUMN_NAME = new IColumn("name", 2, " TEXT not null");
	public static final IColumn COLUMN_LOGO = new IColumn("logo", 3, " TEXT not null");
	public static final IColumn COLUMN_GENDER = new IColumn("gender", 4, "INTEGER not null");
	public static final IColumn COLUMN_CTIME = new IColumn("ctime", 5, "INTEGER not null");

	public static final IColumn[] COLUMNS = { 
		COLUMN_ROW_ID, 
		COLUMN_UID, 
		COLUMN_NAME, 
		COLUMN_LOGO, 
		COLUMN_GENDER,
		COLUMN_CTIME
	};

	/**
	 * (1 << 6) - 1 = 63, one bit for each of the six columns.
	 */
	public static final int FLAG_ALL_COLUMN = (1 << COLUMNS.length) -1;
		

	public MessageUserStorage(SqliteDB db) {
		super(db, "user_info");
	}

	@Override
	public ContentValues getContentValue(KBChatUser friend, int flag) {
		ContentValues cv = new ContentValues();
		if ((COLUMN_UID.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_UID.getColumnName(), friend.uid);
		}
		if ((COLUMN_NAME.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_NAME.getColumnName(), friend.nickName);
		}
		if ((COLUMN_LOGO.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_LOGO.getColumnName(), friend.logo);
		}
		if ((COLUMN_GENDER.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_GENDER.getColumnName(), friend.gender.ordinal());
		}
		if ((COLUMN_CTIME.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_CTIME.getColumnName(), friend.ctime);
		}

		return cv;
	}
	
	@Override
	public KBChatUser valueOfRow(Cursor cursor) {
		KBChatUser friend = new KBChatUser();
		friend.uid = cursor.getInt(COLUMN_UID.getIndex());
		friend.nickName = cursor.getString(COLUMN_NAME.getIndex());
		friend.logo = cursor.getString(COLUMN_LOGO.getIndex());
		friend.gender = KBConsts.Gender.parseGender(cursor.getInt(COLUMN_GENDER.getIndex()));
		friend.ctime = cursor.getInt(COLUMN_CTIME.getIndex());
		
		return friend;
	}
	
	@Override
	protected boolean checkValue(KBChatUser friend) {
		if (-1 == friend.uid) {
			LogUtil.e(TAG, "", new IllegalArgumentException("uid is null"));
			return false;
		}
		return true;
	}
	
	@Override
	protected String getEqualCondition(KBChatUser friend) {
		return COLUMN_UID.getColumnName() + " = " + friend.uid;
	}	
	
	/**
	 * Removes only the user_info row; that partner's messages stay until
	 * MessageStorage.deleteMessageDetailItem(int) removes them. uid -1 skips the query and returns
	 * 0.
	 */
	public int deleteFriend(long uid) {
		return uid != -1 ? db.delete(tableName, COLUMN_UID.getColumnName() + " = ?", new String[] {String.valueOf(uid)}) : 0;
	}

	/**
	 * Stamping ctime with the current second puts this user at the head of getFirstPage, and so at
	 * the top of the message box.
	 */
	public void addUser(KXJson json) {
		KBChatUser friend = KBChatUser.parseFromKXJson(json);
		friend.ctime = Utils.getCurrentTimeInSecond();
		insertOrUpdateValue(friend);
	}
	
	/**
	 * Oldest first, unlike the paged queries.
	 */
	public ArrayList<KBChatUser> getAllUsers() {
		String sql = "select * from " + getTableName() 
				+ " order by " + COLUMN_CTIME.getColumnName();
		return getUsers(sql);
	}
	
	/**
	 * The limit rides on the condition string; returns null when no row has that uid.
	 */
	public KBChatUser getUserInfo(long uid) {
		String condition = COLUMN_UID.getColumnName() + " = " + uid + " limit 1";
		String sql = "select * from " + getTableName() 
				+ " where " + condition;
		ArrayList<KBChatUser> users = getUsers(sql);
		return users.size() > 0 ? users.get(0) : null;
	}

	/**
	 * The num most recently stamped users, newest first.
	 */
	public ArrayList<KBChatUser> getFirstPage(int num) {
		String sql = "select * from " + getTableName() 
				+ " order by " + COLUMN_CTIME.getColumnName() + " desc limit " + num;
		return getUsers(sql);
	}
	
	/**
	 * Up to num users strictly older than ctime, newest first; pass the ctime of the last user
	 * shown.
	 */
	public ArrayList<KBChatUser> getNextPage(long ctime, int num) {
		String selectOlder = "select * from " + getTableName() 
				+ " where " + COLUMN_CTIME.getColumnName() + " < " + ctime;
		String sql = selectOlder
				+ " order by " + COLUMN_CTIME.getColumnName() + " desc limit " + num;
		return getUsers(sql);

	}
	
	/**
	 * Follows the same pattern as MessageStorage.getMessages. The query and mapping run under the
	 * lock, a null or empty cursor gives an empty list, and the cursor is closed in finally.
	 */
	private ArrayList<KBChatUser> getUsers(String sql) {
		ArrayList<KBChatUser> list;
		Cursor cursor = null;
		try {
			lock.lock();
			list = new ArrayList<KBChatUser>();
			cursor = db.query(sql, null);
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					KBChatUser item = valueOfRow(cursor);
					list.add(item);
				}
			}
		} finally {
			lock.unlock();
			CloseUtil.close(cursor);
		}
		return list;
	}

	@Override
	public String[] getCreateTableSQLs() {
		return new String[] {
				TableStorage.getCreateTableSQL(tableName, getColumns()),
				"CREATE UNIQUE INDEX IF NOT EXISTS  userInfoIdIndex ON " + getTableName() + " ( " + COLUMN_UID.getColumnName() + " )",
				"CREATE INDEX IF NOT EXISTS  userInfoPyIndex ON " + getTableName() + " ( " + COLUMN_NAME.getColumnName() + " )",
		};
	}

	@Override
	public String[] getDropTableSQLs() {
		return new String[] {
				"DROP TABLE IF EXISTS " + tableName
		};
	}
	
	@Override
	public IColumn[] getColumns() {
		return sort(COLUMNS);
	}
}
