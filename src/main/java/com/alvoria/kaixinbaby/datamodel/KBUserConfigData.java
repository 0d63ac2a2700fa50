/*
 * Fetches the user's configuration and posts push settings and feedback. getDataRequestForTask
 * picks the endpoint and method from the dataId, and processJson keeps the result cached as a map.
 * The static feedback method sends feedback on its own through SimpleRequestHelper instead of a
 * queued task.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.HashMap;

public class KBUserConfigData extends KBBaseData {

	@Override
	public boolean isAutoCache() 
	{
		return true;
	}
	
	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) {
		return HashMap.class;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean processJson(KXJson json, KXDataTask task)
	{
		super.processJson(json, task);
		
		HashMap<String,Object> existMap = (HashMap<String,Object>)getKXJsonObjectForDataId(task.dataId).json;
		
		// The cache is cleared for every dataId but refilled only for USERCONF_ALL, so after a
		// push-setting or feedback response that dataId's map is empty.
		existMap.clear();
			
		if (task.dataId == DataIdType.USERCONF_ALL.getValue())
		{
			HashMap<String,Object> newMap = (HashMap<String,Object>)json.getJsonForKey("data").json;
			existMap.putAll(newMap);
		}
		
		return true;
	}


	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task)
	{
		KXDataRequest request = super.getDataRequestForTask(task);
		
		// GET unless a branch below switches to POST; a dataId not listed keeps the URL from the
		// base request.
		request.httpMethod = HttpMethod.Get;
		
		if (task.dataId == DataIdType.USERCONF_ALL.getValue())
		{
			request.url = "config/user.json";
		}
		else if (task.dataId == DataIdType.USERCONF_PUSHSET.getValue())
		{
			request.url = "user/setuserpushconf.json";
			request.httpMethod = HttpMethod.Post;
			// For the POST ids, the userInfo values go as form data and task.args as request
			// params.
			request.dataParams.putAll(task.userInfo);
		}
		else if (task.dataId == DataIdType.USERCONF_SUGGEST.getValue())
		{
			request.httpMethod = HttpMethod.Post;
			request.url = "user/feedback.json";
			request.dataParams.putAll(task.userInfo);
		}
		
		request.requestParams.putAll(task.args);
			
		return request;
	}
	
	//User feedback
	public static void feedback(final String content, AfterRequestHandler handler)
	{
		// Sends the text as a "content" request param, whereas the USERCONF_SUGGEST task sends
		// userInfo as form data to the same URL.
		SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {
			
			@Override
			public void prepareRequest(KXDataRequest request) 
			{
				request.url = "user/feedback.json";
				request.requestParams.put("content", content);
				request.httpMethod = HttpMethod.Post;
			}
		} ,handler);
		
		helper.query();
	}

}
