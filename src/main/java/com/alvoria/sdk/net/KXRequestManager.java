/*
 * Singleton that turns data tasks into HTTP requests on one shared AsyncHttpClient and sends the
 * replies back. addTask asks the category's data provider for a request and skips the network when
 * the provider says no fetch is needed. Otherwise it prefixes relative URLs with the API prefix,
 * cancels a duplicate queued request for type 0 tasks, and queues the request, with device and
 * token fields when the request asks for them. Each queued request keeps its KXDataRequest in
 * userInfo, and every callback reads it back from there. DataPreProcessor parses successful
 * replies off the main thread before hooks, observers and the provider hear the result, while
 * failures go to the provider and observers. initialize must run before any request is built,
 * because the context and prefix are read then.
 */
package com.alvoria.sdk.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.alvoria.sdk.base.KXError;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.simple.JSONValue;

public final class KXRequestManager
{
    /**
     * Result of getNetworkReachableType; any connected network that is not mobile is reported as
     * ReachableViaWiFi.
     */
    public static enum NetworkStatus
    {
        NotReachable,
        ReachableViaWiFi,
        ReachableViaMobile,
    };
    
    private String _apiUrlPrefix;           
    /**
     * Used for package metadata, the device id, connectivity checks, toasts and request creation;
     * null until initialize runs.
     */
    private Context _context;               
    
    /**
     * Sent as access_token by appendPublicArgs only when non-empty, so the empty default leaves it
     * out of requests.
     */
    public String accessToken = "";       
    public String kidAccessToken = "";
    /**
     * Observers keyed by data category; registerRequestObserver keeps each list free of equal
     * duplicates.
     */
    private final HashMap<String, List<KXRequestObserver>> _dataObservers = new HashMap<String, List<KXRequestObserver>>();
                                                            
    /**
     * Run in registration order on each processed reply, before observers and the provider are
     * told of success.
     */
    private final ArrayList<KXGlobalJsonHook> _globalJsonHooks = new ArrayList<KXGlobalJsonHook>();
                                                            
    /**
     * Its httpRequests list is the queue of live requests that lookup, cancel and completion code
     * all scan and prune.
     */
    private final AsyncHttpClient _client;
    
    private KXRequestManager()
    {
        _client = new AsyncHttpClient();
        // Default timeout of 50000 ms, which is 50 seconds, until setRequestTimeOut is called
        // again.
        this.setRequestTimeOut(50000);
    }
    
    private static KXRequestManager _manager;
    
    /**
     * Lazily creates the single instance; synchronized so two first callers can't each build one.
     */
    public synchronized static KXRequestManager getInstance()
    {
        if (_manager == null)
            _manager = new KXRequestManager();
        
        return _manager;
    }
    
    public void setRequestTimeOut(int milliseconds)
    {
        _client.setTimeout(milliseconds);
    }
    
    public void initialize(String apiUrlPrefix, Context context)
    {
        _apiUrlPrefix = apiUrlPrefix;
        _context = context;    
    }
    
    /**
     * Matches a queued request by the identity of its task object and returns null when no queued
     * request carries that task.
     */
    public AsyncHttpRequest getRequestForTask(KXDataTask task)
    {
        
        for (AsyncHttpRequest request : _client.httpRequests)
        {
            KXDataRequest dataRequest = (KXDataRequest) request.userInfo.get("dataRequest");
            if (dataRequest.task == task)
                if (dataRequest.task.dataCategory.equals(task.dataCategory))
                    if (dataRequest.task.dataRequestType == task.dataRequestType)
                        return request;
        }
        return null;
    }
    
    /**
     * Returns the task of the first queued request whose uploaditemid argument equals itemId, or
     * null; itemId must be non-null because equals is called on it.
     */
    public KXDataTask getTaskForItemId(String itemId)
    {
        
        for (AsyncHttpRequest request : _client.httpRequests)
        {
            KXDataRequest dataRequest = (KXDataRequest) request.userInfo.get("dataRequest");
            String requestItemIdString = dataRequest.task.args.get("uploaditemid");
            if (itemId.equals(requestItemIdString))
                return dataRequest.task;
        }
        return null;
    }
    
    /**
     * Returns false both when no fetch is needed and after queuing. Example: when the provider
     * reports that no request is needed, observers get requestSuccessForTask at once and nothing
     * is sent.
     */
    public boolean addTask(KXDataTask task)
    {
        KXBaseData dataProvider = KXDataManager.getInstance().getDataForCategory(task.dataCategory);
        KXDataRequest dataRequest = dataProvider.getDataRequestForTask(task);
        // The provider may hand back a request without a task; attaching this one lets later
        // lookups and callbacks reach it through userInfo.
        if (dataRequest.task == null)
        {
            
            dataRequest.task = task;
        }
        
        if (!dataProvider.needRequestDataForTask(task))
        {
            
            notifyRequestSuccessForTask(task);
            return false;
        }
        // A relative path such as "user/info" becomes the API prefix followed by that path;
        // absolute and localhost URLs are kept as they are.
        if (!dataRequest.url.startsWith("http://") && !dataRequest.url.startsWith("https://") && !dataRequest.url.startsWith("localhost"))
        {
            
            dataRequest.url = _apiUrlPrefix + dataRequest.url;
        }
        
        
        // Matches are gathered and removed after the loop, because removing from the client's list
        // during the for-each would break the iteration.
        ArrayList<AsyncHttpRequest> removedList = new ArrayList<AsyncHttpRequest>();
        for (AsyncHttpRequest request : _client.httpRequests)
        {
            
            // Type 0 requests replace an identical request that is still queued
            if (dataRequest.task.dataRequestType == 0)
            {
                KXDataRequest requestInQueue = (KXDataRequest) request.userInfo.get("dataRequest");
                // KXDataRequest.equals decides whether the new request duplicates the queued one.
                if (requestInQueue.equals(dataRequest))
                {
                    Future<?> future = request.futureRef.get();
                    // A matching request that has no future is kept in the queue, and the new one
                    // is queued beside it.
                    if (future != null)
                    {
                        future.cancel(true);
                        removedList.add(request);
                        LogUtil.i(this, "remove : " + request);
                    }
                        
                }
            }  
        }
        for (AsyncHttpRequest request : removedList)
        {
            _client.httpRequests.remove(request);
        }
        
        
        // URLs starting with localhost are not sent, but the provider has still prepared the
        // request above.
        if (!dataRequest.url.startsWith("localhost"))
            addRequestToQueue(dataRequest);   
        return false;
    }
    
    /**
     * Builds the HTTP call, adds it to the client's queue, registers the upload queue manager as
     * observer for upload-queue tasks, and tells the category's observers the task was added.
     */
    void addRequestToQueue(KXDataRequest dataRequest)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        // Device, version and token fields are added only when the request asks for them; the
        // request's own params are merged in afterwards.
        if (dataRequest.needEnvArgs)
            appendPublicArgs(params);
        
        AsyncHttpRequest request = createRequest(dataRequest, params);
        if (request != null)
            _client.httpRequests.add(request);
        
        KXBaseData data = KXDataManager.getInstance().getDataForCategory(dataRequest.task.dataCategory);
        if (data.isUploadQueueTask(dataRequest.task))
        {
            // This runs for every queued upload, but the duplicate check keeps the manager in the
            // category's list only once.
            registerRequestObserver(KXUploadQueueItemsManager.getInstance(), dataRequest.task.dataCategory);
        }
        
        
        notifyRequestAdded(dataRequest.task);   
    }
    
    /**
     * Fills reqParams with the app version and channel from manifest meta-data, the non-empty
     * tokens, the Android ID, the OS release and the device model. A missing package is only
     * logged, and the two meta-data fields are then left out.
     */
    public void appendPublicArgs(HashMap<String, String> reqParams)
	{
		
		try {
			ApplicationInfo ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
			
			reqParams.put("c_ver", ai.metaData.getString("API_VERSION"));
			reqParams.put("c_channel", ai.metaData.getString("UMENG_CHANNEL"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		 
		if (accessToken != null && accessToken.length() > 0)
		{
			reqParams.put("access_token", accessToken);
		}
		
		if (kidAccessToken != null && kidAccessToken.length() > 0)
		{
			reqParams.put("kid_access_token", kidAccessToken); 
		}
		
		String android_id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		reqParams.put("deviceid", android_id);
		
		// For example, OS release 10 gives c_plat = android_10.
		reqParams.put("c_plat", "android_" + Build.VERSION.RELEASE);
        
        reqParams.put("model", Build.MODEL);
	}
    
    /**
     * Uses GET only for HttpMethod.Get and posts for every other method. The returned request gets
     * a userInfo holding the data request, which all callbacks read back, and its creation time in
     * milliseconds as a string.
     */
    private AsyncHttpRequest createRequest(KXDataRequest request, HashMap<String, String> paramsMap) 
    {  
        RequestParams params = new RequestParams(paramsMap);
    	AsyncHttpRequest asyncRequest;
        if (request.httpMethod == HttpMethod.Get)
        {
        	asyncRequest = createGetRequest(request, params);
        }else
        {
        	asyncRequest = createPostRequest(request, params);
        }
        
        asyncRequest.userInfo = new Hashtable<String, Object>();
        asyncRequest.userInfo.put("dataRequest", request);
        asyncRequest.userInfo.put("time", String.valueOf(System.currentTimeMillis()));
        return asyncRequest;
    }  
    
    /**
     * Copies the request's string params into the shared public ones, then issues the GET with a
     * handler that routes results back into this manager.
     */
    private AsyncHttpRequest createGetRequest(KXDataRequest request, RequestParams params)
    {
        if (request.requestParams != null)
        {
            Iterator<Map.Entry<String, String>> iterator = request.requestParams.entrySet().iterator();   
            Map.Entry<String, String> entry; 
            while(iterator.hasNext())
            { 
                entry = iterator.next(); 
                params.put(entry.getKey(), entry.getValue());
            }
        }
        // Parameters carry access tokens, so only the URL is logged
        LogUtil.i(this, request.url);
        return _client.get(_context, request.url, params, createHandler());
    }
    
    /**
     * Adds the string params, then File or InputStream entries from dataParams, then image
     * entries. Values of other types are skipped without notice, and a file that can't be found is
     * only logged, so the post goes out without it.
     */
    private AsyncHttpRequest createPostRequest(KXDataRequest request, RequestParams params)
    {
    	if (request.requestParams != null)
        {
            Iterator<Map.Entry<String, String>> iterator = request.requestParams.entrySet().iterator();   
            Map.Entry<String, String> entry; 
            while(iterator.hasNext())
            { 
                entry = iterator.next(); 
                params.put(entry.getKey(), entry.getValue());
            }
        }
    	
    	if (request.dataParams != null)
    	{
    		Iterator<Map.Entry<String, Object>> iterator = request.dataParams.entrySet().iterator();   
            Map.Entry<String, Object> entry; 
            
            while (iterator.hasNext())
            {
            	entry = iterator.next();
            	if (entry.getValue() instanceof File)
            	{
					try {
						params.put(entry.getKey(), (File)entry.getValue());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
            	}else if (entry.getValue() instanceof InputStream)
            	{
            		params.put(entry.getKey(), (InputStream)entry.getValue());
            	}                                             
            }
    	}
    	
    	if (request.imageParams != null)
    	{
    		Iterator<Map.Entry<String, Object>> iterator = request.imageParams.entrySet().iterator();   
            Map.Entry<String, Object> entry; 
            
            while (iterator.hasNext())
            {
            	entry = iterator.next();
            	if (entry.getValue() instanceof File)
            	{
					try {
						params.put(entry.getKey(), (File)entry.getValue());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
            	}else if (entry.getValue() instanceof String)
            	{
            		
            		// A string value is read as a file path.
            		File tempFile = new File(entry.getValue().toString());
					try {
						params.put(entry.getKey(), tempFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
            			
            	}else if (entry.getValue() instanceof InputStream)
            	{
            		// A stream is sent with its key as the file name and the type image/jpeg.
            		params.put(entry.getKey(), (InputStream)entry.getValue(), entry.getKey(), "image/jpeg");
            	}                                             
            }
    	}
        // Parameters carry access tokens, so only the URL is logged
        LogUtil.i(this, request.url);
        return _client.post(_context, request.url, params, createHandler());
    }
    
    /**
     * Each request gets its own handler, and each handler passes the finished request to this
     * manager's onSuccess, onFailure or onProgress.
     */
    private AsyncHttpResponseHandler createHandler()
    {
		return new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String content, AsyncHttpRequest request) {
				KXRequestManager.this.onSuccess(content, request);
			}
			
			@Override
			public void onFailure(Throwable error, String content, AsyncHttpRequest request) {
				KXRequestManager.this.onFailure(error, content, request);
			}
			
			@Override
			public void onProgress(long count, long total, AsyncHttpRequest request)
			{
				KXRequestManager.this.onProgress(count, total, request);
			}
		};
    }
    
    /**
     * Loops over a copy of the list, so an observer can register or unregister during the callback
     * without a concurrent modification error.
     */
    public void notifyRequestSuccessForTask(KXDataTask task)
    {
        List<KXRequestObserver> observers = _dataObservers.get(task.dataCategory);
        if (observers == null || observers.size() == 0)
            return ;
        
        
        List<KXRequestObserver> dataObservers = new ArrayList<KXRequestObserver>();
        dataObservers.addAll(observers);
        for(KXRequestObserver dataObserver : dataObservers){
            dataObserver.requestSuccessForTask(task);
        }
    }
    
    public void notifyRequestFailedForTask(KXDataTask task, Throwable error, String info)
    {
    	// The provider hears of the error before any observers, and still hears of it when the
    	// category has no observers.
    	KXBaseData dataProvider = KXDataManager.getInstance().getDataForCategory(task.dataCategory);
    	dataProvider.onError(task, error, info);
    	
        List<KXRequestObserver> observers = _dataObservers.get(task.dataCategory);
        if (observers == null || observers.size() == 0)
            return ;
        
        for(KXRequestObserver dataObserver : observers){
            dataObserver.requestFailedForTask(task, error);
        }
    }
    
    public void notifyRequestDataModify(KXDataTask task)
    {
        List<KXRequestObserver> observers = _dataObservers.get(task.dataCategory);
        if (observers == null || observers.size() == 0)
            return ;
        
        for(KXRequestObserver dataObserver : observers){
            dataObserver.requestDataModifyForTask(task);
        }
    }
    
    public void notifyRequestAdded(KXDataTask task)
    {
        List<KXRequestObserver> observers = _dataObservers.get(task.dataCategory);
        if (observers == null || observers.size() == 0)
            return ;
        
        for(KXRequestObserver dataObserver : observers){
            dataObserver.taskAddedToRequestManager(task);
        }
    }
    
    /**
     * Creates the category's list on first use and adds the observer only if no equal one is
     * already there, so repeat calls change nothing.
     */
    public void registerRequestObserver(KXRequestObserver observer, String dataCategory)
    {
        List<KXRequestObserver> observers = _dataObservers.get(dataCategory);
        if (observers == null)
        {
            observers = new ArrayList<KXRequestObserver>();
            _dataObservers.put(dataCategory, observers);
        }
        
         
        boolean needAdd = true;
        for (KXRequestObserver observerInArray : observers)
        {
            if (observerInArray.equals(observer) )
            {
                needAdd = false;
                break;
            }
        }
        
        if (needAdd)
        {
        	observers.add(observer);
        }
    }
    
    public void unregisterRequestObserver(KXRequestObserver observer, String dataCategory)
    {
        List<KXRequestObserver> observers = _dataObservers.get(dataCategory);
        if (observers != null)
            observers.remove(observer);
    }
    
    /**
     * Removes the observer from every category through the iterator, so it is dropped wherever it
     * appears; emptied lists stay in the map.
     */
    public void unregisterRequestObserver(KXRequestObserver observer)
    {
        Collection<List<KXRequestObserver>> values = _dataObservers.values();
        Iterator<List<KXRequestObserver>> iterator = values.iterator();
        while(iterator.hasNext())
        {
            List<KXRequestObserver> list = iterator.next();
            Iterator<KXRequestObserver> observerIterator = list.iterator();
            while(observerIterator.hasNext())
            {
                KXRequestObserver kxRequestObserver = observerIterator.next();
                if (observer.equals(kxRequestObserver)) {
                    observerIterator.remove();
                }
            }
        }
    }
    
    /**
     * Adds a hook only once; registering an equal hook again is ignored.
     */
    public void registerGlobalJsonHook(KXGlobalJsonHook jsonHook)
    {
        if (_globalJsonHooks.indexOf(jsonHook) == -1)
            _globalJsonHooks.add(jsonHook);
    }
    
    public void unregisterGlobalJsonHook(KXGlobalJsonHook jsonHook)
    {
        if (_globalJsonHooks.indexOf(jsonHook) != -1)
            _globalJsonHooks.remove(jsonHook);
    }
    
    public void clearAllGlobalJsonHooks()
    {
        _globalJsonHooks.clear();
    }

    /**
     * A request shared by several senders keeps running until its last sender leaves. Example:
     * with senders {A, B}, cancelling A leaves {B} and the request runs on; cancelling B then
     * empties the set, cancels the future and removes the request.
     */
    public void cancelAllTasksBySender(Object sender)
    {
        ArrayList<AsyncHttpRequest> allRequests = _client.httpRequests;
        ArrayList<AsyncHttpRequest> removedList = new ArrayList<AsyncHttpRequest>();
        
    	Iterator<AsyncHttpRequest> iterator = allRequests.iterator();
    	while (iterator.hasNext())
    	{
    		AsyncHttpRequest request = iterator.next();
    		KXDataRequest dataRequest = (KXDataRequest) request.userInfo.get("dataRequest");
    		if (dataRequest.task.senders.contains(sender))
    		{
    			dataRequest.task.senders.remove(sender);
    			
    	        if (dataRequest.task.senders.size() == 0)
    	        {
    	        	Future<?> future = request.futureRef.get();
    	        	if (future != null)
    	        		future.cancel(true);
    	        	removedList.add(request);
    	        }
    		}
    	}
    	
    	
    	for (AsyncHttpRequest request : removedList)
        {
            _client.httpRequests.remove(request);
        }
    }
    
    /**
     * Cancels every future that exists and empties the queue, so requests without a future are
     * removed as well.
     */
    public void cancelAllRequest()
    {
    	ArrayList<AsyncHttpRequest> allRequests = _client.httpRequests;
        ArrayList<AsyncHttpRequest> removedList = new ArrayList<AsyncHttpRequest>();
        
    	Iterator<AsyncHttpRequest> iterator = allRequests.iterator();
    	while (iterator.hasNext())
    	{
    		AsyncHttpRequest request = iterator.next();
    		Future<?> future = request.futureRef.get();
	        if (future != null)
	        {
	        	future.cancel(true);
	        }
	        removedList.add(request);
    	}
    	
    	
    	for (AsyncHttpRequest request : removedList)
        {
            _client.httpRequests.remove(request);
        }
    }

	/**
	 * Passes upload byte counts to the task's progress handler, if it has one.
	 */
	public void onProgress(long count, long total, AsyncHttpRequest request) {
		
		KXDataRequest dataRequest = (KXDataRequest) request.userInfo.get("dataRequest");
		KXDataTask task = dataRequest.task;
		if (task.uploadProgressHandler != null)
			task.uploadProgressHandler.updateProgress(count, total);
	}

	/**
	 * With no provider for the category the reply is dropped; otherwise parsing and provider
	 * processing run on a background thread, and the results are delivered in onPostExecute.
	 */
	public void onSuccess(String content, AsyncHttpRequest request) {
		
		KXDataRequest dataRequest = (KXDataRequest) request.userInfo.get("dataRequest");
		KXBaseData dataProvider = KXDataManager.getInstance().getDataForCategory(dataRequest.task.dataCategory);

		if (dataProvider == null)
		{
			this._client.httpRequests.remove(request);
		} else {
			DataPreProcessor task = new DataPreProcessor(dataProvider, content, request);
			task.execute();
		}
	}
	
	/**
	 * A transport failure gives the provider and observers an error coded 0, with the raw body as
	 * info, removes the request, and shows a long toast with the same message.
	 */
	public void onFailure(Throwable error, String content, AsyncHttpRequest request)
	{
		KXDataRequest dataRequest = (KXDataRequest) request.userInfo.get("dataRequest");
		notifyRequestFailedForTask(dataRequest.task, new KXError("KaiXinErrorDomain", "网络链接错误", 0), content);
		
		this._client.httpRequests.remove(request);

		Toast.makeText(_context, "网络链接错误", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * No active network, or one not connected, gives NotReachable; the mobile type gives
	 * ReachableViaMobile; any other connected type counts as WiFi.
	 */
	public KXRequestManager.NetworkStatus getNetworkReachableType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
		{
			return KXRequestManager.NetworkStatus.NotReachable;
		}
		
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return KXRequestManager.NetworkStatus.ReachableViaMobile;
		
		return KXRequestManager.NetworkStatus.ReachableViaWiFi;
	}

	public String getApiUrlPrefix() {
		return _apiUrlPrefix;
	}
	
	/**
	 * Parses the body and lets the provider process it in doInBackground, then reports the outcome
	 * on the main thread in onPostExecute.
	 */
	private class DataPreProcessor extends AsyncTask<Void,Void,Boolean>
	{
		/**
		 * Stays null for a null or empty body, or when json-simple can't parse it; onPostExecute
		 * uses that null to choose the network error.
		 */
		private Object jsonObject;
		private KXBaseData mDataProvider;
		private String mContent;
		private AsyncHttpRequest mRequest; 
		private KXJson rawData;
		
		public DataPreProcessor(KXBaseData dataProvider, String content, AsyncHttpRequest request)
		{
			mDataProvider = dataProvider;
			mContent = content;
			mRequest = request;
		}
	
		/**
		 * Returns true only if the provider accepts the parsed data; any exception is logged and
		 * reported as false.
		 */
		protected Boolean doInBackground(Void... params) {
			
			boolean processed = false;
			
			try {
				if (mContent != null && mContent.length() > 0)
					jsonObject = JSONValue.parse(mContent);
				rawData = KXJson.createJson(jsonObject);
				
				KXDataRequest dataRequest = (KXDataRequest) mRequest.userInfo.get("dataRequest");
				
				KXBaseData dataProvider = KXDataManager.getInstance().getDataForCategory(dataRequest.task.dataCategory);
				// The category may have been removed since onSuccess checked for its provider.
				if (dataProvider == null)
				{
					_client.httpRequests.remove(mRequest);
					return processed;
				}
				
				
				if (rawData != null)
				{
					LogUtil.i(this, rawData.toString());
				}
				
				processed = dataProvider.processHttpRequest(rawData, mRequest);
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			return processed;
		}
		
		protected void onPostExecute(Boolean processed)
		{
			
			KXDataRequest dataRequest = (KXDataRequest) mRequest.userInfo.get("dataRequest");
			// Hooks, the success path and the failure path all read the reply's result object.
			KXJson json = rawData.getJsonForKey("result");
			
			if (processed)
			{
				for(KXGlobalJsonHook hook : _globalJsonHooks){
                    hook.globalJsonHook(json, dataRequest.task);
                }
                
                notifyRequestSuccessForTask(dataRequest.task);
                mDataProvider.onSucc(json, dataRequest.task);
			}
			else
			{
				KXError error;
				// An empty or unparsable body is reported as a network error and shown in a toast.
				if (jsonObject == null)
				{
					error = new KXError("KaiXinErrorDomain", "网络链接错误", 0);
					Toast.makeText(_context, "网络链接错误", Toast.LENGTH_LONG).show();
				}else{
					// When processing failed, a ret of 0 is reported as invalid JSON along with
					// the result text; any other ret becomes the error code with the server's
					// error string. Example: ret 102 with error "expired" gives a KXError coded
					// 102.
					int ret = json.getIntForKey("ret");
					if (ret == 0)
	                	error = new KXError("KaiXinErrorDomain", "json数据不合法，json:" + json.toString(), 0);
	                else
	                	error = new KXError("KaiXinErrorDomain", json.getStringForKey("error"), ret);
				}
				
                notifyRequestFailedForTask(dataRequest.task, error, mContent);
			}
			
			// The request leaves the queue on both paths, after the provider and observers have
			// been told.
			_client.httpRequests.remove(mRequest);
		}
	}
}
