package com.alvoria.kaixinbaby.util.request;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.KXJson;

/**
 * <p>
 * 一次性的网络请求：由KBCommonRequestData发送，PrepareRequestHandler填写url和参数，
 * 结果交给AfterRequestHandler（可为null）。
 *
 */
public class SimpleRequestHelper {

	private PrepareRequestHandler mPrepareHandler;
	private AfterRequestHandler mAfterHandler;

	public SimpleRequestHelper(PrepareRequestHandler prepareHandler) {
		this(prepareHandler, null);
	}

	public SimpleRequestHelper(PrepareRequestHandler prepareHandler, AfterRequestHandler afterHandler) {
		mPrepareHandler = prepareHandler;
		mAfterHandler = afterHandler;
	}

	/**
	 * Queues the request. KBCommonRequestData finds this helper among the task's senders. Type 1:
	 * a type 0 task would cancel any other helper's request still queued, since all of them look
	 * the same to the request manager (same category, id and empty args).
	 */
	public void query() {
		KXDataTask task = KXDataTask.createTask("KBCommonRequestData", 1, DataIdType.Common_Request.getValue());
		task.senders.add(this);
		KXRequestManager.getInstance().addTask(task);
	}

	/**
	 * request.task is already set; the prepare handler fills in the rest.
	 */
	public void getDataRequestForTask(KXDataRequest request) {
		mPrepareHandler.prepareRequest(request);
	}

	/**
	 * json is the reply's "result", or null when the request failed.
	 */
	public void afterProcessJson(KXJson json) {
		if (mAfterHandler != null) {
			mAfterHandler.afterRequest(json != null, json);
		}
	}
}
