/*
 * Auto-cached action list data. getDataRequestForTask builds a GET for action/list.json scoped to
 * the current baby and user. processJson folds each response's "data" object into the cached map
 * for the task's data id. Request type 0 replaces the cached contents, and type 1 appends the new
 * "list" rows to the cached list.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.HashMap;

public class KBActionData extends KBBaseData {

	@Override
	public boolean isAutoCache() {
		return true;
	}

	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) {
		return HashMap.class;
	}

	@Override
	public boolean processJson(KXJson json, KXDataTask task)
	{
		super.processJson(json, task);

		HashMap<String, Object> dataJsonOld;
		try {
			dataJsonOld = (HashMap<String, Object>)getKXJsonObjectForDataId(task.dataId).json;
		} catch (Exception e) {
			clearCacheForDataId(task.dataId);
			dataJsonOld = new HashMap<String, Object>();
		}
		HashMap<String, Object> dataJsonNew = (HashMap<String, Object>)json.getJsonForKey("data").json;
		if(task.dataRequestType == 0) {
			dataJsonOld.clear();
			dataJsonOld.putAll(dataJsonNew);
		}
		else if(task.dataRequestType == 1) {
			ArrayList<ArrayList<Object>>listOld = (ArrayList<ArrayList<Object>>) dataJsonOld.get("list");
			// An append before anything has been loaded finds no list and adds nothing.
			if(listOld != null)
				listOld.addAll((ArrayList<ArrayList<Object>>) dataJsonNew.get("list"));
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
		// Task args are put last, so an arg with the same key replaces bao_id or fuid.
		request.requestParams.putAll(task.args);

		return request;
	}

}
