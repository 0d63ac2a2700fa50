/*
 * Loads forum topic and reply lists, and offers one-shot requests for a section's info, a topic's
 * info and posting a reply. The static helpers each wrap their endpoint in a SimpleRequestHelper
 * whose prepare handler fills in the url, method and parameters, then hand the outcome to the
 * caller's AfterRequestHandler. getDataRequestForTask handles the list ids and copies the task's
 * arguments into the GET parameters.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.Utils;

import java.util.HashMap;

public class KBForumTopicData extends KBListData {
	
	/**
	 * Sends sect_id and order_type to bbs/section.json as GET parameters.
	 */
	public static void getSectionInfo(final String sectId,final String orderType, AfterRequestHandler afterRequest) { 
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url= "bbs/section.json";
				request.httpMethod = HttpMethod.Get;
				request.requestParams.put("order_type",orderType);
				request.requestParams.put("sect_id",sectId);
			}
		}, afterRequest);
		action.query();
	}
	
	public static void getTopicInfo(final String topicId,final String sectId, AfterRequestHandler afterRequest) { 
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url= "bbs/topic.json";
				request.httpMethod = HttpMethod.Get;
				request.requestParams.put("topic_id",topicId);
				request.requestParams.put("sect_id",sectId);
			}
		}, afterRequest);
		action.query();
	}
	
	/**
	 * Posts the fields in data to bbs/addreply and attaches filePath as ufile only when it is
	 * non-empty; the task's request type is set to 3, as in topic creation.
	 */
	public static void createReply(final HashMap<String, String> data, final String filePath, AfterRequestHandler afterRequest) {
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {

				request.url = "bbs/addreply";

				request.requestParams.putAll(data);
				if(!Utils.isNullOrEmpty(filePath)){
					request.imageParams.put("ufile", filePath);
				}
				request.httpMethod = HttpMethod.Post;
				request.task.dataRequestType = 3;
			}
		}, afterRequest);
		action.query();
	}
	
	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
        request.requestParams.putAll(task.args);
        request.httpMethod = HttpMethod.Get;
		// Only the topic-list and reply-list ids get a url here, and the reply-list url carries no
		// .json suffix.
		if (task.dataId == DataIdType.Forum_TopicList.getValue()) {
			request.url= "bbs/topiclist.json";
		}else if(task.dataId == DataIdType.Forum_ReplyList.getValue()){
			request.url = "bbs/replylist";
		}
		return request;
	}
	
}
