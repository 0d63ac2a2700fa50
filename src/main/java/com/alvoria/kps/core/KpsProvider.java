/*
 * Exposes an application-item table and a device token/host table through a ContentProvider, using
 * a static UriMatcher to send each URI to AppItemDBAdapter or DeviceTokenHostDBAdatper.
 * setUriMatcher must run with the provider's authority before any request; until then the matcher
 * has no patterns, so every method throws IllegalArgumentException. Query, insert and delete
 * accept only the two collection URIs. The "/#" item URIs are recognised only by getType.
 */
package com.alvoria.kps.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.alvoria.kps.db.AppItemDBAdapter;
import com.alvoria.kps.db.DBHelper;
import com.alvoria.kps.db.DeviceTokenHostDBAdatper;

public class KpsProvider extends ContentProvider{
	
	/**
	 * Static, so the patterns registered by setUriMatcher are shared by every provider instance in
	 * the process; calling it again with another authority adds patterns alongside the earlier
	 * ones.
	 */
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static String author;
	
	/**
	 * Match codes returned by uriMatcher; 2 and 4 are the same paths followed by a numeric
	 * segment, such as application_item/5.
	 */
	public static final int APP_LIST = 1;
	public static final int APP_LIST_ID = 2;
	public static final int DEVICE_TOKEN_HOST = 3;
	public static final int DEVICE_TOKEN_HOST_ID = 4;
	
	public static void setUriMatcher(String authority)
	{
	    author = authority;
	    uriMatcher.addURI(authority, "application_item", APP_LIST);
	    uriMatcher.addURI(authority, "application_item/#", APP_LIST_ID);
	    uriMatcher.addURI(authority, "device_token_host", DEVICE_TOKEN_HOST);
	    uriMatcher.addURI(authority, "device_token_host/#", DEVICE_TOKEN_HOST_ID);
	}
	
	@Override
	public boolean onCreate() {
		DBHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		// Projection, selection, arguments and sort order are not passed on; each branch returns
		// its adapter's getter result, or null if that call throws.
		if (uriMatcher.match(uri) == APP_LIST) {
			AppItemDBAdapter applicationItemDBAdapter = new AppItemDBAdapter(
					getContext());
			try {
				cursor = applicationItemDBAdapter.getAllApplicationItem();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (uriMatcher.match(uri) == DEVICE_TOKEN_HOST) {
			DeviceTokenHostDBAdatper deviceTokenHostDBAdatper = new DeviceTokenHostDBAdatper(
					getContext());
			try {
				cursor = deviceTokenHostDBAdatper.getDeviceHost();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return cursor;
	}
	

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (uriMatcher.match(uri)) {
		case APP_LIST:
			type = "vnd.android.cursor.dir/application_item";
			break;
		case APP_LIST_ID:
			type = "vnd.android.cursor.item/application_item";
			break;
		case DEVICE_TOKEN_HOST:
			type = "vnd.android.cursor.dir/device_token_host";
			break;
		case DEVICE_TOKEN_HOST_ID:
			type = "vnd.android.cursor.item/device_token_host";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		long _id = 0;
		if (uriMatcher.match(uri) == APP_LIST) {
			AppItemDBAdapter applicationItemDBAdapter = new AppItemDBAdapter(
					getContext());
			try {
				// Only the named keys are read; a null values map throws NullPointerException,
				// which is caught below and reported as failure.
				_id = applicationItemDBAdapter.insertApplicationItem(
						values.getAsString("appKey"),
						values.getAsString("packageName"),
						values.getAsByteArray("icon"));
			} catch (Exception e) {
				e.printStackTrace();
				_id = -1;
			} finally {
				if (applicationItemDBAdapter != null) {
					applicationItemDBAdapter.close();
				}
			}
		} else if (uriMatcher.match(uri) == DEVICE_TOKEN_HOST) {
			DeviceTokenHostDBAdatper deviceTokenHostDBAdatper = new DeviceTokenHostDBAdatper(
					getContext());
			try {
				_id = deviceTokenHostDBAdatper.insertDeviceHost(
						values.getAsString("deviceToken"),
						values.getAsString("hostList"));
			} catch (Exception e) {
				e.printStackTrace();
				_id = -1;
			} finally {
				if (deviceTokenHostDBAdatper != null) {
					deviceTokenHostDBAdatper.close();
				}
			}
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A negative id, including the -1 set on exception, returns null and sends no change
		// notification. An id of 7 on .../application_item returns .../application_item/7 and
		// notifies observers of the collection URI.
		if (_id >= 0) {
			resultUri = ContentUris.withAppendedId(uri, _id);
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return resultUri;
	}
	

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int i = 0;
		if (uriMatcher.match(uri) == APP_LIST) {
			AppItemDBAdapter applicationItemDBAdapter = new AppItemDBAdapter(
					getContext());
			try {
				// Selection and its arguments reach the application_item table, while the device
				// branch ignores them; an exception leaves the count at 0.
				i = applicationItemDBAdapter.delete(
						"application_item", selection,
						selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (applicationItemDBAdapter != null) {
					applicationItemDBAdapter.close();
				}
			}
		} else if (uriMatcher.match(uri) == DEVICE_TOKEN_HOST) {
			DeviceTokenHostDBAdatper deviceTokenHostDBAdatper = new DeviceTokenHostDBAdatper(
					getContext());
			try {
				i = deviceTokenHostDBAdatper.deleteDeviceHost();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (deviceTokenHostDBAdatper != null) {
					deviceTokenHostDBAdatper.close();
				}
			}
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return i;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
