/*
 * Loads the friends-to-be-with list from friend/bewith.json and flattens its two response arrays,
 * data.recent then data.all, into one cached list. Each entry is tagged with a cate of "recent" or
 * "all" so the two groups can be told apart.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.HashMap;

public class KBFriendBeWithData extends KBListData {

	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		// Builds a fresh request instead of calling the parent, so only the task, the GET method
		// and the task arguments are set here.
		KXDataRequest request = new KXDataRequest();
        request.httpMethod = HttpMethod.Get;
        request.requestParams.putAll(task.args);
        request.task = task;
		if(task.dataId == DataIdType.Friend_Bewith.getValue()) {
			request.url = "friend/bewith.json";
		}
		return request;
	}
	
	@Override
	protected void mergeData(KXJson oldData, KXJson newData, KXDataTask task) {
		ArrayList listPrev = (ArrayList) oldData.getJsonForKey("list").json;
		// Type 0 replaces the list; other types append to it.
		if (task.dataRequestType == 0) {
			listPrev.clear();
		}
		if(task.dataId == DataIdType.Friend_Bewith.getValue()){
			mergeList(listPrev,newData);
		}
	}

	private void mergeList(ArrayList listPrev,KXJson newData) {
		
		ArrayList recentList = (ArrayList) newData.getJsonForKey("data").getJsonForKey("recent").json;
		HashMap data;
		// The size checks only skip empty loops; entries are changed in place, so the response
		// maps themselves gain the cate key.
		if (recentList.size() > 0) {
			for (int i = 0; i < recentList.size(); i++) {
				data = (HashMap) recentList.get(i);
				data.put("cate", "recent");
				listPrev.add(data);
			}
		}
		
		ArrayList userAllList = (ArrayList) newData.getJsonForKey("data").getJsonForKey("all").json;
		if (userAllList.size() > 0) {
			for (int i = 0; i < userAllList.size(); i++) {
				data = (HashMap) userAllList.get(i);
				data.put("cate", "all");
				listPrev.add(data);
			}
		}
	}
}
