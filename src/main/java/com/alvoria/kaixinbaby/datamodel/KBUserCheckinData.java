/*
 * Sends a check-in for the current user as a GET to "user/checkin.json"; the result is not
 * auto-cached.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;

import java.util.HashMap;

public class KBUserCheckinData extends KBBaseData {

	@Override
	public boolean isAutoCache() 
	{
		return false;
	}
	
	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) {
		return HashMap.class;
	}


	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task)
	{
		KXDataRequest request = super.getDataRequestForTask(task);
		
		request.task = task;
		request.httpMethod = HttpMethod.Get;
		// Only the URL and method are set; any params come from the base request.
		request.url = "user/checkin.json";
			
		return request;
	}

}
