/*
 * Caches login and token responses. The cache is automatic, uses a constant user id and stores a
 * HashMap per data id. processJson replaces the cached map's contents with each response.
 * getDataRequestForTask picks the URL and method for each data id, marks the task to skip auth and
 * copies the task's args into the request. clear() wipes every cached entry of this category.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXBaseData;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.HashMap;

public class KBLoginData extends KBBaseData {
	
	@Override
	public boolean isAutoCache() {
		return true;
	}

	@Override
	public String getUserId() {
		// A constant id, independent of any signed-in user.
		return "0000";
	}

	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) {
		return HashMap.class;
	}
	
	public static void clear() {
		// Finds the shared instance through the data manager by its category name.
		KXBaseData data = KXDataManager.getInstance().getDataForCategory("KBLoginData");
		data.clearAllCache();
	}

	@Override
	public boolean processRawDataJson(KXJson rawData, KXDataTask task) {
		// A null wrapper or null payload returns false and leaves the cache untouched.
		if (rawData != null && rawData.json != null) {
			return processJson(rawData, task);
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean processJson(KXJson json, KXDataTask task) {
        super.processJson(json, task);
        KXJson cached = getKXJsonObjectForDataId(task.dataId);
        HashMap<String, Object> data = (HashMap<String, Object>)cached.json;
        // Clearing and then copying replaces the contents in place, so the cached map object stays
        // the same. The response payload must be a HashMap for the cast below.
        data.clear();
		data.putAll((HashMap<String, Object>)json.json);
		if (task.dataId != DataIdType.ACCESS_TOKEN.getValue()) {
			// After a refresh-token response, the cache entry stored under ACCESS_TOKEN is saved.
			if (task.dataId == DataIdType.ACCESS_REFRESH_TOKEN.getValue()) {
				saveCacheForDataId(DataIdType.ACCESS_TOKEN.getValue());
			}  
		}
		return true;
	}

	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
        if (task.dataId == DataIdType.ACCESS_TOKEN.getValue()) {
            request.httpMethod = HttpMethod.Post;
            request.url = "oauth2/access_token.json";
        } else if(task.dataId == DataIdType.ACCESS_CHECKCAPTCHA.getValue())
        {
            request.httpMethod = HttpMethod.Get;
            request.url = "limit/checkcaptcha.json";
        } else if(task.dataId == DataIdType.Kid_Access_Token.getValue())
        {
            request.httpMethod = HttpMethod.Post;
            request.url = "https://service.example/kid.php";
        }
        // Set for every data id this class handles, including ids that match none of the branches
        // above.
        task.ignoreAuth = true;
        request.requestParams.putAll(task.args);
		return request;
	}

}
