/*
 * Keeps one paged list per data id in a cached HashMap. On each response, processJson first makes
 * sure the cache is a map holding a "list" array (getData). It then merges the response's items
 * through mergeData: a refresh replaces the list and any other request type appends to it. Last,
 * it stores a "has_more" flag beside the list. Subclasses change where the items are read from by
 * overriding getListFromKxJsonData, and set URLs in getDataRequestForTask.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.HashMap;

public class KBListData extends KBBaseData {
	
	/** 处理Json数据 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean processJson(KXJson json, KXDataTask task) {
		super.processJson(json, task);
		// getData is called first so that the casts of the cache and of its "list" to HashMap and
		// ArrayList below are valid.
		KXJson localData = getData(task.dataId);
		HashMap<String, Object> oldRawData = (HashMap<String, Object>)localData.json;
		// 合并数据 如果是刷新则替换旧缓存, 否则追加到旧缓存之后
		mergeData(localData, json, task);
		// 是否有下一页
		Boolean hasMore = hasMore(json, localData, task);
		// The flag goes into the same map that holds "list", so readers of the cache find both
		// together.
		oldRawData.put("has_more", hasMore);
		return true;
	}
	
	/**
	 * A "has_more" int from the server wins: any nonzero value means true. Otherwise "total" is
	 * compared with the merged list, which already includes this page. For example, total 25 with
	 * 20 cached gives true, and total 25 with 25 cached gives false.
	 */
	protected boolean hasMore(KXJson json, KXJson localData, KXDataTask task) {
		Boolean hasMore = false;
		if (json.haveIntValueForKey("has_more")) {
			hasMore = json.getIntForKey("has_more") == 0 ? false : true;
		} else {
			int total = json.getIntForKey("total");
			KXJson listJson = localData.getJsonForKey("list");
			if (total <= listJson.count()) {
				hasMore = false;
			} else {
				hasMore = true;
			}
		}
		return hasMore;
	}
	
	/** 合并数据 如果是刷新则替换旧缓存, 否则追加到旧缓存之后 */
	@SuppressWarnings("unchecked")
	protected void mergeData(KXJson oldData, KXJson newData, KXDataTask task) {
		KXJson listPrev = oldData.getJsonForKey("list");
		ArrayList<Object> listPrevJson = (ArrayList<Object>)listPrev.json;
		KXJson listNew = getListFromKxJsonData(newData);
		ArrayList<Object> listNewJson = (ArrayList<Object>)listNew.json;
		// Request type 0 is a refresh, so the old items are dropped. Any other value appends the
		// new page after them.
		if (task.dataRequestType == 0) {
			listPrevJson.clear();
		}
		// When the response has no item array, nothing is added; after a refresh this leaves the
		// list empty.
		if (listNewJson != null)
			listPrevJson.addAll(listNewJson);
	}
	
	/** 从服务端返回的Json中取Item数据 */
	protected KXJson getListFromKxJsonData(KXJson newData) {
		KXJson json = newData.getJsonForKey("data");
		Object result = null;
		// The items may be the "data" array itself, or the "list" inside a "data" object.
		if (json.json instanceof ArrayList<?>) {
			result = json.json;
		} else {
			result = json.getJsonForKey("list").json;
		}
		return KXJson.createJson(result);
	}

	@Override
	public boolean isAutoCache() {
		return false;
	}
	
	public KXJson getData(long dataId) {
		KXJson oldData = getKXJsonObjectForDataId(dataId);
		// If the cached value is not a map (for example, nothing has been cached yet), the cache
		// for this id is cleared and an empty map is put in its place.
		if (!(oldData.json instanceof HashMap<?, ?>)) {
			clearCacheForDataId(dataId);
			oldData.json = new HashMap<String, Object>();
		}
		@SuppressWarnings("unchecked")
		HashMap<String, Object> oldRawData = (HashMap<String, Object>)oldData.json;
		if (!oldRawData.containsKey("list")) {
			oldRawData.put("list", new ArrayList<Object>());
		}
		return oldData;
	}
	
	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) {
		return HashMap.class;
	}
	
}
