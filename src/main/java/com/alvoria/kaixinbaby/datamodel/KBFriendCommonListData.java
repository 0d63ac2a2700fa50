/*
 * Picks one of seven list endpoints by data id, all fetched with GET and the task's arguments, and
 * merges results through the parent, except for the family invite list. That list arrives as a map
 * keyed by capital letters, and its arrays are appended in A-to-Z order into the cached list.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友请求列表，朋友动态，推荐好友，Sns平台好友邀请,申请的亲属关系列表
 * 
 */
public class KBFriendCommonListData extends KBListData {
	
	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
        request.requestParams.putAll(task.args);
        request.httpMethod = HttpMethod.Get;
		if (task.dataId == DataIdType.Friend_RequestList.getValue()) {
			request.url = "friend/receivedrequest.json";
		}else if(task.dataId == DataIdType.Friend_ActionList.getValue()) {
			request.url = "news/timelineonlyfriend.json";		
			// The timeline endpoint also gets type=feed on top of the task arguments.
			request.requestParams.put("type", "feed");
		}else if(task.dataId == DataIdType.Friend_Recommened.getValue()) {
			request.url= "friend/recommend.json";	
		}else if (task.dataId == DataIdType.Friend_Sns_Invite_List.getValue()) {
			request.url= "plat/get_invite_list.json";
		}else if (task.dataId == DataIdType.Friend_Family_Invite_List.getValue()) {
			request.url= "plat/get_family_invite_list.json";
		}else if (task.dataId == DataIdType.Friend_Search.getValue()) {
			request.url= "friend/search.json";
		}else if(task.dataId == DataIdType.Friend_Others_Friend_List.getValue()){
			request.url= "friend/otherfriend.json";
		}
		return request;
	}
	
	@Override
	protected void mergeData(KXJson oldData, KXJson newData, KXDataTask task) {
		if(task.dataId == DataIdType.Friend_Family_Invite_List.getValue()){
			ArrayList listPrev = (ArrayList) oldData.getJsonForKey("list").json;
			KXJson data = newData.getJsonForKey("data");
			HashMap map = new HashMap();
			// An empty data object keeps the empty map, so the loop adds nothing.
			if (data.count() > 0) {
				map = (HashMap) data.json;
			}
			if (task.dataRequestType == 0) {
				listPrev.clear();
			}
			// Walks 'A' through 'Z' inclusive; keys outside those 26, such as lowercase letters or
			// '#', are never copied.
			for (int i = 'A'; i < 'Z'+1; i++) {
				Character c = (char) i;
				String key = c.toString();
				if (map.containsKey(key)){
					listPrev.addAll((ArrayList) map.get(key));
				}
			}
		}else {
			super.mergeData(oldData, newData, task);
		}
	}

}
