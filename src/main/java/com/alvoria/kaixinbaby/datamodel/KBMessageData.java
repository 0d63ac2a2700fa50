/*
 * Loads message lists. Three data ids use the same endpoint and differ only by the "cate"
 * parameter: 0 for requests, 1 for notices, 2 for comments.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;

public class KBMessageData extends KBListData {
	
	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
        request.requestParams.putAll(task.args);
        request.httpMethod = HttpMethod.Get;
        if (task.dataId == DataIdType.Message_Request.getValue()) {
        	request.url = "news/list.json";
        	// Set after the task args are copied, so a "cate" passed in the args is replaced.
        	request.requestParams.put("cate", "0");
        } else if (task.dataId == DataIdType.Message_Notice.getValue()) {
        	request.url = "news/list.json";
        	request.requestParams.put("cate", "1");
        } else if (task.dataId == DataIdType.Message_Comment.getValue()) {
        	request.url = "news/list.json";
        	request.requestParams.put("cate", "2");
        }
		return request;
	}
	
	/**
	 * Returns 0 for every task, in place of whatever the base class would return.
	 */
	@Override
	public int cacheIntervalForTask(KXDataTask task) {
		return 0;
	}
	
}
