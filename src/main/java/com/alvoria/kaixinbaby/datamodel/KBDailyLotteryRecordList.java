/*
 * Fetches the lottery record list with a GET request and keeps the response's data object as the
 * cached map for the task's data id, replacing the map's contents on every parse.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.HashMap;

public class KBDailyLotteryRecordList extends KBBaseData{

	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
		request.url = "daily/lottery_others_record_list.json";
		request.httpMethod = HttpMethod.Get;
		return request;
	}

	@Override
	public boolean processJson(KXJson json, KXDataTask task) {
    	super.processJson(json, task);
    	
    	// If the cached object for this data id can't be read or cast to a HashMap, the cache
    	// entry is cleared and the parse falls back to a new empty map.
    	HashMap mapPrev;
    	try {
    		KXJson kxDataObj = getKXJsonObjectForDataId(task.dataId);
    		mapPrev = (HashMap) kxDataObj.json; 
    	} catch (Exception e) {
    		clearCacheForDataId(task.dataId);
    		mapPrev = new HashMap();
    	}
		KXJson jsonData = json.getJsonForKey("data");
		HashMap mapNew = (HashMap) jsonData.json;
		
		// Clearing before putAll makes the map hold only the latest response, dropping keys that
		// the new data object lacks.
		mapPrev.clear();
		mapPrev.putAll(mapNew);	
		
    	return true;
	}
	
	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) {
		return HashMap.class;
	}
}
