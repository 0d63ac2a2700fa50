package com.alvoria.sdk.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Sends upload tasks through KXRequestManager and keeps each one as a KXUploadQueueItem until it
 * succeeds or is cleared; a failed item waits for a retry. Tasks added before start wait for it.
 * The item id goes into the task's "uploaditemid" arg, and itemListener hears of the progress,
 * failure and success of every item.
 */
public class KXUploadQueueItemsManager implements KXRequestObserver {

	private static KXUploadQueueItemsManager sInstance;

	public KXUploadQueueItem.UploadQueueItemListener itemListener;

	/** Items not finished yet, in the order they were added. */
	private final LinkedHashMap<String, KXUploadQueueItem> mItems = new LinkedHashMap<String, KXUploadQueueItem>();

	/** Items added before start. */
	private final ArrayList<KXUploadQueueItem> mWaiting = new ArrayList<KXUploadQueueItem>();

	private boolean mStarted;

	private int mLastId;

	private KXUploadQueueItemsManager() {
	}

	public static synchronized KXUploadQueueItemsManager getInstance() {
		if (sInstance == null)
			sInstance = new KXUploadQueueItemsManager();
		return sInstance;
	}

	/**
	 * Starts sending; the tasks added so far go out now.
	 */
	public void start() {
		mStarted = true;
		ArrayList<KXUploadQueueItem> waiting = new ArrayList<KXUploadQueueItem>(mWaiting);
		mWaiting.clear();
		for (KXUploadQueueItem item : waiting)
			send(item);
	}

	public void addTask(KXDataTask task) {
		final KXUploadQueueItem item = new KXUploadQueueItem();
		item.mItemId = String.format("%d_%d", System.currentTimeMillis(), ++mLastId);
		item.mTask = task;
		task.args.put("uploaditemid", item.mItemId);

		KXBaseData data = KXDataManager.getInstance().getDataForCategory(task.dataCategory);
		item.mDetailInfo = data.getUploadQueueItemDetailInfoForTask(task);
		task.uploadProgressHandler = new KXDataTask.UploadProgressHandler() {
			@Override
			public void updateProgress(long count, long total) {
				if (itemListener != null)
					itemListener.onProgress(item, count, total);
			}
		};
		mItems.put(item.mItemId, item);

		if (mStarted)
			send(item);
		else
			mWaiting.add(item);
	}

	public void retryFailedUploadItemWithItemId(String itemId) {
		KXUploadQueueItem item = mItems.get(itemId);
		if (item != null && item.mDetailInfo.mIsFailed)
			send(item);
	}

	/**
	 * Drops the item and cancels its request. The listener then shows the next failed item, or,
	 * when no item is left, hears onSucceed so that it can hide the queue (it has no other way to
	 * learn that the queue is empty).
	 */
	public void clearUploadQueueItemWithItemId(String itemId) {
		KXUploadQueueItem item = mItems.remove(itemId);
		if (item == null)
			return;
		mWaiting.remove(item);
		KXRequestManager.getInstance().cancelAllTasksBySender(item);

		if (itemListener == null)
			return;
		for (KXUploadQueueItem other : mItems.values()) {
			if (other.mDetailInfo.mIsFailed) {
				itemListener.onFailed(other);
				return;
			}
		}
		if (mItems.isEmpty())
			itemListener.onSucceed(item);
	}

	private void send(KXUploadQueueItem item) {
		item.mDetailInfo.mIsFailed = false;
		// The item is the task's sender, so clearing it cancels just its request.
		if (!item.mTask.senders.contains(item))
			item.mTask.senders.add(item);
		KXRequestManager.getInstance().registerRequestObserver(this, item.mTask.dataCategory);
		KXRequestManager.getInstance().addTask(item.mTask);
	}

	private KXUploadQueueItem getItemForTask(KXDataTask task) {
		String itemId = task.args.get("uploaditemid");
		if (itemId == null)
			return null;
		KXUploadQueueItem item = mItems.get(itemId);
		return item != null && item.mTask == task ? item : null;
	}

	@Override
	public void requestSuccessForTask(KXDataTask task) {
		KXUploadQueueItem item = getItemForTask(task);
		if (item == null)
			return;
		mItems.remove(item.mItemId);
		if (itemListener != null)
			itemListener.onSucceed(item);
	}

	@Override
	public void requestFailedForTask(KXDataTask task, Throwable error) {
		KXUploadQueueItem item = getItemForTask(task);
		if (item == null)
			return;
		item.mDetailInfo.mIsFailed = true;
		if (itemListener != null)
			itemListener.onFailed(item);
	}

	@Override
	public void taskAddedToRequestManager(KXDataTask task) {
	}

	@Override
	public void requestDataModifyForTask(KXDataTask task) {
	}
}
