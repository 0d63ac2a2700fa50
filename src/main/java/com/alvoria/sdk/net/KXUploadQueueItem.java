package com.alvoria.sdk.net;

/**
 * One upload in KXUploadQueueItemsManager: its id (also the task's "uploaditemid" arg), what the
 * queue shows of it, and its task.
 */
public class KXUploadQueueItem {

	/**
	 * Told of the progress and the end of each upload, on the main thread.
	 */
	public interface UploadQueueItemListener {
		public void onProgress(KXUploadQueueItem item, long current, long total);

		public void onFailed(KXUploadQueueItem item);

		public void onSucceed(KXUploadQueueItem item);
	}

	public String mItemId;

	public KXUploadQueueItemDetailInfo mDetailInfo;

	KXDataTask mTask;

	@Override
	public String toString() {
		return String.format("KXUploadQueueItem(%s, %s, dataId %d, icon %s, failed %b)", mItemId,
				mTask.dataCategory, mTask.dataId, mDetailInfo.mIcon, mDetailInfo.mIsFailed);
	}
}
