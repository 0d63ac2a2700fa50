/*
 * Keeps the logged-in user's info in an auto-saved cache and wraps the account and baby endpoints.
 * Static methods either queue KXDataTasks for the "KBUserData" category (reload, activate,
 * logout), which come back through getDataRequestForTask and processJson, or send one-off
 * SimpleRequestHelper requests whose results go to the caller's handler. Static readers find the
 * registered instance through KXDataManager by that category name.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXBaseData;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.sharedata.SharedDataUtil;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;

import java.util.HashMap;

public class KBUserData extends KBBaseData
{
	public static String SNS_STATUS_BIND = "bind";
	public static String SNS_STATUS_UNBIND = "unbind";
	
	
	@Override
	public boolean isAutoCache() 
	{
		return true;
	}
	
	@Override
	public String getUserId()
	{
		// Returns a fixed user id instead of one per account.
		return "0000";
	}
	
	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) {
		return HashMap.class;
	}
	
	
	/**
	 * Clear the user related data
	 */
	public static void clear()
	{
		// Looks up the instance registered under "KBUserData" and drops all of its cached data.
		KXBaseData data = KXDataManager.getInstance().getDataForCategory("KBUserData");
		data.clearAllCache();
	}
	
	public static KXJson getUserInfo()
	{
		// The cast assumes the "KBUserData" category is registered with this class.
		KBUserData data = (KBUserData) KXDataManager.getInstance().getDataForCategory("KBUserData");
		return data.getInfoJson();
	}
	
	public KXJson getInfoJson()
	{
		return getKXJsonObjectForDataId(DataIdType.USER_INFO_MY.getValue());
	}
	
	public static void reloadUserInfo()
	{
		KXDataTask task = KXDataTask.createTask("KBUserData", 0, DataIdType.USER_INFO_MY.getValue());
		KXRequestManager.getInstance().addTask(task);
	}
	
	public static void activate()
	{
		KXDataTask task = KXDataTask.createTask("KBUserData", 0, DataIdType.USER_ACTIVATE.getValue());
		// Coordinates come from saved preferences and are sent as "" when none are stored.
		task.args.put("long", SharedDataUtil.getInstance().getString(KBPreference.KEY_USER_LOCATION_LON, ""));
		task.args.put("lat", SharedDataUtil.getInstance().getString(KBPreference.KEY_USER_LOCATION_LAT, ""));
		task.args.put("token", KBGlobalVars.getInstance().getPushToken());
		
		KXRequestManager.getInstance().addTask(task);
	}
	
	public static void create(HashMap<String,String> data,
								final String logo,
									AfterRequestHandler handler)
	{
		SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {
			
			@Override
			public void prepareRequest(KXDataRequest request) 
			{
				request.url = "user/create.json";
				request.requestParams.putAll(data);
				request.httpMethod = HttpMethod.Post;
				// Marks the request with type 3, which processJson does not treat as a replace
				// (only type 0 clears the cache).
				request.task.dataRequestType = 3;
				
				// The avatar goes as an image file only when a path is given; otherwise only the
				// form fields are posted.
				if (!Utils.isNullOrEmpty(logo))
					request.imageParams.put("ufile", logo);
			}
		} ,handler);
		
		helper.query();
	}
	
	public static void logout()
	{
		KXDataTask task = KXDataTask.createTask("KBUserData", 0, DataIdType.USER_LOGOUT.getValue());
		task.args.put("token", SharedDataUtil.getInstance().getString(KBPreference.KEY_USER_PUSHTOKEN, ""));
		
		KXRequestManager.getInstance().addTask(task);
	}
	
	public static void userProfile(final String uid,
			AfterRequestHandler handler)
	{
		SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {
			
			@Override
			public void prepareRequest(KXDataRequest request) 
			{
				request.httpMethod = HttpMethod.Get;
				request.url = "user/profile.json";
				// Fetches the profile of the user with the given uid, not necessarily the
				// logged-in user.
				request.requestParams.put("uid", uid);
			}
		} ,handler);

		helper.query();
	}
	
	public static void userInfo(AfterRequestHandler handler)
	{
		SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {
			
			@Override
			public void prepareRequest(KXDataRequest request) 
			{
				request.httpMethod = HttpMethod.Get;
				request.url = "user/info.json";
			}
		} ,handler);

		helper.query();
	}
	
	public static void setUserInfo(HashMap<String,String> data,
									final String logo,
									AfterRequestHandler handler)
	{
		SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {
			
			@Override
			public void prepareRequest(KXDataRequest request) 
			{
				request.url = "user/setinfo.json";
				request.requestParams.putAll(data);
				request.httpMethod = HttpMethod.Post;
				// Same request shape as create but posted to "user/setinfo.json"; a null or empty
				// logo leaves the avatar unchanged in the request.
				request.task.dataRequestType = 3;
				
				if (!Utils.isNullOrEmpty(logo))
					request.imageParams.put("ufile", logo);
			}
		} ,handler);
		
		helper.query();
	}
	
	public static void createBaby(HashMap<String,String> data,
			final String logo,
			AfterRequestHandler handler)
	{
		SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {

			@Override
			public void prepareRequest(KXDataRequest request) 
			{
				request.url = "user/addbaby.json";
				request.requestParams.putAll(data);
				request.httpMethod = HttpMethod.Post;
				// Adds a baby from the form fields, with an optional avatar file, at
				// "user/addbaby.json".
				request.task.dataRequestType = 3;
				
				if (!Utils.isNullOrEmpty(logo))
					request.imageParams.put("ufile", logo);
			}
		} ,handler);
		
		helper.query();
	}
	
	public static void setBabyInfo(HashMap<String,String> data,
									final String logo,
										AfterRequestHandler handler)
	{
		SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {

			@Override
			public void prepareRequest(KXDataRequest request) 
			{
				request.url = "user/updatebaby.json";
				request.requestParams.putAll(data);
				request.httpMethod = HttpMethod.Post;
				// Updates a baby's fields and optional avatar at "user/updatebaby.json".
				request.task.dataRequestType = 3;
					
				if (!Utils.isNullOrEmpty(logo))
					request.imageParams.put("ufile", logo);
			}
		} ,handler);
		
		helper.query();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean processJson(KXJson json, KXDataTask task)
	{
		super.processJson(json, task);
		
		HashMap<String,Object> existMap = (HashMap<String,Object>)getKXJsonObjectForDataId(task.dataId).json;
		
		// Type 0 replaces the cached map, other types merge into it; e.g. a type-0 response whose
		// "data" is null leaves the map empty.
		if (task.dataRequestType == 0)
			existMap.clear();
		
		
		KXJson dataJson = json.getJsonForKey("data");
		HashMap<String,Object> newMap = (HashMap<String,Object>)dataJson.json;
		if (newMap != null)
			existMap.putAll(newMap);

			
		return true;
	}


	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task)
	{
		KXDataRequest request = super.getDataRequestForTask(task);
		
		// GET unless activate or logout switch it to POST; a dataId not listed keeps the base
		// request's URL.
		request.httpMethod = HttpMethod.Get;
		
		if (task.dataId == DataIdType.USER_INFO_MY.getValue())
			request.url = "user/info.json";
		else if (task.dataId == DataIdType.USER_ACTIVATE.getValue())
		{
			request.url = "user/activate.json";
			request.httpMethod = HttpMethod.Post;
		}
		else if (task.dataId == DataIdType.USER_LOGOUT.getValue())
		{
			request.httpMethod = HttpMethod.Post;
			request.url = "user/logout.json";
		}
		
		request.requestParams.putAll(task.args);
		
		// For any dataId, a "ufile" entry in userInfo is sent as an image file.
		if (task.userInfo.get("ufile") != null)
			request.imageParams.put("ufile", task.userInfo.get("ufile"));
			
		return request;
	}

}
