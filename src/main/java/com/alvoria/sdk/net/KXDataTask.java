package com.alvoria.sdk.net;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One request for the data of a category: which data id, how the reply is merged
 * (dataRequestType 0 replaces, 1 appends), the arguments sent and local extras (userInfo).
 */
public class KXDataTask {

	/**
	 * Receives the upload progress of the task's request, on the main thread.
	 */
	public interface UploadProgressHandler {
		public void updateProgress(long count, long total);
	}

	/** Interned, so it can be compared with the category of the data object by reference. */
	public String dataCategory;

	public int dataRequestType;

	public long dataId;

	/** Sent as request parameters by the data objects. */
	public HashMap<String, String> args = new HashMap<String, String>();

	/** Local extras (for example "ufile", the file to upload). */
	public HashMap<String, Object> userInfo = new HashMap<String, Object>();

	/** Objects that sent the task; the request is cancelled once no sender is left. */
	public ArrayList<Object> senders = new ArrayList<Object>();

	public boolean ignoreAuth;

	public UploadProgressHandler uploadProgressHandler;

	public static KXDataTask createTask(String dataCategory, int dataRequestType, long dataId) {
		KXDataTask task = new KXDataTask();
		task.dataCategory = dataCategory != null ? dataCategory.intern() : null;
		task.dataRequestType = dataRequestType;
		task.dataId = dataId;
		return task;
	}
}
