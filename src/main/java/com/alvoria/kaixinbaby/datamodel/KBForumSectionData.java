/*
 * Builds the GET request for a forum section's member list and passes the task's arguments as
 * parameters. Only the Forum_SectionMember id sets the url bbs/memberlist.json; other ids keep the
 * parent's url.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;

public class KBForumSectionData extends KBListData {

	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
        request.requestParams.putAll(task.args);
        request.httpMethod = HttpMethod.Get;
		if (task.dataId == DataIdType.Forum_SectionMember.getValue()) {
			request.url= "bbs/memberlist.json";
		}
		
		return request;
	}	
	
}
