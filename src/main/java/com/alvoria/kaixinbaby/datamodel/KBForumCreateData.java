/*
 * Caches a forum topic-creation response as a HashMap taken from its data object, and offers
 * createTopic, which posts a new topic through SimpleRequestHelper with an optional image file. A
 * request type of 0 empties the stored map first; other types merge the new keys over the old
 * ones.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;

import java.util.HashMap;

public class KBForumCreateData extends KBBaseData {
 
	@Override
	public boolean isAutoCache(){
		return true;
	}

	@Override
	public boolean processJson(KXJson json, KXDataTask task) {
		super.processJson(json, task);
		KXJson kxDataObj = getKXJsonObjectForDataId(task.dataId);
		HashMap hashMap = (HashMap) kxDataObj.json;
		if (task.dataRequestType == 0) {
			hashMap.clear();
		}
		KXJson jsonData = json.getJsonForKey("data");
		HashMap data;
		data = (HashMap) jsonData.json;
		// A null data object leaves the map as it was after the optional clear.
		if(data != null){
			hashMap.putAll(data);
		}
		return true;
	}
	
	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) {
		return HashMap.class;
	}
	
	public static void createTopic(final HashMap<String, String> data, final String filePath, AfterRequestHandler afterRequest) {
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {

				request.url = "bbs/addtopic";

				request.requestParams.putAll(data);
				// The file is attached under ufile only when a path is given; a null or empty path
				// sends the post without an image.
				if(!Utils.isNullOrEmpty(filePath)){
					request.imageParams.put("ufile", filePath);
				}
				request.httpMethod = HttpMethod.Post;
				request.task.dataRequestType = 3;
			}
		}, afterRequest);
		action.query();
	}
}
