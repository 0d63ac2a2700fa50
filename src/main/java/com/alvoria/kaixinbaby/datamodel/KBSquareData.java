/*
 * Loads the square's activity timeline as a paged KBListData list over GET, using the task's args.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;

public class KBSquareData extends KBListData {
	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
        request.requestParams.putAll(task.args);
        request.httpMethod = HttpMethod.Get;
        if (task.dataId == DataIdType.Square_ActionList.getValue()) {
        	request.url = "news/timeline.json";
        	// Set after the args are copied, so a "type" in the args is replaced with "feed".
        	request.requestParams.put("type", "feed");
        }
		return request;
	}
	
}
