/*
 * Static helpers that send a third-party login result to the server. The QQ helper and the Weibo
 * helper each POST the same three values: user id, access token and expiration date. They differ
 * only in the endpoint. Each helper creates a SimpleRequestHelper with a PrepareRequestHandler
 * that fills in the request, and hands the outcome to the given AfterRequestHandler. query() sends
 * the request at once.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;

public class KBSSOLoginData extends KBListData {
	
	public static void loginQQ(final String userID, final String accessToken, final String expirationDate,
			AfterRequestHandler afterRequestHandler) {
		SimpleRequestHelper requestHelper = new SimpleRequestHelper(new PrepareRequestHandler() {
			public void prepareRequest(KXDataRequest request) {
				request.requestParams.put("userID", userID);
				request.requestParams.put("accessToken", accessToken);
				request.requestParams.put("expirationDate", expirationDate);
				request.httpMethod = HttpMethod.Post;
				// The path is given without the ".json" suffix that other endpoints here use.
				request.url = "plat/qqlogin";
			}
		}, afterRequestHandler);
		requestHelper.query();
	}
	
	public static void loginWeibo(final String userID, final String accessToken, final String expirationDate,
			AfterRequestHandler afterRequestHandler) {
		SimpleRequestHelper requestHelper = new SimpleRequestHelper(new PrepareRequestHandler() {
			public void prepareRequest(KXDataRequest request) {
				request.requestParams.put("userID", userID);
				request.requestParams.put("accessToken", accessToken);
				request.requestParams.put("expirationDate", expirationDate);
				request.httpMethod = HttpMethod.Post;
				request.url = "plat/sinalogin";
			}
		}, afterRequestHandler);
		requestHelper.query();
	}
	
}
