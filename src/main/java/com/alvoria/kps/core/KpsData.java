/*
 * Process-wide singleton holding the registered-app map, the map of apps waiting for bind
 * confirmation, and a cached device token with its host list. It persists apps and credentials
 * through the package's content provider. init must run before any other method, because it sets
 * the Context and the provider URIs they use. init also reloads the registered apps from the
 * applications table. The maps are returned live, so callers elsewhere mutate them directly.
 */
package com.alvoria.kps.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.alvoria.kps.db.BaseDBAdapter;
import com.alvoria.kps.item.AppItem;
import com.alvoria.kps.item.DeviceTokenHostListItem;
import com.alvoria.kps.util.CloseUtil;
import com.alvoria.kps.util.KXLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Properties;

public class KpsData {
	private Context mContext;
	/**
	 * volatile covers only the reference; the HashMap itself is not synchronized.
	 */
	private volatile HashMap<String, AppItem> mAppMap = new HashMap<String, AppItem>();
	/**
	 * Apps whose bind request has been sent but not yet confirmed, keyed by app key. Entries are
	 * in memory only and are lost when init clears them.
	 */
	private volatile HashMap<String, AppItem> mWaitingInMap = new HashMap<String, AppItem>();

	private DeviceTokenHostListItem mDeviceTokenHostList = null;

	private static class SingletonHolder {
		public static final KpsData INSTANCE = new KpsData();
	}

	private KpsData() {

	}

	public static KpsData getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Provider URIs are set before the query because the query URI depends on this package name.
	 */
	public void init(Context context) {
		mContext = context;
		mAppMap.clear();
		mWaitingInMap.clear();
		String packageName = mContext.getPackageName();
		KpsProvider.setUriMatcher(packageName);
		BaseDBAdapter.setDBUri(packageName);
		
		Cursor cursor = context.getContentResolver().query(
				BaseDBAdapter.applicationUri, null, null, null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				int appKeyCol = cursor.getColumnIndex("appKey");
				int packageNameCol = cursor.getColumnIndex("packageName");
				int iconCol = cursor.getColumnIndex("icon");
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					String appKey = cursor.getString(appKeyCol);
					String appPackageName = cursor.getString(packageNameCol);
					byte[] icon = cursor.getBlob(iconCol);
					// Rows are keyed by app key, so a later row with a duplicate key replaces an
					// earlier one.
					mAppMap.put(appKey, new AppItem(appKey, appPackageName, icon));
				}
			}
		} catch (Exception e) {
			KXLog.e("TAG", "onCreate", e);
		} finally {
			CloseUtil.close(cursor);
		}
	}
	
	public void addApp() {
	}
	
	/**
	 * The first successful read is cached for the life of the process. An empty table or any
	 * exception returns null and leaves the cache empty, so the read is retried on the next call.
	 */
	public DeviceTokenHostListItem getDeviceTokenAndHostList() {
		if (mDeviceTokenHostList != null) {
			return mDeviceTokenHostList;
		}
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(BaseDBAdapter.deviceTokenHostUri, null, null, null, null);
			if (cursor.getCount() <= 0) {
				return null;
			}
			cursor.moveToFirst();
			
		    // hostList is a single string; the writer stores the server's host list comma-joined,
		    // e.g. "h1,h2".
		    mDeviceTokenHostList = new DeviceTokenHostListItem(cursor.getString(cursor.getColumnIndex("deviceToken")), cursor.getString(cursor.getColumnIndex("hostList")));
		    return mDeviceTokenHostList;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CloseUtil.close(cursor);
		}
		
		return null;
	}
	
	public void setDeviceTokenAndHostList(String deviceToken, String hostList) {
		ContentValues values = new ContentValues();
		values.put("deviceToken", deviceToken);
		values.put("hostList", hostList);
		mContext.getContentResolver().insert(BaseDBAdapter.deviceTokenHostUri, values);
		// Updates the cache only after the insert call, so later reads skip the provider.
		mDeviceTokenHostList = new DeviceTokenHostListItem(deviceToken, hostList);
	}
		
	/**
	 * Copies each field of Build into a Properties object via reflection. A field that cannot be
	 * read is logged and skipped. The result is Hashtable.toString form, e.g. "{MODEL=X,
	 * BRAND=Y}", in no fixed order.
	 */
	public String getDeviceInfo() {
		Field[] fields = Build.class.getDeclaredFields();
		Properties deviceProperties = new Properties();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceProperties.put(field.getName(), String.valueOf(field.get(null)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deviceProperties.toString();
	}
	
	public HashMap<String, AppItem> getAppMap() {
		return mAppMap;
	}
	
	/**
	 * The in-memory map is updated before the insert; if the insert fails, the app stays
	 * registered in memory but is not persisted.
	 */
	public void addApp(String appKey, AppItem item) {
		mAppMap.put(appKey, item);
		try {
			ContentValues values = new ContentValues();
			values.put("appKey", appKey);
			values.put("packageName", item.getPackageName());
			values.put("icon", item.getIcon());
			mContext.getContentResolver().insert(BaseDBAdapter.applicationUri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addWaitingInApp(String appKey, AppItem item) {
		mWaitingInMap.put(appKey, item);
	}

	public HashMap<String, AppItem> getWaitingInApp() {
		return mWaitingInMap;
	}
	
	public AppItem removeWaitingInApp(String appKey) {
		return mWaitingInMap.remove(appKey);
	}
}
