/*
 * Groups one-shot friend and family actions. Each is a static method that builds a
 * SimpleRequestHelper, fills the request in its prepare handler and starts it with query(),
 * leaving the result to the caller's AfterRequestHandler. The methods differ only in endpoint,
 * HTTP method and parameters: GET calls carry fuid, and removing a family member adds bao_id,
 * while the invite and family calls use POST.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;

public class KBFriendActData{

	/**
	 * Sends fuid to friend/request.json with GET; no other parameters are added here.
	 */
	public static void requestFriend(final String fuid, AfterRequestHandler afterRequest) { 
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url = "friend/request.json";
				request.requestParams.put("fuid", fuid);
				request.httpMethod = HttpMethod.Get;
			}
		}, afterRequest);
		action.query();
	}
	
	public static void deleteFriend(final String fuid, AfterRequestHandler afterRequest) { 
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url = "friend/deletefriend.json";
				request.requestParams.put("fuid", fuid);
				request.httpMethod = HttpMethod.Get;
			}
		}, afterRequest);
		action.query();
	}
	
	/**
	 * Both the friend's fuid and the bao_id are sent, and this removal is still a GET, like the
	 * other friend removals.
	 */
	public static void deleteFamily(final String fuid,final String baoId, AfterRequestHandler afterRequest) {
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url = "friend/removefamily.json";
				request.requestParams.put("fuid", fuid);
				request.requestParams.put("bao_id", baoId);
				request.httpMethod = HttpMethod.Get;
			}
		}, afterRequest);
		action.query();
	}
	
	/**
	 * Dismisses a recommended friend by fuid through friend/ignorerecommend.json.
	 */
	public static void ignoreRecommend(final String fuid, AfterRequestHandler afterRequest) {
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url = "friend/ignorerecommend.json";
				request.requestParams.put("fuid", fuid);
				request.httpMethod = HttpMethod.Get;
			}
		}, afterRequest);
		action.query();
	}
	
	/**
	 * The fuid argument is sent under out_uids rather than fuid, next to site.
	 */
	public static void platInvite(final String site,final String fuid, AfterRequestHandler afterRequest) {
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url = "plat/invite.json";
				request.requestParams.put("out_uids", fuid);
				request.requestParams.put("site", site);
				request.httpMethod = HttpMethod.Post;
			}
		}, afterRequest);
		action.query();
	}
	
	/**
	 * Becoming family and cancelling a family request post only fuid, unlike the GET calls above.
	 */
	public static void becomeFamily(final String fuid, AfterRequestHandler afterRequest) { 
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url = "friend/becomefamily.json";
				request.requestParams.put("fuid", fuid);
				request.httpMethod = HttpMethod.Post;
			}
		}, afterRequest);
		action.query();
	}
	
	public static void cancelFamilyRequest(final String fuid, AfterRequestHandler afterRequest) { 
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url= "friend/cancelfamilyrequest.json";
				request.requestParams.put("fuid", fuid);
				request.httpMethod = HttpMethod.Post;
			}
		}, afterRequest);
		action.query();
	}
	
}
