/*
 * Uncached request category that hands each request to a SimpleRequestHelper found among the
 * task's senders. The helper shapes the request in getDataRequestForTask and receives the reply in
 * onSucc, or null in onError. processJson does nothing, so the helper alone handles the JSON.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;
import com.alvoria.sdk.utils.Utils;

import java.util.HashMap;

public class KBCommonRequestData extends KBBaseData {

	@Override
	public boolean isAutoCache()
	{
		return false;
	}

	@Override
	public Class<?> getDataObjectClassForDataId(long dataId)
	{
		return HashMap.class;
	}

	@Override
	public boolean processJson(KXJson json, KXDataTask task)
	{
		return true;
	}

	@Override
	public void onSucc(KXJson json, KXDataTask task)
	{
		SimpleRequestHelper handler = getRequestHandlerFromTask(task);
		if(handler != null){
			handler.afterProcessJson(json);
			// Clearing the senders after delivery drops the task's references to the helper once
			// it has its result.
			task.senders.clear();
		}
	}

	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task)
	{
		KXDataRequest request = new KXDataRequest();
		String url = this.getRequestUrl(task.dataId);
		// getRequestUrl returns null here, so the URL stays unset unless a subclass or the helper
		// supplies one.
		if(!Utils.isNullOrEmpty(url))
			request.url = url;
		request.httpMethod = HttpMethod.Get;
		request.requestParams.putAll(task.args);

		request.task = task;
		// When no helper is among the senders, the method returns null instead of a request.
		SimpleRequestHelper handler = getRequestHandlerFromTask(task);
		if(handler != null)
			handler.getDataRequestForTask(request);
		else request = null;
		return request;
	}

	@Override
	public void onError(KXDataTask task, Throwable error, String content) {
		super.onError(task, error, content);
		SimpleRequestHelper handler = getRequestHandlerFromTask(task);
		if(handler != null){
			handler.afterProcessJson(null);
			task.senders.clear();
		}
		LogUtil.i("kb_request", String.format("error %s", error));
		if(!Utils.isNullOrEmpty(content)) {
			LogUtil.i("kb_request", content);
		}
	}

	protected String getRequestUrl(long dataId)
	{
		return null;
	}

	private SimpleRequestHelper getRequestHandlerFromTask(KXDataTask task){
		if(task.senders != null){
			// The first sender that is a SimpleRequestHelper is used. Null senders, or none that
			// match, give null.
			for(Object one : task.senders){
				if(one instanceof SimpleRequestHelper)
					return (SimpleRequestHelper)one;
			}
		}
		return null;
	}
}
