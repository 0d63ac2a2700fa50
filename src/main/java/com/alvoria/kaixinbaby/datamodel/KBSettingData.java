/*
 * Static helpers to read and to set who invited the current user. Each builds a
 * SimpleRequestHelper whose PrepareRequestHandler fills in the URL and method, passes the caller's
 * AfterRequestHandler for the result, and sends the request at once with query().
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;

public class KBSettingData extends KBListData {
	
	public static void getInvited(AfterRequestHandler afterRequestHandler) {
		SimpleRequestHelper requestHelper = new SimpleRequestHelper(new PrepareRequestHandler() {
			public void prepareRequest(KXDataRequest request) {
				request.url = "friend/get_whoinvitedme";
	            request.httpMethod = HttpMethod.Get;
			}
		}, afterRequestHandler);
		requestHelper.query();
	}
	
	public static void setInvited(final String fuid, AfterRequestHandler afterRequestHandler) {
		SimpleRequestHelper requestHelper = new SimpleRequestHelper(new PrepareRequestHandler() {
			public void prepareRequest(KXDataRequest request) {
				request.url = "friend/set_whoinvitedme";
				request.httpMethod = HttpMethod.Post;
				// The inviting friend's id is the only parameter sent.
				request.requestParams.put("fuid", fuid);
			}
		}, afterRequestHandler);
		requestHelper.query();
	}

}
