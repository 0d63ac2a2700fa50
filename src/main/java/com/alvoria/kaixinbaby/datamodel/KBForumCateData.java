/*
 * Serves the forum list screens: the data id picks one of five GET endpoints, the list is read
 * from the response, and it is merged into the cached list. A request type of 0 replaces the list
 * and any other type appends to it. For the category list the array sits under data.catelist, and
 * one extra map carrying the unread data and a showtype of -1 is appended after the categories.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.util.HashMapWrapper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;

public class KBForumCateData extends KBListData {

	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
        request.requestParams.putAll(task.args);
        request.httpMethod = HttpMethod.Get;
		// Ids outside these five leave the url as the parent set it.
		if (task.dataId == DataIdType.Forum_CateList.getValue()) {
			request.url= "bbs/index.json";
		}else if(task.dataId == DataIdType.Forum_SectionList.getValue()){
			request.url= "bbs/cate.json";
		}else if(task.dataId == DataIdType.Forum_FavList.getValue()){
			request.url= "bbs/myfav.json";
		}else if(task.dataId == DataIdType.Forum_RepliedList.getValue()){
			request.url= "bbs/myreplied.json";
		}else if(task.dataId == DataIdType.Forum_CreateList.getValue()){
			request.url= "bbs/mytopic.json";
		}
		
		return request;
	}
	
	protected KXJson getListFromKxJsonData(KXJson newData, KXDataTask task) {
		KXJson data;
		KXJson listNew = null;
		if (task.dataId == DataIdType.Forum_CateList.getValue()){
			data = newData.getJsonForKey("data").getJsonForKey("catelist");
		}else{
			data = newData.getJsonForKey("data");
		}
		
		// Returns null when the chosen node isn't an ArrayList, and mergeData treats that as
		// nothing to add.
		if (data.json instanceof ArrayList) {
			listNew = KXJson.createJson(data.json);
		}
		return listNew;
	}

	@Override
	protected void mergeData(KXJson oldData, KXJson newData, KXDataTask task) {
		ArrayList listPrev = (ArrayList) oldData.getJsonForKey("list").json;
		KXJson listNew = getListFromKxJsonData(newData, task);
		if (task.dataRequestType == 0) {
			listPrev.clear();
		}
		if(task.dataId == DataIdType.Forum_CateList.getValue()){
			if (listNew != null) {
				listPrev.addAll((ArrayList) listNew.json);
			}
			// This trailing row is added even when no categories came back, so the list is never
			// empty after a category-list merge.
			HashMapWrapper hm = new HashMapWrapper();
			hm.put("unread", newData.getJsonForKey("data").getJsonForKey("unread_data").json);
			hm.put("showtype", -1);
			listPrev.add(hm.getData());
		}else if (listNew != null) {
			listPrev.addAll((ArrayList) listNew.json);
		}
	}
	
}
