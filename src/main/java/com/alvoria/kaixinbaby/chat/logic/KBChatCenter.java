/*
 * Keeps one chat hub per process that stores sent and received messages through DBStorage and
 * talks to the server over two AsyncHttpClient instances. pullClient receives and sendClient
 * sends, acknowledges and logs out. init must run before open. The first open fetches offline
 * messages page by page until a page comes back empty, then long-polls with the returned login
 * data, and each "inform" or "refresh" reply starts the next poll. While running, pull failures
 * restart from the offline fetch after five seconds. Chat observers keyed by peer uid, plus one
 * message-box observer, are told about new, sent and failed messages.
 */
package com.alvoria.kaixinbaby.chat.logic;

import android.content.Context;
import android.os.Handler;

import com.alvoria.kaixinbaby.common.KBChatUser;
import com.alvoria.kaixinbaby.common.KBEnvironment;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.db.DBStorage;
import com.alvoria.kaixinbaby.message.KBMessageDetailItem;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;
import com.alvoria.sdk.utils.LogUtil;
import com.alvoria.sdk.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

import org.json.simple.JSONValue;

public class KBChatCenter {
	public interface IMsgBoxObserver
	{
		void updateMessageBox();
	}
	
	public interface IChatObserver
	{
		void receiveNewMessage(KBMessageDetailItem newmsg);
		void sendMessageSucc(long fakeid, long realid);
		void sendMessageFail(long fakeid);
	}
	
	/**
	 * Created on first call; its fields stay unset until init is called.
	 */
	private static KBChatCenter instance = null;
	public static KBChatCenter getInstance()
	{
		if(instance == null)
		{
			instance = new KBChatCenter();
		}
		return instance;
	}
	
	/**
	 * Every paging call here uses the same PAGE_SIZE of 30.
	 */
	public ArrayList<KBMessageDetailItem> refreshMessageBox()
	{
		return DBStorage.getMessageStorage().getMsgBoxFirstPage(PAGE_SIZE);
	}
	
	/**
	 * The storage picks where the next page starts from the given user.
	 */
	public ArrayList<KBMessageDetailItem> loadMoreMessageBox(KBChatUser user)
	{
		return DBStorage.getMessageStorage().getMsgBoxNextPage(PAGE_SIZE, user);
	}
	
	public ArrayList<KBMessageDetailItem> refreshMessageFinalList(Long uid)
	{
		return DBStorage.getMessageStorage().getFirstPage(uid, PAGE_SIZE);
	}
	
	/**
	 * The uid, time and 30-item page size are handed to storage, which picks the next page.
	 */
	public ArrayList<KBMessageDetailItem> loadMoreMessageFinal(Long uid, long time)
	{
		return DBStorage.getMessageStorage().getNextPage(uid, time, PAGE_SIZE);
	}
	
	/**
	 * The peer and a local copy of the message are stored before any network call, so observers
	 * can show it at once; msg.news_id is the local id that a successful send later swaps for the
	 * server id.
	 */
	public void sendMessage(String text, KXJson fuser)
	{
		DBStorage.getMessageUserStorage().addUser(fuser);
		KBMessageDetailItem msg = DBStorage.getMessageStorage().saveUploadMsg(text, fuser);
		
		// -1 marks the message as still being sent
		msg.status = -1;
		IChatObserver chatObserver = observerMap.get(fuser.getLongForKey("uid"));
		if (chatObserver != null)
		{
			chatObserver.receiveNewMessage(msg);	
		}
		
		if (msgBoxObserver != null) {
			msgBoxObserver.updateMessageBox();
		}
		
		// The local news_id travels with the request as "fakeid" so the reply can be matched to
		// the stored row.
		httpCommitMessage(text, fuser.getLongForKey("uid"), msg.news_id);
	}
	
	/**
	 * Touches neither storage nor observers; reusing the old news_id means a success updates the
	 * same stored row.
	 */
	public void resendMessage(String text, long uid, long news_id) {
		httpCommitMessage(text, uid, news_id);
	}
	
	public void setMsgAllRead(long uid) {
		DBStorage.getMessageStorage().setAllRead(uid);
		
		if (msgBoxObserver != null) {
			msgBoxObserver.updateMessageBox();
		}
	}
	
	/**
	 * Reference-counted: only the call that moves openCount from 0 to 1 can start pulling, and
	 * later calls just count up. Without init the clients are null, so the count becomes 1 but
	 * nothing is fetched.
	 */
	public void open()
	{
		if (openCount > 0)
		{
			openCount ++;
			return;
		}
		
		openCount = 1;
		
		if (isRunning)
			return;
		
		if (sendClient == null || pullClient == null)
			return;
		
		isRunning = true;
		fetchOfflineMessage();
	}
	
	/**
	 * At zero, isRunning turns false, which stops fetchOfflineMessage, startPollingMessage and
	 * errorRetry from issuing or arming further requests, and a logout is sent.
	 */
	public void close()
	{
		openCount --;
		if (openCount == 0) {
			isRunning = false;
			
			if (sendClient == null || pullClient == null)
				return;
			
			logout();
		}
	}
	
	/**
	 * Replaces observerMap, dropping earlier observers; addChatObserver, removeChatObserver and
	 * sendMessage all read it, so init must come first. new Handler() binds to the calling
	 * thread's Looper, where retries will run.
	 */
	public void init(Context context, String userId) {
		this.context = context;
		isRunning = false;
		openCount = 0;
		optUid = userId;
		handler = new Handler();
		observerMap = new Hashtable<Long, IChatObserver>();
		
		setupHttpContext();
	}
	
	/**
	 * The first observer for a uid wins; a second registration is ignored until
	 * removeChatObserver.
	 */
	public void addChatObserver(IChatObserver observer, long uid) {
		if (observerMap.get(uid) == null) {
			observerMap.put(uid, observer);
		}
	}
	
	public void removeChatObserver(long uid) {
		observerMap.remove(uid);
	}
	
	public void setMsgBoxObserver(IMsgBoxObserver observer) {
		this.msgBoxObserver = observer;
	}
	
	/**
	 * The params map is kept in userInfo as "reqparams" so onSendSuccess and onSendFailure can
	 * read "fuid" back to find the observer.
	 */
	private void httpCommitMessage(String text, long uid, long news_id)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		
		KXRequestManager.getInstance().appendPublicArgs(params);
		
		params.put("fuid", String.valueOf(uid));
		params.put("message", text);
		
		RequestParams requestParams = new RequestParams(params);
		String url = String.format("%s%s", KBEnvironment.API_PREFIX, "message/send.json");
		AsyncHttpRequest request = makePostRequest(sendClient, url, requestParams, createSendHandler());
		request.userInfo.put("fakeid", news_id);
		request.userInfo.put("reqparams", params);
		request.userInfo.put(SEND_CLIENT_REQ_TYPE, SEND_CLIENT_REQ_TYPE_SEND_MSG);
	}
	
	/**
	 * Only pullClient gets the 60000 ms timeout; sendClient keeps the library default.
	 */
	private void setupHttpContext()
	{
		pullClient = new AsyncHttpClient();
		pullClient.setTimeout(TIME_OUT);
		sendClient = new AsyncHttpClient();
	}
	
	/**
	 * Called again by onPullSuccess while pages are non-empty, so offline messages drain page by
	 * page before polling starts.
	 */
	private void fetchOfflineMessage() {
		
		// Retries scheduled before close land here and stop.
		if (!isRunning) {
			LogUtil.w(this, "I should not fetch offline msg because not running");
			return;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		KXRequestManager.getInstance().appendPublicArgs(params);
		RequestParams requestParams = new RequestParams(params);
		requestParams.put("cate", "3");
		requestParams.put("num", "35");
		requestParams.put("feedback", "1");
		String localUrl = String.format("%s%s", KBEnvironment.API_PREFIX, "news/list.json");
		 
		
		AsyncHttpRequest request = makeGetRequest(pullClient, localUrl, requestParams, createPullHandler());
		request.userInfo.put(REQUEST_TYPE, REQUEST_TYPE_OFFLINE_MSG);
	}
	
	/**
	 * Builds the long-poll URL from the login data's host, cookie and seq. The stamp is current
	 * seconds plus a random 0–9999, e.g. 1000 gives 1000 to 10999.
	 */
	private void startPollingMessage(KXJson loginData)
	{
		if (!isRunning) {
			LogUtil.w(this, "I should not poll msg because not running");
			return;
		}
		
		if (loginData != null) 
		{
			String stamp = String.valueOf(Utils.getCurrentTimeInSecond().longValue() + new Random().nextInt(10000));
			String web = loginData.getStringForKey("web");
			String cookie = loginData.getStringForKey("cookie");
			int seq = loginData.getIntForKey("seq");
			// A negative seq is sent as 0.
			if (seq <= 0)
				seq = 0;
			
			
			
			String localUrl = String.format("http://%s/k/%s/%s/%d?app=baobei&wait=900", web, stamp, optUid, seq);
			
			// The header is set on the client itself, so it also goes with later pullClient
			// requests.
			pullClient.addHeader("Cookie", String.format("wpresence=%s", cookie));
			
			AsyncHttpRequest request = makeGetRequest(pullClient, localUrl, null, createPullHandler());
			request.userInfo.put(REQUEST_TYPE, REQUEST_TYPE_ONLINE_MSG);
			// Kept with the request so the reply handler can advance seq and poll again with the
			// same data.
			request.userInfo.put(LOGIN_DATA, loginData);
		}
	}
	
	private void logout() {
		String rawUrl = String.format("%s%s", KBEnvironment.API_PREFIX, "message/logout.json");
		HashMap<String, String> params = new HashMap<String, String>();
		KXRequestManager.getInstance().appendPublicArgs(params);
		RequestParams requestParams = new RequestParams(params);
		
		AsyncHttpRequest request = makeGetRequest(sendClient, rawUrl, requestParams, createSendHandler());
		request.userInfo.put(SEND_CLIENT_REQ_TYPE, SEND_CLIENT_REQ_TYPE_LOGOUT);
	}
	
	/**
	 * Takes each item's o.news_id and posts them comma-joined, e.g. 11 and 12 become "11,12"; an
	 * empty array sends nothing.
	 */
	private void replyReceivedMessage(KXJson msg) {
		String messageids[] = new String[msg.count()];
		if (msg.count() > 0) {
			for (int i = 0; i < msg.count(); ++i) {
				String news_id = msg.getJsonForIndex(i).getJsonForKey("o").getStringForKey("news_id");
				messageids[i] = news_id;
			}
			
			HashMap<String, String> params = new HashMap<String, String>();
			KXRequestManager.getInstance().appendPublicArgs(params);
			String messageIdsTag = KXTextUtil.join(messageids, ",");
			params.put("messageids", messageIdsTag);
			RequestParams rp = new RequestParams(params);
			String localUrl = String.format("%s%s", KBEnvironment.API_PREFIX, "message/received.json");
			
			AsyncHttpRequest request = makePostRequest(sendClient, localUrl, rp, createSendHandler());
			request.userInfo.put(SEND_CLIENT_REQ_TYPE, SEND_CLIENT_REQ_TYPE_SEND_ACK);
		}
	}
	
	/**
	 * Both wrappers pass the stored context, tying each request to it.
	 */
	private AsyncHttpRequest makeGetRequest(AsyncHttpClient client, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return client.get(context, url, params, responseHandler);
	}

	private AsyncHttpRequest makePostRequest(AsyncHttpClient client, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return client.post(context, url, params, responseHandler);
	}
	
	private AsyncHttpResponseHandler createSendHandler() {
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content, AsyncHttpRequest request) {
				onSendSuccess(content, request);
			}
			
			@Override
			public void onFailure(Throwable error, String content, AsyncHttpRequest request) {
				onSendFailure(error, content, request);
			};
		};
	}
	
	/**
	 * A reply counts as success only if it parses to non-empty JSON with result.ret 0; anything
	 * else goes through onSendFailure. For a sent message, the server id in result.data replaces
	 * the local id in storage before the observer hears of it.
	 */
	public void onSendSuccess(String content, AsyncHttpRequest request) {
		KXJson jret = KXJson.createJson(JSONValue.parse(content));
		if (jret.count() == 0 || jret.getJsonForKey("result").getIntForKey("ret") != 0) {
			onSendFailure(null, content, request);
		}
		else {
			Hashtable<String, Object> infos = request.userInfo;
			int reqType = (Integer)infos.get(SEND_CLIENT_REQ_TYPE);
			if (reqType == SEND_CLIENT_REQ_TYPE_LOGOUT) {
				;//not handle
			}
			else if (reqType == SEND_CLIENT_REQ_TYPE_SEND_ACK) {
				;//not handle
			}
			else if (reqType == SEND_CLIENT_REQ_TYPE_SEND_MSG) {
				long realId = jret.getJsonForKey("result").getLongForKey("data");
				long fakeid = (Long)infos.get("fakeid");
				HashMap<String, String> reqparams = (HashMap<String, String>)infos.get("reqparams");
				DBStorage.getMessageStorage().updateMessage(fakeid, realId);	
				
				long uid = Long.parseLong(reqparams.get("fuid"));
				IChatObserver chatObserver = observerMap.get(uid);
				if (chatObserver != null) {
					chatObserver.sendMessageSucc(fakeid, realId);
				}
			}
			
			// Each path drops the finished request from the client's list, the failure path inside
			// onSendFailure.
			sendClient.httpRequests.remove(request);
		} 
	}
	
	/**
	 * Only sent messages notify an observer; logout and ack failures are dropped, and storage
	 * keeps the row under its local id.
	 */
	private void onSendFailure(Throwable error, String content, AsyncHttpRequest request) {
		Hashtable<String, Object> infos = request.userInfo;
		int reqType = (Integer)infos.get(SEND_CLIENT_REQ_TYPE);
		if (reqType == SEND_CLIENT_REQ_TYPE_LOGOUT) {
			;//not handle
		}
		else if (reqType == SEND_CLIENT_REQ_TYPE_SEND_ACK) {
			;//not handle
		}
		else if (reqType == SEND_CLIENT_REQ_TYPE_SEND_MSG) {
			long fakeid = (Long)infos.get("fakeid");
			HashMap<String, String> reqparams = (HashMap<String, String>)infos.get("reqparams");
			long uid = Long.parseLong(reqparams.get("fuid"));
			IChatObserver chatObserver = observerMap.get(uid);
			if (chatObserver != null) {
				chatObserver.sendMessageFail(fakeid);
			}
		}
		
		sendClient.httpRequests.remove(request);
	}
	
	private AsyncHttpResponseHandler createPullHandler() {
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content, AsyncHttpRequest request) {
				onPullSuccess(content, request);
			}
			
			@Override
			public void onFailure(Throwable error, String content, AsyncHttpRequest request) {
				onPullFailure(error, content, request);
			};
		};
	}
	
	/**
	 * Both request types must carry result.ret 0, otherwise a retry is scheduled. Offline pages
	 * with items are stored and the next page fetched; an empty page hands its login data to
	 * polling. Poll replies are dispatched on "t"; any other value issues no further request.
	 */
	private void onPullSuccess(String content, AsyncHttpRequest request) {
		KXJson jret = KXJson.createJson(JSONValue.parse(content));
		
		if (jret.count() == 0 || jret.getJsonForKey("result").getIntForKey("ret") != 0) {
			errorRetry();
			pullClient.httpRequests.remove(request);
		}
		else {
			Hashtable<String, Object> infos = request.userInfo;
			String reqType = (String)infos.get(REQUEST_TYPE);
			
			if (reqType.equals(REQUEST_TYPE_OFFLINE_MSG)) {
				KXJson data = jret.getJsonForKey("result").getJsonForKey("data");
				KXJson list = data.getJsonForKey("list");
				if (list.count() > 0) {
					handleNewMessages(list);
					fetchOfflineMessage();
				}
				else {
					KXJson loginJson = data.getJsonForKey("login");
					int seq = loginJson.getIntForKey("seq");
					// A seq of 0 becomes 1 before the first poll.
					if (seq == 0)
						seq = 1;
					loginJson.putForKey("seq", seq);
					startPollingMessage(loginJson);
				}
			}
			else if (reqType.endsWith(REQUEST_TYPE_ONLINE_MSG)) {
				String status = jret.getStringForKey("t");
				if (status.equals("error")) {
					errorRetry();
				}
				else if (status.equals("inform")) {
					KXJson msg = jret.getJsonForKey("infos");
					handleNewMessages(msg);
					KXJson loginData = (KXJson)infos.get(LOGIN_DATA);
					int seq = loginData.getIntForKey("seq");
					// seq advances by the number of delivered items, e.g. seq 5 with 3 infos polls
					// next with 8.
					loginData.putForKey("seq", seq+msg.count());
					
					startPollingMessage(loginData);
				}
				else if (status.equals("refresh")) {
					KXJson loginData = (KXJson)infos.get(LOGIN_DATA);
					startPollingMessage(loginData);
				}
			}
			
			pullClient.httpRequests.remove(request);
		}
	}
	
	/**
	 * Any transport failure, offline or poll, goes through the same delayed restart.
	 */
	private void onPullFailure(Throwable error, String content, AsyncHttpRequest request) {
		errorRetry();
		
		pullClient.httpRequests.remove(request);
	}
	
	/**
	 * An item is saved as read (1) when an observer for its sender is registered, else as unread
	 * (0). Items whose "o" is empty are skipped here, but the whole array is still acknowledged
	 * after the single message-box update.
	 */
	private void handleNewMessages(KXJson msgArray) {
		
		for (int idx = 0; idx < msgArray.count(); ++idx) {
			KXJson msgdata = msgArray.getJsonForIndex(idx);
			KXJson udata = msgdata.getJsonForKey("o");
			if (udata.count() > 0) {
				KXJson userJson = udata.getJsonForKey("user");
				DBStorage.getMessageUserStorage().addUser(userJson);
				
				String myUid = KBGlobalVars.getInstance().getUserId();
				Long uid = udata.getJsonForKey("user").getLongForKey("uid");
				IChatObserver chatObserver = observerMap.get(uid);
				int bRead = 0;
				if (chatObserver != null) {
					bRead = 1;
				}
				
 				KBMessageDetailItem detail = DBStorage.getMessageStorage().saveDownloadMsg(Long.parseLong(myUid), udata, bRead);
 				if (chatObserver != null) {
 					chatObserver.receiveNewMessage(detail);
 				}
			}
		}
		
		if (msgBoxObserver != null) {
			msgBoxObserver.updateMessageBox();
		}
		
		replyReceivedMessage(msgArray);
	}
	
	/**
	 * Waits 5000 ms and restarts from the offline fetch, not the poll. isRunning is checked here
	 * and again when the fetch fires, so a close in between cancels it.
	 */
	private void errorRetry() {
		if (isRunning) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fetchOfflineMessage();
				}
			}, 5000);
		}
	}
	
	/**
	 * True from a successful first open until close brings openCount to zero.
	 */
	private boolean isRunning;
	private Context context;
	private AsyncHttpClient pullClient;
	private AsyncHttpClient sendClient;
	private Handler handler;
	private Hashtable<Long, IChatObserver> observerMap;
	private IMsgBoxObserver msgBoxObserver;
	/**
	 * Number of open calls not yet matched by close.
	 */
	private int openCount;
	private String optUid;

	/**
	 * Pull timeout in milliseconds.
	 */
	private static int TIME_OUT = 60000;
	private static int PAGE_SIZE = 30;
	
	/**
	 * Keys and values stored in pull requests' userInfo to tell offline pages from poll replies.
	 */
	private static String REQUEST_TYPE = "request_type";
	private static String REQUEST_TYPE_OFFLINE_MSG = "offline_msg";
	private static String REQUEST_TYPE_ONLINE_MSG = "online_msg";
	
	private static String LOGIN_DATA = "login_data";
	
	/**
	 * Send-client request kinds, stored in userInfo and read back as Integer by both send
	 * handlers.
	 */
	private static String SEND_CLIENT_REQ_TYPE = "send_client_req_type";
	private static int SEND_CLIENT_REQ_TYPE_LOGOUT = 1;
	private static int SEND_CLIENT_REQ_TYPE_SEND_MSG = 2;
	private static int SEND_CLIENT_REQ_TYPE_SEND_ACK = 3;
}
