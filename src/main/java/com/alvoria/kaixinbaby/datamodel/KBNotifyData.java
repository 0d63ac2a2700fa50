/*
 * A singleton that tracks notification counts. It registers as a global JSON hook and polls on a
 * 30-second timer. Any response carrying a non-empty "notify" object replaces the stored counts
 * and is passed to each registered handler. Every reward with a positive score shows a floating
 * flower. Each hook call restarts the timer. Poller either reschedules (when paused) or sends a
 * polling request, whose response comes back through the hook. start() must run once to register
 * the hook and schedule the first poll.
 */
package com.alvoria.kaixinbaby.datamodel;

import android.os.Handler;

import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.customview.KBFloatFlower;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXGlobalJsonHook;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.Iterator;

public class KBNotifyData implements KXGlobalJsonHook {
	
	public interface NotifyDataChangeHandler {
		public void onNotifyDataChange(KXJson newNotifyData);
	}
	
	private static KBNotifyData mInstance = null;
	private Runnable mPoller = new Poller();
	/**
	 * Created with the instance, so it binds to the Looper of the thread that first calls
	 * getInstance. That thread must have a Looper, and polls run on it.
	 */
	private Handler mPollingHandler = new Handler();
	private ArrayList<NotifyDataChangeHandler> mHandlerList = new ArrayList<NotifyDataChangeHandler>();
	private KXJson mNotifyData = KXJson.createJson(null);
	private boolean mHasStart;
	/**
	 * pause() only stops requests; the timer keeps firing and rescheduling while paused.
	 */
	private boolean mWorking = true;
	
	private KBNotifyData() {}
	
	public static KBNotifyData getInstance() {
		if (KBNotifyData.mInstance == null) {
			KBNotifyData.mInstance = new KBNotifyData();
		}
		return KBNotifyData.mInstance;
	}
	
	public void start() {
		// Repeated calls do nothing, so the hook is registered once.
		if (!mHasStart) {
			mHasStart = true;
			KXRequestManager.getInstance().registerGlobalJsonHook(this);
			startForPolling();
		}
	}
	
	private void startForPolling() {
		/** 移除尚未执行的轮询 */
		mPollingHandler.removeCallbacks(mPoller);
		/** 30秒钟轮询一次 */
        mPollingHandler.postDelayed(mPoller, 30000);
	}
	
	public void registerHandler(NotifyDataChangeHandler handler) {
		// A handler already in the list is not added twice.
		if (mHandlerList.indexOf(handler) == -1) {
			mHandlerList.add(handler);
		}
	}
	
	public void pause(){
		mWorking = false;
	}
	
	public void restart(){
		mWorking = true;
	}
	
	public void unregisterHandler(NotifyDataChangeHandler handler) {
		if (mHandlerList.indexOf(handler) != -1) {
			mHandlerList.remove(handler);
		}
	}
	
	private void setNotifyData(KXJson notifyData) {
		mNotifyData = notifyData;
		notifyObservers();
	}
	
	private void notifyObservers() {
		// The list is iterated directly, so handlers must not register or unregister from inside
		// the callback.
		for (Iterator<NotifyDataChangeHandler> iterator = mHandlerList.iterator(); iterator.hasNext();) {
			NotifyDataChangeHandler handler = iterator.next();
			handler.onNotifyDataChange(mNotifyData);
		}
	}
	
	public void clearNotifyNum(String category){
		// Zeroes one count locally and tells handlers. The next notify data from the server
		// replaces it.
		mNotifyData.putForKey(category, 0);
		notifyObservers();
	}
	
	/** 获取各种提醒数字 */
	public String getNotifyNum(String type) {
		// "baoku_unread" sums baike_unread and event_unread, and "unread" sums request, notice,
		// comment and message. Any other type reads its own key. Sums above 99 show as "99+": for
		// example 3+40+60+0 = 103 gives "99+", while 99 gives "99".
		int num = 0;
		if ("baoku_unread".equals(type)) {
			num = getSum(new String[]{"baike_unread", "event_unread"});
		} else if ("unread".equals(type)) {
			num = getSum(new String[]{"request", "notice", "comment", "message"});
		} else {
			num = mNotifyData.getIntForKey(type);
		}
		return num > 99 ? "99+" : String.valueOf(num);
	}
	
	private int getSum(String[] types) {
		int sum = 0;
		for (int i = 0; i < types.length; i++) {
			int num = mNotifyData.getIntForKey(types[i]);
			sum += num;
		}
		return sum;
	}
	
	/** 处理轮询返回的有用户数据 notify 的格式为
	 	notify =     {
	        baike_unread = 0;
	        comment = 0;
	        event_unread = 0;
	        guest_unread = 0;
	        latestid = 1337846971;
	        message = 0;
	        notice = 0;
	        request = 0;
	        total = 0;
	      };
	 */
	public void globalJsonHook(KXJson json, KXDataTask task) {
        // Any response restarts the 30-second wait, not only polling responses.
        startForPolling();
		KXJson notifyData = json.getJsonForKey("notify");
		// Responses without notify data leave the stored counts and handlers untouched.
		if (notifyData.count() != 0) {
			setNotifyData(notifyData);
			// 处理应援的飘花 	reward =     (
		    //      {
		    //        score = 5;
		    //        sname = "\U52a8\U8ba91";
		    //        type = loveStage;
		    //        typeid = 3a993342797c35d178429967bd361a23;
		    //      }
		    //    );
			KXJson reward = notifyData.getJsonForKey("reward");
			int count = reward.count();
			// score 为0的话不用提醒
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					int score = reward.getJsonForIndex(i).getIntForKey("score");
					// Entries whose score is zero or less are skipped. Each positive entry shows
					// its own flower on the main activity's static instance.
					if (score > 0) {
						KBFloatFlower.theOnlyOne().show(KBMainViewActivity.INSTANCE, String.valueOf(score));
					}
				}
			}
			
		}
	}
	
	private class Poller implements Runnable {
		public void run() {
			if(!mWorking){
				// While paused, only the next tick is scheduled.
				startForPolling();
			} else {
				SimpleRequestHelper requestHelper = new SimpleRequestHelper(new PrepareRequestHandler() {
					public void prepareRequest(KXDataRequest request) {
						request.url = "user/polling.json";
			            request.httpMethod = HttpMethod.Get;
			            // Sends the latestid from the last notify data. This branch schedules
			            // nothing itself; the next poll comes only when globalJsonHook sees a
			            // response.
			            request.requestParams.put("latestid", mNotifyData.getStringForKey("latestid"));
					}
				});
				requestHelper.query();
			}
		}
	}

}
