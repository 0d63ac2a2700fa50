/*
 * Loads location (POI) lists as paged KBListData. Requests are GET and carry the task's args.
 * Items are read from data.pois instead of data or data.list.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;

public class KBLocationData extends KBListData {
	
	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
        request.requestParams.putAll(task.args);
        request.httpMethod = HttpMethod.Get;
        // Other data ids keep the URL set by the base request.
        if (task.dataId == DataIdType.Ugc_Location_Poi.getValue()) {
        	request.url = "lbs/getpois.json";
        }
		return request;
	}

	@Override
	protected KXJson getListFromKxJsonData(KXJson newData) {
		// Starts as an empty list, so a response without a pois array merges nothing, or empties
		// the list on a refresh.
		KXJson result = KXJson.createJson(new ArrayList<Object>());
		KXJson json = newData.getJsonForKey("data");
		json = json.getJsonForKey("pois");

		// 定位列表在 data.pois 中, 每项含 location, name, pos
		if (json.json instanceof ArrayList<?>) {
			result = KXJson.createJson(json.json);
		} 

		return result;
	}
	
}
