/*
 * Loads the friend list grouped by pinyin initial and flattens it into the cached list in index
 * order, recording in indexLetterList which index letters were present. getFriendList offers the
 * same endpoint as a one-shot request through SimpleRequestHelper, without touching the cache or
 * the letter list.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.HashMap;

public class KBFriendFriendListData extends KBListData {

	/**
	 * Filled by processListWithPinyin with each letter that had friends, in display order, with
	 * "#" for the "a" group; it is rebuilt on every merge.
	 */
	public ArrayList<String> indexLetterList = new ArrayList<String>();
	
	public static void getFriendList(AfterRequestHandler afterRequest) {
		SimpleRequestHelper action = new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(KXDataRequest request) {
				request.url = "friend/listindexbypinyin.json";
				request.httpMethod = HttpMethod.Get;
			}
		}, afterRequest);
		action.query();
	}

	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
		request.requestParams.putAll(task.args);
        request.httpMethod = HttpMethod.Get;
		if (task.dataId == DataIdType.Friend_IndexByPinyin.getValue()) {
			request.url = "friend/listindexbypinyin.json";
		} 
		return request;
	}
	
	@Override
	protected void mergeData(KXJson oldData, KXJson newData, KXDataTask task) {
		ArrayList listPrev = (ArrayList) oldData.getJsonForKey("list").json;
		if (task.dataRequestType == 0) {
			listPrev.clear();
		}
		if (task.dataId == DataIdType.Friend_IndexByPinyin.getValue()) {
			processListWithPinyin(listPrev,newData);
		} 

	}
	
	private void processListWithPinyin(ArrayList listPrev, KXJson newData) {
		ArrayList<Character> indexList = new ArrayList<Character>();
		// The order is a space, then 'A' to 'Z', then 'a', 28 keys in all, and it fixes the order
		// of the groups in the list.
		indexList.add(' ');
		for (int i = 'A'; i < 'Z' + 1; i++) {
			indexList.add((char) i);
		}
		indexList.add('a');
		
		String key;
		int i;
		indexLetterList.clear();
		int indexLen = indexList.size();
		HashMap data;
		HashMap map = (HashMap) newData.getJsonForKey("data").json;
		
		for (int index = 0; index < indexLen; index++) {
			
			key = indexList.get(index).toString();
			if (map.containsKey(key)) {
				ArrayList subList = (ArrayList) map.get(key);
				// The "a" group is shown under "#" both in indexLetterList and in each entry's
				// cate value, so a response with keys "B" and "a" yields the letters B then #.
				if(key.equals("a")){
					key="#";
				};
				indexLetterList.add(key);
				int len = subList.size();
				for (i = 0; i < len; i++) {
					data = (HashMap) subList.get(i);
					data.put("cate", key);
					listPrev.add(data);
				}
			}
		}
	}
    
}
