/*
 * Sends forum actions on a topic or a reply as POST requests, with one static method per endpoint.
 * Each method builds a SimpleRequestHelper whose prepare handler adds topic_id, sect_id and type,
 * and the caller's AfterRequestHandler receives the outcome. The class keeps no state of its own.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;

public class KBForumTopicOperateData extends KBListData {
	
	/**
	 * The three strings are sent unchanged under topic_id, sect_id and type.
	 */
	public static void fav(final String topicId,final String sectId,final String type, AfterRequestHandler afterRequest) { 
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url= "bbs/dofav.json";
				request.httpMethod = HttpMethod.Post;
				request.requestParams.put("topic_id", topicId);
				request.requestParams.put("sect_id", sectId);
				request.requestParams.put("type", type);
			}
		}, afterRequest);
		action.query();
	}
	
	public static void operate(final String topicId,final String sectId,final String type, AfterRequestHandler afterRequest) { 
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url= "bbs/operatetopic.json";
				request.httpMethod = HttpMethod.Post;
				request.requestParams.put("topic_id", topicId);
				request.requestParams.put("sect_id", sectId);
				request.requestParams.put("type", type);
			}
		}, afterRequest);
		action.query();
	}
	
	/**
	 * Unlike the other two, type arrives as an int and is sent as its decimal string, so 2 becomes
	 * "2"; reply_id names the reply acted on.
	 */
	public static void operateReply(final String topicId,final String sectId,final String replyId,final int type, AfterRequestHandler afterRequest) { 
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url= "bbs/operatereply.json";
				request.httpMethod = HttpMethod.Post;
				request.requestParams.put("topic_id", topicId);
				request.requestParams.put("sect_id", sectId);
				request.requestParams.put("type", String.valueOf(type));
				request.requestParams.put("reply_id", replyId);
			}
		}, afterRequest);
		action.query();
	}
	
}
