package com.alvoria.sdk.net;

import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;
import com.loopj.android.http.AsyncHttpRequest;

import org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The data of one category (the simple name of the subclass). Each data id has one live
 * KXJson, loaded from its cache file on first use or made new, that the subclass changes in place
 * in processJson. Cache files are getBaseDir()/getUserId()/category/dataId.
 *
 * A reply counts as processed when its result.ret is 0 and processJson accepts result; this runs
 * on a background thread. After that the data id counts as gained and, for auto-cache data, is
 * saved.
 */
public abstract class KXBaseData {

	/**
	 * What is known of one data id in this process.
	 */
	public static class KXDataStatus {
		public KXDataOnlineStatus onlineStatus = KXDataOnlineStatus.NotGained;

		/** When the data was last gained, in milliseconds. */
		long gainedTime;

		/** has_more of the last processed reply; null when it had none. */
		Boolean hasMore;
	}

	private final HashMap<Long, KXJson> mObjects = new HashMap<Long, KXJson>();

	private final HashMap<Long, KXDataStatus> mStatus = new HashMap<Long, KXDataStatus>();

	private String mCategory;

	/** The type of the data id's object, a HashMap or an ArrayList. */
	public abstract Class<?> getDataObjectClassForDataId(long dataId);

	/** The user whose cache files are used. */
	public abstract String getUserId();

	/** The folder that holds the cache files of all users. */
	public abstract String getBaseDir();

	/** True for tasks that go through KXUploadQueueItemsManager. */
	public abstract boolean isUploadQueueTask(KXDataTask task);

	/** True to save a data id's cache after each processed reply. */
	public boolean isAutoCache() {
		return false;
	}

	/**
	 * Seconds during which gained data is not requested again; 0 requests every time.
	 */
	public int cacheIntervalForTask(KXDataTask task) {
		return 0;
	}

	/**
	 * The category, interned so it can be compared by reference.
	 */
	public String getDataCategory() {
		if (mCategory == null)
			mCategory = getClass().getSimpleName().intern();
		return mCategory;
	}

	/**
	 * A GET request for task; subclasses set the url and the parameters.
	 */
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = new KXDataRequest();
		request.task = task;
		request.httpMethod = HttpMethod.Get;
		return request;
	}

	public boolean needRequestDataForTask(KXDataTask task) {
		int interval = cacheIntervalForTask(task);
		if (interval <= 0)
			return true;
		KXDataStatus status = getDataStatusForDataId(task.dataId);
		return status.onlineStatus != KXDataOnlineStatus.Gained
				|| System.currentTimeMillis() - status.gainedTime >= interval * 1000L;
	}

	/**
	 * Handles the whole reply body of request (runs on a background thread). Returns true when the
	 * reply was processed.
	 */
	public boolean processHttpRequest(KXJson rawData, AsyncHttpRequest request) {
		KXDataRequest dataRequest = (KXDataRequest) request.userInfo.get("dataRequest");
		KXDataTask task = dataRequest.task;
		if (rawData == null || rawData.json == null)
			return false;

		boolean processed = processRawDataJson(rawData, task);
		if (processed) {
			KXJson result = rawData.getJsonForKey("result");
			synchronized (this) {
				KXDataStatus status = getDataStatusForDataId(task.dataId);
				status.onlineStatus = KXDataOnlineStatus.Gained;
				status.gainedTime = System.currentTimeMillis();
				status.hasMore = result.haveIntValueForKey("has_more") ? result.getIntForKey("has_more") != 0 : null;
			}
			if (isAutoCache())
				saveCacheForDataId(task.dataId);
		}
		return processed;
	}

	/**
	 * Takes the reply's "result"; it is processed when its ret is 0.
	 */
	public boolean processRawDataJson(KXJson rawData, KXDataTask task) {
		KXJson result = rawData.getJsonForKey("result");
		if (!(result.json instanceof Map<?, ?>))
			return false;
		if (result.getIntForKey("ret") != 0)
			return false;
		return processJson(result, task);
	}

	/**
	 * Merges the reply's result into the data id's object; subclasses call this first.
	 */
	public boolean processJson(KXJson json, KXDataTask task) {
		return true;
	}

	/** Runs on the main thread after the observers were told of the success. */
	public void onSucc(KXJson json, KXDataTask task) {
	}

	/** Runs on the main thread before the observers are told of the failure. */
	public void onError(KXDataTask task, Throwable error, String content) {
	}

	/**
	 * What the upload queue shows of an upload task.
	 */
	public KXUploadQueueItemDetailInfo getUploadQueueItemDetailInfoForTask(KXDataTask task) {
		KXUploadQueueItemDetailInfo info = new KXUploadQueueItemDetailInfo();
		info.mItemId = task.args.get("uploaditemid");
		info.mUploadTime = System.currentTimeMillis();
		info.mDataRequestType = task.dataRequestType;
		return info;
	}

	/**
	 * The live object of the data id, the same one on every call: read from the cache file on
	 * first use, or a new empty one.
	 */
	public synchronized KXJson getKXJsonObjectForDataId(long dataId) {
		KXJson object = mObjects.get(dataId);
		if (object == null) {
			Object json = loadCache(dataId);
			if (json == null || !getDataObjectClassForDataId(dataId).isInstance(json))
				json = newDataObject(dataId);
			object = KXJson.createJson(json);
			mObjects.put(dataId, object);
		}
		return object;
	}

	public KXJson getKXJsonObject() {
		return getKXJsonObjectForDataId(0);
	}

	public synchronized KXDataStatus getDataStatusForDataId(long dataId) {
		KXDataStatus status = mStatus.get(dataId);
		if (status == null) {
			status = new KXDataStatus();
			mStatus.put(dataId, status);
		}
		return status;
	}

	/**
	 * Whether the list of data id 0 has more pages: its own "has_more", else that of the last
	 * reply.
	 */
	public boolean canGetMore() {
		KXJson object = getKXJsonObject();
		if (object.haveStringValueForKey("has_more"))
			return object.getIntForKey("has_more") != 0;
		Boolean hasMore = getDataStatusForDataId(0).hasMore;
		return hasMore != null && hasMore;
	}

	/**
	 * Writes the data id's object to its cache file.
	 */
	public synchronized void saveCacheForDataId(long dataId) {
		KXJson object = mObjects.get(dataId);
		if (object == null)
			return;
		File file = getCacheFile(dataId);
		OutputStream out = null;
		try {
			File dir = file.getParentFile();
			if (dir != null && !dir.exists())
				dir.mkdirs();
			out = new FileOutputStream(file);
			out.write(JSONValue.toJSONString(object.json).getBytes("UTF-8"));
		} catch (Exception e) {
			LogUtil.e(this, "cannot save " + file, e);
		} finally {
			close(out);
		}
	}

	/**
	 * Deletes the data id's cache file and empties its object (the same KXJson gets a new one).
	 */
	public synchronized void clearCacheForDataId(long dataId) {
		getCacheFile(dataId).delete();
		KXJson object = mObjects.get(dataId);
		if (object != null)
			object.json = newDataObject(dataId);
		mStatus.remove(dataId);
	}

	/**
	 * Deletes all cache files of the category (for the current user) and empties every object.
	 */
	public synchronized void clearAllCache() {
		deleteTree(getCategoryDir());
		for (Map.Entry<Long, KXJson> entry : mObjects.entrySet())
			entry.getValue().json = newDataObject(entry.getKey());
		mStatus.clear();
	}

	private Object newDataObject(long dataId) {
		try {
			return getDataObjectClassForDataId(dataId).newInstance();
		} catch (Exception e) {
			return new HashMap<String, Object>();
		}
	}

	private File getCategoryDir() {
		return new File(getBaseDir() + "/" + getUserId() + "/" + getDataCategory());
	}

	private File getCacheFile(long dataId) {
		return new File(getCategoryDir(), String.valueOf(dataId));
	}

	private Object loadCache(long dataId) {
		File file = getCacheFile(dataId);
		if (!file.isFile())
			return null;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
			return JSONValue.parse(bytes.toString("UTF-8"));
		} catch (Exception e) {
			LogUtil.e(this, "cannot read " + file, e);
			return null;
		} finally {
			close(in);
		}
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteTree(child);
		}
		file.delete();
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
