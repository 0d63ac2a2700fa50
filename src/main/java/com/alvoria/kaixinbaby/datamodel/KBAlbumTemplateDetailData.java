/*
 * Auto-cached album template detail. It sends a GET to album/frameslist.json with the task's args,
 * and the response's "data" object overwrites the cached map for the task's data id.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.HashMap;

public class KBAlbumTemplateDetailData extends KBBaseData {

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
	public KXDataRequest getDataRequestForTask(KXDataTask task)
	{
		KXDataRequest request = super.getDataRequestForTask(task);
		request.requestParams.putAll(task.args);
		request.httpMethod = HttpMethod.Get;
		request.url = "album/frameslist.json";
		return request;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean processJson(KXJson json, KXDataTask task)
	{
		super.processJson(json, task);
		HashMap<String, Object> dataJson = (HashMap<String, Object>)getKXJsonObjectForDataId(task.dataId).json;
		// Clearing before putAll drops keys that are missing from the new response, so the cache
		// holds only the latest reply.
		dataJson.clear();
		HashMap<String, Object> dataJsonNew = (HashMap<String, Object>)json.getJsonForKey("data").json;
		dataJson.putAll(dataJsonNew);

		return true;
	}

}
