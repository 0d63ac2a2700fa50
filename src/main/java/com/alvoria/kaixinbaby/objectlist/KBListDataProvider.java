package com.alvoria.kaixinbaby.objectlist;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.datamodel.KBListData;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.net.KXRequestObserver;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads one list (a data category and a data id) through KXRequestManager and hands the whole
 * list to its handler after every change. The rows live in the data object's cache for the data
 * id, {list, has_more}, which KBListData replaces on a type 0 reply and appends to on a type 1
 * reply.
 */
public class KBListDataProvider implements KXRequestObserver {

	private static final int PAGE_SIZE = 20;

	public enum RequestType {
		cache, latest, more
	}

	public enum ListDataType {
		cache, latest, more
	}

	public interface RequestDataHandler {
		/**
		 * Called before each task is sent, to add its arguments.
		 */
		void prepareDataTask(RequestType requestType, KXDataTask dataTask);

		/**
		 * Called with the whole list; usingHolder is the value the request was made with.
		 */
		void onRequestSucc(ListDataType dataType, KBListDataWrapper listData, Boolean usingHolder);
	}

	private String mDataCategory;
	private long mDataId;
	private RequestDataHandler mRequestDataHandler;
	private KBListDataWrapper mListData = new KBListDataWrapper();
	/**
	 * The tasks this provider sent and still waits for, with their usingHolder value. Other
	 * tasks of the same category are not this provider's business.
	 */
	private HashMap<KXDataTask, Boolean> mPendingTasks = new HashMap<KXDataTask, Boolean>();

	public KBListDataProvider(String dataCategory, DataIdType dataIdType) {
		mDataCategory = dataCategory;
		mDataId = dataIdType.getValue();
		KXRequestManager.getInstance().registerRequestObserver(this, mDataCategory);
	}

	public void setRequestDataHandler(RequestDataHandler handler) {
		mRequestDataHandler = handler;
	}

	public void clearObserver() {
		KXRequestManager.getInstance().unregisterRequestObserver(this, mDataCategory);
	}

	/**
	 * Hands over what the cache holds (an empty list too: callers such as
	 * KBFriendListViewManager count one cache answer per provider), then asks for the latest data.
	 */
	public void requestCacheDataOrLatestData(boolean usingHolder) {
		notifyHandler(ListDataType.cache, usingHolder);
		requestLatestData(usingHolder);
	}

	public void requestLatestData(boolean usingHolder) {
		sendTask(RequestType.latest, KXDataTask.createTask(mDataCategory, 0, mDataId), usingHolder);
	}

	/**
	 * Asks for the page after the rows held now.
	 */
	public void requestMoreData(boolean usingHolder) {
		KXDataTask task = KXDataTask.createTask(mDataCategory, 1, mDataId);
		task.args.put("start", String.valueOf(getListData().dataList.size()));
		task.args.put("num", String.valueOf(PAGE_SIZE));
		sendTask(RequestType.more, task, usingHolder);
	}

	private void sendTask(RequestType requestType, KXDataTask task, boolean usingHolder) {
		if (mRequestDataHandler != null) {
			mRequestDataHandler.prepareDataTask(requestType, task);
		}
		// Put first: a task whose data is still fresh is answered from inside addTask.
		mPendingTasks.put(task, usingHolder);
		KXRequestManager.getInstance().addTask(task);
	}

	/**
	 * Keeps changes made to the rows in place by saving the cache.
	 */
	public void submitDataListChange() {
		getDataObject().saveCacheForDataId(mDataId);
	}

	/**
	 * The list as it stands; dataList is the cache's live list.
	 */
	public KBListDataWrapper getListData() {
		KXJson cache = getDataObject().getData(mDataId);
		mListData.dataList = (ArrayList<?>) cache.getJsonForKey("list").json;
		Object hasMore = ((HashMap<?, ?>) cache.json).get("has_more");
		if (hasMore instanceof Boolean) {
			mListData.hasMore = (Boolean) hasMore;
		} else {
			mListData.hasMore = hasMore instanceof Number && ((Number) hasMore).intValue() != 0;
		}
		return mListData;
	}

	/**
	 * Replaces the list with rows got elsewhere; later pages are appended to them.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void initByDataList(ArrayList dataList, boolean hasMore) {
		HashMap<String, Object> cache = (HashMap<String, Object>) getDataObject().getData(mDataId).json;
		cache.put("list", new ArrayList<Object>(dataList));
		cache.put("has_more", hasMore);
		notifyHandler(ListDataType.latest, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void addData(int index, ArrayList dataList, boolean hasMore) {
		HashMap<String, Object> cache = (HashMap<String, Object>) getDataObject().getData(mDataId).json;
		((ArrayList<Object>) cache.get("list")).addAll(index, dataList);
		cache.put("has_more", hasMore);
		notifyHandler(ListDataType.latest, true);
	}

	/**
	 * Takes one row out without telling the handler.
	 */
	public void removeData(Object rawData) {
		ArrayList<?> list = getListData().dataList;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == rawData) {
				list.remove(i);
				break;
			}
		}
	}

	/**
	 * Empties the list without telling the handler.
	 */
	@SuppressWarnings("unchecked")
	public void clearData() {
		HashMap<String, Object> cache = (HashMap<String, Object>) getDataObject().getData(mDataId).json;
		((ArrayList<?>) cache.get("list")).clear();
		cache.put("has_more", false);
	}

	private KBListData getDataObject() {
		return (KBListData) KXDataManager.getInstance().getDataForCategory(mDataCategory);
	}

	private void notifyHandler(ListDataType dataType, Boolean usingHolder) {
		KBListDataWrapper listData = getListData();
		listData.dataType = dataType;
		if (mRequestDataHandler != null) {
			mRequestDataHandler.onRequestSucc(dataType, listData, usingHolder);
		}
	}

	@Override
	public void requestSuccessForTask(KXDataTask task) {
		Boolean usingHolder = mPendingTasks.remove(task);
		if (usingHolder != null) {
			notifyHandler(task.dataRequestType == 0 ? ListDataType.latest : ListDataType.more, usingHolder);
		}
	}

	/**
	 * A failed request hands over the list unchanged, so the views stop showing that they load.
	 */
	@Override
	public void requestFailedForTask(KXDataTask task, Throwable error) {
		Boolean usingHolder = mPendingTasks.remove(task);
		if (usingHolder != null) {
			notifyHandler(task.dataRequestType == 0 ? ListDataType.latest : ListDataType.more, usingHolder);
		}
	}

	@Override
	public void taskAddedToRequestManager(KXDataTask task) {
	}

	@Override
	public void requestDataModifyForTask(KXDataTask task) {
	}
}
