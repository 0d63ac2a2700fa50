/*
 * Loads more comments for user content as a paged KBListData list over GET, using the task's args.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;

public class KBUgcCommentListData extends KBListData {
	
	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
        request.requestParams.putAll(task.args);
        request.httpMethod = HttpMethod.Get;
        // Other data ids keep the URL set by the base request.
        if (task.dataId == DataIdType.Ugc_Comment_List.getValue()) {
        	request.url = "comment/more.json";
        }
		return request;
	}
	
}
