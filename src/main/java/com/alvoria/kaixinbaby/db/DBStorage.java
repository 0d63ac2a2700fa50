/*
 * Holds the current user's uid in static fields. For each logged-in user it also keeps one
 * SqliteDB shared by a MessageStorage and a MessageUserStorage. Call setUid first: the storage
 * getters return null until a uid other than -1 is set, and again after setUid(-1).
 */
package com.alvoria.kaixinbaby.db;

import com.alvoria.kaixinbaby.activity.KBApplication;
import com.alvoria.sdk.db.SqliteDB;

public class DBStorage {
	
	public final static String MEM_ROOT_PATH = "/data/data/" + KBApplication.INSTANCE.getPackageName() + "/";
	public final static String DB_PATH = MEM_ROOT_PATH + "databases/";
	
	static int uid;
	
	private static SqliteDB dbUser;
	
	private static MessageStorage messageStorage;
	private static MessageUserStorage messageUserStorage;
	
	/**
	 * Clears any previous database before switching. A uid of -1 drops both storages. Any other
	 * uid registers both tables in a new SqliteDB and throws if checkDatabase rejects that user's
	 * file.
	 */
	public static void setUid(int uid) {
		close();
		DBStorage.uid = uid;
		if (uid == -1) {
			messageStorage = null;
			messageUserStorage = null;
		} else {
			dbUser = new SqliteDB();
			messageStorage = new MessageStorage(dbUser);
			messageUserStorage = new MessageUserStorage(dbUser);
			
			dbUser.add(messageStorage, 0);
			dbUser.add(messageUserStorage, 1);
			String userDbPath = getUserDbPath(uid);
			if (!dbUser.checkDatabase(userDbPath)) {
				throw new RuntimeException("current user is not logined.");
			}
		}
	}
	
	private static String getUserDbPath(int uid) {
		// For example, uid 42 gives "kxbb_42.db" in the app's databases folder.
		String userDbName = String.format("kxbb_%s.db", uid);
		return KBApplication.INSTANCE.getDatabasePath(userDbName).getPath();
	}

	
	public static MessageStorage getMessageStorage() {
		return messageStorage;
	}
	
	public static MessageUserStorage getMessageUserStorage() {
		return messageUserStorage;
	}
	
	public static int getUid() {
		return uid;
	}
	
	public static void close() {
		if (dbUser != null)
			dbUser.clear();
	}
}
