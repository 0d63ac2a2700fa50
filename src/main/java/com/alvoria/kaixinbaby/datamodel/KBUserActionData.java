/*
 * Loads a list of actions for the current baby and user from "action/list.json" and keeps it in an
 * auto-saved cache map. getDataRequestForTask sends the ids from KBGlobalVars plus any task.args.
 * processJson either replaces the cached map or appends a new page to its "list" entry, depending
 * on the task's dataRequestType.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.HashMap;

public class KBUserActionData extends KBBaseData 
{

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
		HashMap<String,Object> existMap = null;
		
		try
		{
			// If the cached object is not a HashMap the cast throws; the cache for this dataId is
			// cleared and read again.
			existMap = (HashMap<String,Object>)getKXJsonObjectForDataId(task.dataId).json;
		}
		catch (Exception e)
		{
			clearCacheForDataId(task.dataId);
			existMap = (HashMap<String,Object>)getKXJsonObjectForDataId(task.dataId).json;
		}
		
		HashMap<String,Object> newMap = (HashMap<String,Object>)json.getJsonForKey("data").json;
		
		// Type 0 replaces the cache; type 1 appends a page, e.g. 20 cached items plus a 20-item
		// page gives 40. Other types leave the cache as it was.
		if (task.dataRequestType == 0)
		{
			existMap.clear();
			existMap.putAll(newMap);
		}
		else if (task.dataRequestType == 1)
		//Directly add list
		{
			ArrayList<Object> list = (ArrayList<Object>) existMap.get("list");
			// With no cached list yet, an appended page is dropped rather than stored.
			if (list != null)
			{
				list.addAll((ArrayList<Object>) newMap.get("list"));
			}
		}
			
		return true;
	}

	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task)
	{
		KXDataRequest request = super.getDataRequestForTask(task);
		
		request.task = task;
		request.httpMethod = HttpMethod.Get;
		request.url = "action/list.json";
		
		request.requestParams.put("bao_id", KBGlobalVars.getInstance().getCurrentBabyId());
		request.requestParams.put("fuid", KBGlobalVars.getInstance().getCurrentUserId());
		
		// Added after the global ids, so task.args can override bao_id or fuid.
		request.requestParams.putAll(task.args);
			
		return request;
	}

}
