/*
 * Loads the user's badge list from user/earning.json and caches it automatically, regrouping the
 * flat badge array into rows of four before it replaces the stored list.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;

public class KBEarningData extends KBListData {
	
	@Override
	public boolean isAutoCache() {
		return true;
	}
	
	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
        request.requestParams.putAll(task.args);
        request.httpMethod = HttpMethod.Get;
		// Only the EARNING_LIST id gets a url here; other ids keep whatever
		// super.getDataRequestForTask set.
		if (task.dataId == DataIdType.EARNING_LIST.getValue()) {
			request.url = "user/earning.json";	
			request.requestParams.put("cate", "1"); //勋章Cate=1
		}
		return request;
	}
	
	@Override
	protected void mergeData(KXJson oldData, KXJson newData, KXDataTask task) {
		ArrayList listPrev = (ArrayList) oldData.getJsonForKey("list").json;
		ArrayList listNew = (ArrayList) newData.getJsonForKey("data").getJsonForKey("badge").json;
		// The clone keeps the original badges while listNew is emptied and refilled with row
		// lists.
		ArrayList tmpList = (ArrayList) listNew.clone();
		listNew.clear();
		// The row count rounds up, so 9 badges give ceil(9/4.0) = 3 rows of 4, 4 and 1, and an
		// empty badge list gives no rows.
		int rawNum = (int) Math.ceil(tmpList.size()/(4*1.0));
		for (int i = 0; i< rawNum; i++){
			ArrayList listItem = new ArrayList();
			for (int j = 0; j< 4; j++){
				if(i*4+j < tmpList.size()){
					listItem.add(tmpList.get(i*4+j));
				}
			}
			listNew.add(listItem);
		}
		listPrev.clear();
		listPrev.addAll(listNew);
	}
}
