/*
 * Stores chat messages as KBMessageDetailItem rows in the "messsages" table of the per-user
 * database, each with a read flag and a copy of the sender. related_fuid groups rows by
 * conversation partner: saveDownloadMsg files received messages under the sender, and
 * saveUploadMsg files sent ones under the recipient with a fake news_id that updateMessage later
 * replaces. The message-box pages take partners from DBStorage's MessageUserStorage and attach
 * each one's latest message and unread count. Row reads go through getMessages under the inherited
 * lock.
 */
package com.alvoria.kaixinbaby.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvoria.kaixinbaby.common.KBChatUser;
import com.alvoria.kaixinbaby.common.KBConsts;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.message.KBMessageDetailItem;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.sdk.db.SqliteDB;
import com.alvoria.sdk.db.TableStorage;
import com.alvoria.sdk.utils.CloseUtil;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;
import com.alvoria.sdk.utils.Utils;

import java.util.ArrayList;

public class MessageStorage extends TableStorage<KBMessageDetailItem> implements SqliteDB.ITableSQLs {
	private static String TAG = "MessageStorage";
	
	// ----------------------------------- COLUMNS
	// columns
	public static final IColumn COLUMN_ROW_ID = new IColumn("_id", 0, "INTEGER primary key autoincrement");
	public static final IColumn COLUMN_RUID = new IColumn("ruid", 1, "INTEGER not null");
	public static final IColumn COLUMN_CTIME = new IColumn("ctime", 2, " INTEGER not null");
	public static final IColumn COLUMN_NEWS_ID = new IColumn("news_id", 3, " INTEGER ");
	public static final IColumn COLUMN_CONTENT = new IColumn("content", 4, "TEXT");
	public static final IColumn COLUMN_SUID = new IColumn("suid", 5, "INTEGER not null");
	public static final IColumn COLUMN_SNAME = new IColumn("sname", 6, "TEXT");
	public static final IColumn COLUMN_SLOGO = new IColumn("slogo", 7, "TEXT");
	public static final IColumn COLUMN_SGENDER = new IColumn("sgender", 8, "INTEGER");
	public static final IColumn COLUMN_RELATED_FUID = new IColumn("related_fuid", 9, "INTEGER");
	public static final IColumn COLUMN_HASREAD = new IColumn("hasread", 10, "INTEGER");

	/**
	 * Each column's second constructor argument is its position here, 0 to 10. valueOfRow reads
	 * select * results by that index, so this order must match the table's column order.
	 */
	public static final IColumn[] COLUMNS = { 
		COLUMN_ROW_ID, 
		COLUMN_RUID, 
		COLUMN_CTIME, 
		COLUMN_NEWS_ID,
		COLUMN_CONTENT, 
		COLUMN_SUID, 
		COLUMN_SNAME,
		COLUMN_SLOGO,
		COLUMN_SGENDER, 
		COLUMN_RELATED_FUID,
		COLUMN_HASREAD
	};

	/**
	 * One bit per entry of COLUMNS: (1 << 11) - 1 = 2047, bits 0 through 10.
	 */
	public static final int FLAG_ALL_COLUMN = (1 << COLUMNS.length) -1;
		

	public MessageStorage(SqliteDB db) {
		super(db, "messsages");
	}

	@Override
	public ContentValues getContentValue(KBMessageDetailItem item, int flag) {
		ContentValues cv = new ContentValues();
		if ((COLUMN_RUID.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_RUID.getColumnName(), item.ruid);
		}
		
		if ((COLUMN_CTIME.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_CTIME.getColumnName(), item.ctime);
		}
		if ((COLUMN_NEWS_ID.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_NEWS_ID.getColumnName(), item.news_id);
		}
		if ((COLUMN_CONTENT.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_CONTENT.getColumnName(), item.content);
		}
		if ((COLUMN_SUID.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_SUID.getColumnName(), item.sinfo.uid);
		}
		if ((COLUMN_SNAME.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_SNAME.getColumnName(), item.sinfo.nickName);
		}
		if ((COLUMN_SLOGO.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_SLOGO.getColumnName(), item.sinfo.logo);
		}
		if ((COLUMN_SGENDER.getSelectFlag() & flag) != 0) {
			KBConsts.Gender gender = item.sinfo.gender;
			cv.put(COLUMN_SGENDER.getColumnName(), gender.ordinal());
		}
		if ((COLUMN_RELATED_FUID.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_RELATED_FUID.getColumnName(), item.related_fuid);
		}
		if ((COLUMN_HASREAD.getSelectFlag() & flag) != 0) {
			cv.put(COLUMN_HASREAD.getColumnName(), item.has_read);
		}
		return cv;
	}
	
	@Override
	public KBMessageDetailItem valueOfRow(Cursor cursor) {
		KBMessageDetailItem item = new KBMessageDetailItem();
		item.ruid = cursor.getInt(COLUMN_RUID.getIndex());
		item.ctime = cursor.getLong(COLUMN_CTIME.getIndex());
		item.news_id = cursor.getLong(COLUMN_NEWS_ID.getIndex());
		item.content = cursor.getString(COLUMN_CONTENT.getIndex());
		item.related_fuid = cursor.getLong(COLUMN_RELATED_FUID.getIndex());
		item.has_read = cursor.getInt(COLUMN_HASREAD.getIndex());
		
		item.sinfo = new KBChatUser();
		item.sinfo.uid = cursor.getInt(COLUMN_SUID.getIndex());
		item.sinfo.nickName = cursor.getString(COLUMN_SNAME.getIndex());
		item.sinfo.logo = cursor.getString(COLUMN_SLOGO.getIndex());
		item.sinfo.gender = KBConsts.Gender.parseGender(cursor.getInt(COLUMN_SGENDER.getIndex()));
		
		return item;
	}
	
	@Override
	protected boolean checkValue(KBMessageDetailItem item) {
		if (-1 == item.ruid || item.related_fuid == -1 || item.sinfo == null || -1 == item.sinfo.uid) {
			LogUtil.e(TAG, "", new IllegalArgumentException("uid is null or friend uid is null"));
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes every row sharing the item's news_id and returns the count; a null item deletes
	 * nothing and returns 0.
	 */
	public int deleteMessageDetailItem(KBMessageDetailItem item) {
		return item != null ? 
				db.delete(tableName, COLUMN_NEWS_ID.getColumnName() + " = ?", new String[] {String.valueOf(item.news_id)})
				: 0;
	}
	
	/**
	 * Removes the whole conversation with partner fuid, matched on related_fuid rather than on the
	 * sender.
	 */
	public int deleteMessageDetailItem(int fuid) {
		return db.delete(tableName, COLUMN_RELATED_FUID.getColumnName() + " = ?", new String[] {String.valueOf(fuid)});
	}
	
	/**
	 * Queries and maps rows under the lock and returns a new list. The list is empty for a null or
	 * empty cursor, since moveToFirst on an empty cursor leaves isAfterLast true. The cursor is
	 * closed in finally.
	 */
	private ArrayList<KBMessageDetailItem> getMessages(String sql) {
		ArrayList<KBMessageDetailItem> list;
		Cursor cursor = null;
		try {
			lock.lock();
			list = new ArrayList<KBMessageDetailItem>();
			cursor = db.query(sql, null);
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					KBMessageDetailItem item = valueOfRow(cursor);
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
	protected String getEqualCondition(KBMessageDetailItem item) {
		return COLUMN_NEWS_ID.getColumnName() + " = " + item.news_id;
	}	
	
	/**
	 * @param myUid Uid of me
	 */
	public KBMessageDetailItem saveDownloadMsg(Long myUid, KXJson json, int hasRead) {
		KBMessageDetailItem item = new KBMessageDetailItem();
		item.ruid = myUid;
		item.content = json.getJsonForKey("message").toString();
		item.ctime = json.getIntForKey("ctime");
		item.news_id = json.getLongForKey("news_id");
		item.has_read = hasRead;

		item.sinfo = KBChatUser.parseFromKXJson(json.getJsonForKey("user"));
		item.related_fuid = item.sinfo.uid;
		insertOrUpdateValue(item);
		return item;
	}
	
	public KBMessageDetailItem saveUploadMsg(String inputContent, KXJson json) {
		// Stores a message the current user just sent. The response's "uid" is both ruid and
		// partner, the sender is the logged-in user from KBGlobalVars, and has_read is 1. news_id
		// is a fake id until updateMessage swaps in the server's id.
		KBMessageDetailItem item = new KBMessageDetailItem();
		item.ruid = json.getLongForKey("uid");
		item.related_fuid = item.ruid;
		item.ctime = Utils.getCurrentTimeInSecond();
		item.news_id = Utils.getFakeId();
		item.content = RichTextViewHolder.createFromRawString(inputContent).toJsonString();
		item.has_read = 1;
		KXJson user = KBGlobalVars.getInstance().getUser();
		item.sinfo = KBChatUser.parseFromKXJson(user);
		insertOrUpdateValue(item);
		return item;
	}
	
	/**
	 * Rewrites news_id from fakeId to realId on every matching row, under the lock.
	 */
	public void updateMessage(long fakeId, long realId) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_NEWS_ID.getColumnName(), realId);
		
		try {
			lock.lock();
			db.update(getTableName(), values, String.format("%s = %d", COLUMN_NEWS_ID.getColumnName(), fakeId), null);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Marks as read only the unread rows of the conversation with uid; other conversations are
	 * untouched.
	 */
	public void setAllRead(long uid) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_HASREAD.getColumnName(), 1);
		
		try {
			lock.lock();
			db.update(getTableName(), values, String.format("%s = %d and %s = %d ", 
					COLUMN_RELATED_FUID.getColumnName(), uid, COLUMN_HASREAD.getColumnName(), 0), null);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Takes up to num partners, newest user ctime first, and reads each one's latest message plus
	 * its count of hasread = 0 rows. Partners without stored messages are skipped, so 3 partners
	 * with one lacking messages give 2 items. sinfo is replaced by the partner record, so the box
	 * shows the partner even when the user sent the latest message.
	 */
	public ArrayList<KBMessageDetailItem> getMsgBoxFirstPage(int num) {
		ArrayList<KBChatUser> all = DBStorage.getMessageUserStorage().getFirstPage(num);
		ArrayList<KBMessageDetailItem> list = new ArrayList<KBMessageDetailItem>();
		
		String tpl = "select * from " + getTableName() + " where " + COLUMN_RELATED_FUID.getColumnName()+ " = %s order by " + COLUMN_CTIME.getColumnName() + " desc limit 1";
		String unreadTpl = "select COUNT(*) from " + getTableName() + " where " + COLUMN_RELATED_FUID.getColumnName()+ " = %s and " + COLUMN_HASREAD.getColumnName() + " = 0";
		for (KBChatUser friend : all) {
			String sql = String.format(tpl, String.valueOf(friend.uid));
			ArrayList<KBMessageDetailItem> msglist = getMessages(sql);
			if (msglist.size() > 0) {
				KBMessageDetailItem item = msglist.get(0);
				item.sinfo = friend;
				String unreadSql = String.format(unreadTpl, String.valueOf(friend.uid));
				Cursor cursor = db.query(unreadSql, null);
				// COUNT(*) yields one row; unreadCount is set only when the cursor exists and has
				// it.
				if (cursor != null && cursor.moveToFirst())
					item.unreadCount = cursor.getInt(0);
				CloseUtil.close(cursor);
				list.add(item);
			}
		}
		return list;
	}
	
	/**
	 * Works like getMsgBoxFirstPage for partners strictly older than lastFriend.ctime. Pass the
	 * sinfo of the previous page's last item: it is the user-table record, so it carries the ctime
	 * the user table pages by.
	 */
	public ArrayList<KBMessageDetailItem> getMsgBoxNextPage(int num, KBChatUser lastFriend) {
		ArrayList<KBChatUser> nextPage = DBStorage.getMessageUserStorage().getNextPage(lastFriend.ctime, num);
		ArrayList<KBMessageDetailItem> list = new ArrayList<KBMessageDetailItem>();
		
		String tpl = "select * from " + getTableName() + " where " + COLUMN_RELATED_FUID.getColumnName()+ " = %s order by " + COLUMN_CTIME.getColumnName() + " desc limit 1";
		String unreadTpl = "select COUNT(*) from " + getTableName() + " where " + COLUMN_RELATED_FUID.getColumnName()+ " = %s and " + COLUMN_HASREAD.getColumnName() + " = 0";
		for (KBChatUser friend : nextPage) {
			String sql = String.format(tpl, String.valueOf(friend.uid));
			ArrayList<KBMessageDetailItem> msglist = getMessages(sql);
			if (msglist.size() > 0) {
				KBMessageDetailItem item = msglist.get(0);
				item.sinfo = friend;
				String unreadSql = String.format(unreadTpl, String.valueOf(friend.uid));
				Cursor cursor = db.query(unreadSql, null);
				if (cursor != null && cursor.moveToFirst())
					item.unreadCount = cursor.getInt(0);
				CloseUtil.close(cursor);
				list.add(msglist.get(0));
			}
		}
		return list;
	}
	
	/**
	 * Up to num messages of the conversation with uid strictly older than startCtime, newest
	 * first; e.g. startCtime 1000 returns rows with ctime 999 and below.
	 */
	public ArrayList<KBMessageDetailItem> getNextPage(long uid, long startCtime, int num) {
		String partnerCondition = COLUMN_RELATED_FUID.getColumnName() + " = " + uid;
		String olderCondition = partnerCondition + " and " + COLUMN_CTIME.getColumnName() + " < " + startCtime;
		String sql = "select * from " + getTableName() 
				+ " where " + olderCondition
				+ " order by " + COLUMN_CTIME.getColumnName() + " desc limit " + num;
		return getMessages(sql);

	}
	
	/**
	 * The newest num messages of the conversation with uid, the starting point for getNextPage.
	 */
	public ArrayList<KBMessageDetailItem> getFirstPage(long uid, int num) {
		String partnerCondition = COLUMN_RELATED_FUID.getColumnName() + " = " + uid;
		String sql = "select * from " + getTableName() 
				+ " where " + partnerCondition
				+ " order by " + COLUMN_CTIME.getColumnName() + " desc limit " + num;
		return getMessages(sql);
	}	

	@Override
	public String[] getCreateTableSQLs() {
		return new String[] {
				TableStorage.getCreateTableSQL(tableName, getColumns()),
				"CREATE INDEX IF NOT EXISTS  serverChatMessageIdIndex ON " + getTableName() + " ( " + COLUMN_CTIME.getColumnName() + "," + COLUMN_SUID.getColumnName() + " )",
				"CREATE INDEX IF NOT EXISTS  serverMessageIdIndex ON " + getTableName() + " ( " + COLUMN_NEWS_ID.getColumnName() + " )",
				"CREATE INDEX IF NOT EXISTS  serverMessageIdIndex ON " + getTableName() + " ( " + COLUMN_RELATED_FUID.getColumnName() + " )"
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
