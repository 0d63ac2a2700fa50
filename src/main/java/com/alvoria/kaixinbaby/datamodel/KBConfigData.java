/*
 * App-wide configuration fetched from config/all.json and auto-cached as one map under the
 * Config_All data id. reloadConfigData queues the fetch, and processJson replaces the cached map
 * with the response's "data". The static helpers then read keys such as app_stat_url, milestone,
 * gift and like from that map. They go through the instance registered as "KBConfigData" in
 * KXDataManager.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.KXJson;

import java.util.HashMap;

public class KBConfigData extends KBBaseData {

	@Override
	public boolean isAutoCache()
	{
		return true;
	}

	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) {
		return HashMap.class;
	}

	@Override
	public String getUserId(){
		// Returns a fixed id instead of the logged-in user's id that KBBaseData would report.
		return "0000";
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean processJson(KXJson json, KXDataTask task)
	{
		super.processJson(json, task);
		HashMap<String, Object> dataJson = (HashMap<String, Object>)getKXJsonObjectForDataId(task.dataId).json;
		// Clearing first means keys the server drops also disappear from the cache.
		dataJson.clear();
		HashMap<String, Object> dataJsonNew = (HashMap<String, Object>)json.getJsonForKey("data").json;
		dataJson.putAll(dataJsonNew);
		return true;
	}

	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task)
	{
		KXDataRequest request = super.getDataRequestForTask(task);
		request.url = "config/all.json";
		request.requestParams.putAll(task.args);
		return request;
	}

	public static void reloadConfigData()
	{
		// Request type 0 for the Config_All id. The task is only queued here, and the cached
		// config changes when processJson runs.
		KXDataTask task = KXDataTask.createTask("KBConfigData", 0, DataIdType.Config_All.getValue());
		KXRequestManager.getInstance().addTask(task);
	}

	public static String getAppStatUrl()
	{
		return getInstance().getConfigData().getStringForKey("app_stat_url");
	}

	public KXJson getConfigData() {
		return getKXJsonObjectForDataId(DataIdType.Config_All.getValue());
	}

	public static KBConfigData getInstance()
	{
		return (KBConfigData) KXDataManager.getInstance().getDataForCategory("KBConfigData");
	}

	public static KXJson getData(String key)
	{
		KXJson allData = getInstance().getConfigData();
		return allData.getJsonForKey(key);
	}

	public KXJson getMilestone(int id)
	{
		// Starts with an empty map, so a missing milestone list or an unknown id returns an empty
		// object rather than null.
		KXJson milestone = KXJson.createJson(new HashMap<String, Object>());
		KXJson milestones = getData("milestone");
		if(milestones != null && milestones.count() > 0)
		{
			int cnt = milestones.count();
			for(int i=0; i<cnt; i++)
			{
				KXJson one = milestones.getJsonForIndex(i);
				// A linear scan returns the first entry whose id matches. For example, id 3
				// returns the first milestone with "id": 3.
				if(one.getIntForKey("id") == id) {
					milestone = one;
					break;
				}
			}
		}
		return milestone;
	}

	public KXJson getGiftData(){
		return this.getConfigData().getJsonForKey("gift");
	}

	public KXJson getLikeData(){
		return this.getConfigData().getJsonForKey("like");
	}
}
