/*
 * Posts user-generated items (notes, audio, photos, albums, videos) to the server and chains
 * batched photo and album uploads. getDataRequestForTask builds the POST for each queued task,
 * choosing by dataId whether userInfo travels as form data or as image files. isUploadQueueTask
 * marks every task of this class as an upload-queue item, and getUploadQueueItemDetailInfoForTask
 * picks the icon shown for it. onSucc passes the created action to KBUgcWidgetMan and, for photo
 * and album ids, asks it for the next upload, so the next item is requested only after the
 * previous one succeeds. The static helpers fetch, delete, report or comment on an existing action
 * through one-off SimpleRequestHelper requests.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.ugc.KBUgcWidgetMan;
import com.alvoria.kaixinbaby.util.HashMapWrapper;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXUploadQueueItemDetailInfo;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;

import java.util.HashMap;

public class KBUgcData extends KBBaseData
{
	/**
	 * Extra dataIds for the queued, multi-item variants of photo, album and video posts; they are
	 * 105, 106 and 107, each one above the last.
	 */
	public static int UgcDataId_Add_Photo_Queue = 105;
	public static int UgcDataId_Add_Album_Queue = UgcDataId_Add_Photo_Queue + 1;
	public static int UgcDataId_Add_Video_Queue = UgcDataId_Add_Album_Queue + 1;
	
	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) 
	{
		// Every dataId caches its data as a map, which processJson casts to HashMap.
		return HashMap.class;
	}
	
	
    @Override
    public KXUploadQueueItemDetailInfo getUploadQueueItemDetailInfoForTask(KXDataTask task)
    {
    	// Starts from the base detail info and only overrides the icon; ids not listed below keep
    	// whatever icon the base class set.
    	KXUploadQueueItemDetailInfo detailInfo = super.getUploadQueueItemDetailInfoForTask(task);
    	
    	//Image params
    	if (task.dataId == UGCType.photo
    		|| task.dataId == UGCType.album
    		|| task.dataId == UGCType.video
    		|| task.dataId == UgcDataId_Add_Photo_Queue
    		|| task.dataId == UgcDataId_Add_Album_Queue
    		|| task.dataId == UgcDataId_Add_Video_Queue)
    	{
    		// For image and video posts the icon is the local file being uploaded; if userInfo has
    		// no "ufile" entry, mIcon becomes null.
    		String filePath = (String) task.userInfo.get("ufile");
    		detailInfo.mIcon = filePath;
    	}
    	else if (task.dataId == UGCType.audio)
    		detailInfo.mIcon = "message_icon_audio.png"; //Raw img
    	else if (task.dataId == UGCType.note)
    		detailInfo.mIcon = "message_icon_note.png";
    	
    	return detailInfo;
    }

	@SuppressWarnings("unchecked")
	@Override
	public boolean processJson(KXJson json, KXDataTask task)
	{
		super.processJson(json, task);
		
		// Merges the whole response at top level into the cached map: keys from earlier responses
		// stay unless the new one overwrites them.
		HashMap<String,Object> existMap = (HashMap<String,Object>)getKXJsonObjectForDataId(task.dataId).json;
		HashMap<String,Object> newMap = (HashMap<String,Object>)json.json;
		
		existMap.putAll(newMap);
		
		return true;
	}

	@Override
	public void onSucc(KXJson rawData, KXDataTask task) 
	{
		super.onSucc(rawData, task);
		
		if (task.dataId == UGCType.note
			|| task.dataId == UGCType.audio
			|| task.dataId == UGCType.photo
			|| task.dataId == UGCType.album
			|| task.dataId == UGCType.video)
    	{
    		// Expects the response shaped as {"data":{"action":{...}}}; the new action's "uid" is
    		// stored in task.args as action_id before the widget manager and next-upload calls
    		// receive the task.
    		KXJson actionJson = rawData.getJsonForKey("data").getJsonForKey("action");
    		task.args.put("action_id", actionJson.getStringForKey("uid"));
    		
    		KBUgcWidgetMan.getInstance().onUgcSendSucc(actionJson, task);
    		
    		// Only single photo and album posts go on to the next item in the batch. Note, video and
    		// audio posts stop here.
    		if (task.dataId == UGCType.photo)
    			KBUgcWidgetMan.getInstance().uploadNextPhoto(task);
    		else if (task.dataId == UGCType.album)
    			KBUgcWidgetMan.getInstance().uploadNextAlbum(task);
    	}
		else if (task.dataId == UgcDataId_Add_Photo_Queue)
		{
			// Queued batch tasks only move the batch forward; they do not report a created action.
			KBUgcWidgetMan.getInstance().uploadNextPhoto(task);
		}
		else if (task.dataId == UgcDataId_Add_Album_Queue)
		{
			KBUgcWidgetMan.getInstance().uploadNextAlbum(task);
		}
		else if (task.dataId == UgcDataId_Add_Video_Queue)
		{
			
		}
	}


	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) 
	{
		KXDataRequest request = new KXDataRequest();
		request.task = task;
		request.url = "action/add.json";
		// The default URL and method; only the queued photo and album ids switch to another
		// endpoint below.
		request.httpMethod = HttpMethod.Post;

		//Default has bao_id param
		if (task.dataId == UGCType.audio) 		
			request.dataParams.putAll(task.userInfo);
		else if (task.dataId == UGCType.album
					|| task.dataId == UGCType.photo)
			request.imageParams.putAll(task.userInfo);
		else if (task.dataId == UgcDataId_Add_Photo_Queue 
					|| task.dataId == UgcDataId_Add_Album_Queue)
		{
			// Queued photos and albums use the multi-photo endpoint, with userInfo sent as image
			// files. Note and video ids and the video queue send no userInfo, only args.
			request.url = "action/multiphoto.json";
			request.imageParams.putAll(task.userInfo);
		}
		
		// bao_id is put first so that a "bao_id" entry in task.args overrides the global baby id.
		request.requestParams.put("bao_id", KBGlobalVars.getInstance().getBabyId());
		request.requestParams.putAll(task.args);
		
		return request;
	}

	@Override
	public boolean isUploadQueueTask(KXDataTask task) 
	{
		// Every task handled here, whatever its dataId, goes through the upload queue.
		return true;
	}
	
	
	public static void getInfo(String actionId, AfterRequestHandler handler)
	{
		// Final copy so the anonymous request preparer can capture the id.
		final String thatId = actionId;
		
		SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {
			
			@Override
			public void prepareRequest(KXDataRequest request) 
			{
				request.url = "action/item.json";
				request.httpMethod = HttpMethod.Get;
				request.requestParams.put("action_id", thatId);
			}
		} ,handler);
		
		// The request is built inside prepareRequest, only when the helper runs it.
		helper.query();
	}
	
	/**
	 * Deletes an action by id with a POST; the outcome goes to the given handler.
	 */
	public static void delete(String actionId, AfterRequestHandler handler)
	{
		final String thatId = actionId;
		
		SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {
			
			@Override
			public void prepareRequest(KXDataRequest request) 
			{
				request.url = "action/delete.json";
				request.requestParams.put("action_id", thatId);
				request.httpMethod = HttpMethod.Post;
			}
		} ,handler);
		
		helper.query();
	}
	
	/**
	 * Reports an action by id with a POST; the outcome goes to the given handler.
	 */
	public static void report(final String actionId, AfterRequestHandler handler)
	{
		SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {
			
			@Override
			public void prepareRequest(KXDataRequest request) 
			{
				request.url = "action/report.json";
				request.requestParams.put("action_id", actionId);
				request.httpMethod = HttpMethod.Post;
			}
		} ,handler);
		
		helper.query();
	}
	
	/**
	 * Add comment
	 * @param actionId
	 * @param content
	 * @param toReplyId
	 * @param handler
	 */
	public static void comment(final String actionId, final String content, final String toReplyId, AfterRequestHandler handler)
	{
		SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() 
		{
			
			@Override
			public void prepareRequest(KXDataRequest request) 
			{
				request.url = "comment/add.json";
				request.httpMethod = HttpMethod.Post;
				request.requestParams.put("action_id", actionId);
				// The comment text is not sent raw: it is wrapped as a JSON object {"word":
				// content} and sent in the "content" parameter. to_reply_id is added only when
				// non-empty, so a null or "" id posts a top-level comment.
				request.requestParams.put("type", "0");
				
				HashMapWrapper hashWrapper = new HashMapWrapper();
				hashWrapper.put("word", content);
				
				if (!Utils.isNullOrEmpty(toReplyId))
					request.requestParams.put("to_reply_id", toReplyId);
				
				request.requestParams.put("content", hashWrapper.toJsonString());
			}
		} ,handler);
		
		helper.query();
	}

}
