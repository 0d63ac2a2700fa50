/*
 * Starts the app in two phases through a lazily created singleton. init reads display metrics,
 * resolves the environment URLs, sets up the data, request, image and other modules, and listens
 * for config responses. start then checks the stored access token. With a valid token, activate
 * queues a user-config fetch and either counts a cached user or reloads user info. Request
 * callbacks raise mActivateCount, and activateSucceed runs once it reaches two, or on a failure
 * after at least one. activateSucceed sets up storage, chat, notifications, the upload queue and
 * push, and tells the listener.
 */
package com.alvoria.kaixinbaby.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alvoria.kaixinbaby.activity.KBApplication;
import com.alvoria.kaixinbaby.bizman.LocationMan;
import com.alvoria.kaixinbaby.bizman.PushMan;
import com.alvoria.kaixinbaby.bizman.UploadMan;
import com.alvoria.kaixinbaby.bizman.UserInfoMan;
import com.alvoria.kaixinbaby.chat.logic.KBChatCenter;
import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.kaixinbaby.datamodel.KBLoginData;
import com.alvoria.kaixinbaby.datamodel.KBNotifyData;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.db.DBStorage;
import com.alvoria.kaixinbaby.home.KBTreeConstants;
import com.alvoria.kaixinbaby.ugc.KBUgcWidgetMan;
import com.alvoria.kaixinbaby.util.IKCacheUtils;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kps.core.KpsAgent;
import com.alvoria.sdk.base.KXError;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.net.KXTokenInfo;
import com.alvoria.sdk.net.KXUploadQueueItemsManager;
import com.alvoria.sdk.sharedata.SharedDataUtil;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.overtake.utils.OTLog;

import java.util.HashMap;

public class Initializer extends DataRequester {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static Initializer INSTANCE;

	/**
	 * Substituted for the {ENV} placeholder in every KBEnvironment URL during initEnv.
	 */
	private static String mEnv = "001";
	
	private IInitializer mInitListener;
	private KBApplication mContext;
	/**
	 * Counts confirmed user steps: a cached user found in activate, a USER_ACTIVATE success and a
	 * USER_INFO_MY success; two steps complete activation.
	 */
	private int mActivateCount;

	public interface IInitializer {
		public void onAuthFailed();

		public void onActivateSucceed();

		public void onActivateFail();
	}

	public static Initializer getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Initializer();
		}
		return INSTANCE;
	}

	/**
	 * initEnv runs before initModule and initConfig, which use KXRequestManager only after initEnv
	 * has initialized it with the resolved API prefix.
	 */
	public void init(KBApplication context) {
		mContext = context;
		initDisplay();
		initEnv();
		initModule();
		initConfig();
	}

	public Initializer setInitListener(IInitializer listener) {
		mInitListener = listener;
		return this;
	}

	/**
	 * Resets the step counter so a repeated start counts from zero, then prepares the UGC widget
	 * manager before the token check.
	 */
	public void start() {
		mActivateCount = 0;
		KBUgcWidgetMan.getInstance().init();

		auth();
	}

	private void initModule() {
		// Images are cached in memory and on disc, loaded by a pool of five threads, and the
		// loader's logging is switched off.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mContext.getApplicationContext()).defaultDisplayImageOptions(
				options).threadPoolSize(5).build();
		ImageLoader.getInstance().init(config);
		L.disableLogging();

		KBTreeConstants.init();

		SharedDataUtil.getInstance().init(mContext);

		KpsAgent.init(mContext);
		
		IKCacheUtils.init(mContext);
		
		KXRequestManager.getInstance().registerGlobalJsonHook(UserInfoMan.getInstance());

	}

	private void initDisplay() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		KBLocalDisplay.init(dm);
	}

	private void initEnv() {
		// Placeholders are replaced here, before API_PREFIX is handed to the request manager
		// below.
		KBEnvironment.init(mEnv);

		LogUtil.DEBUG = false;
		// Receives the package that holds the data model classes; categories such as KBLoginData
		// are later fetched from it by name.
		KXDataManager.getInstance().initialize(
				"com.alvoria.kaixinbaby.datamodel");
		KXRequestManager.getInstance().initialize(KBEnvironment.API_PREFIX, mContext);

		LocationMan.getInstance().init(mContext);
	}

	private void initConfig() {
		// Until activate replaces this registration, only KBConfigData responses reach this
		// observer.
		KXRequestManager.getInstance().registerRequestObserver(this, "KBConfigData");
	}

	private void auth() {
		// The token is read from stored login data under the ACCESS_TOKEN id, which is its ordinal
		// plus 100.
		KBLoginData loginData = (KBLoginData) KXDataManager.getInstance()
				.getDataForCategory("KBLoginData");
		KXJson json = loginData
				.getKXJsonObjectForDataId(DataIdType.ACCESS_TOKEN.getValue());
		KXTokenInfo tokenInfo = KXTokenInfo.createToken((HashMap) json.json);
		// A valid token is stored globally and activation begins; otherwise the listener, if set,
		// hears onAuthFailed and nothing is requested.
		if (tokenInfo.isValid()) {
			KBGlobalVars.getInstance().setToken(tokenInfo);
			activate();
		} else {
			if (mInitListener != null) {
				mInitListener.onAuthFailed();
			}
		}
	}

	private void activate() {
		// Clears this observer's earlier registration and listens to the user and user-config
		// categories instead, so the callbacks below see only those.
		KXRequestManager.getInstance().unregisterRequestObserver(this);
		KXRequestManager.getInstance().registerRequestObserver(
				this, "KBUserData");
		KXRequestManager.getInstance().registerRequestObserver(
				this, "KBUserConfigData");
		KXDataTask taskUserConf = KXDataTask.createTask(
				"KBUserConfigData", 0,
				DataIdType.USERCONF_ALL.getValue());
		KXRequestManager.getInstance().addTask(taskUserConf);
		
		KBConfigData.reloadConfigData();

		KBUserData.activate();

		KXJson user = KBUserData.getUserInfo();
		LogUtil.i(this, String.valueOf(user));
		// A cached record counts as a step only if its user entry is non-empty; a null, empty or
		// userless record triggers a reload, and that response supplies the step.
		if (user != null && user.count() > 0) {
			if (user.getJsonForKey("user").count() > 0) {				
				mActivateCount++;
				UserInfoMan.getInstance().init();
				OTLog.i(this, "local user not null " + user.toString());
			}
			else {				
				KBUserData.reloadUserInfo();
				OTLog.i(this, "user is null try to load");
			}
		} else {
			KBUserData.reloadUserInfo();
			OTLog.i(this, "user is null try to load");
		}

	}

	@Override
	public void requestSuccessForTask(KXDataTask task) {
		OTLog.i(this, "requestSuccessForTask");
		// Only KBUserData successes count. For example, a cached user (1) plus USER_ACTIVATE (2)
		// completes activation, as do USER_ACTIVATE plus USER_INFO_MY.
		if (task.dataCategory.equals("KBUserData")) {
			if (task.dataId == DataIdType.USER_ACTIVATE.getValue()) {
				mActivateCount++;
				OTLog.i(this, "USER_ACTIVATE back");
			}

			if (task.dataId == DataIdType.USER_INFO_MY.getValue()) {
				mActivateCount++;
				OTLog.i(this, "USER_INFO_MY back");
			}

			OTLog.i(this, "mActivateCount:" + mActivateCount);
			if (mActivateCount >= 2) {
				OTLog.i(this, "mActivateCount >= 2");
				activateSucceed();
			}
		}
	}

	@Override
	public void requestFailedForTask(KXDataTask task, Throwable error) {
		// An invalid-token code reports an auth failure. Any other failure counts as success once
		// at least one step is done. Before that, only a KBUserData failure aborts, so user-config
		// failures are ignored.
		OTLog.i(this, "requestFailedForTask" + error.toString());
		KXError failError = (KXError) error;
		if (failError.getCode() == ErrorCode.ERROR_CODE_ACCESS_TOKEN_INVALID) {
			mInitListener.onAuthFailed();
		} else {
			if (mActivateCount >= 1) {
				activateSucceed();
			} else if (task.dataCategory.equals("KBUserData")) {
				KXRequestManager.getInstance().unregisterRequestObserver(this);
				mInitListener.onActivateFail();
			}
		}
	}

	private void activateSucceed() {
		// The database uid is set from the global user id before chat starts with the same id.
		DBStorage.setUid(Integer.parseInt(KBGlobalVars.getInstance()
				.getUserId()));
		KBChatCenter.getInstance().init(mContext,
				KBGlobalVars.getInstance().getUserId());

		// Unregistering before notifying means no later response can reach this observer and run
		// activateSucceed a second time.
		KXRequestManager.getInstance().unregisterRequestObserver(this);
		mInitListener.onActivateSucceed();

		// 启动 KBNotifyData
		KBNotifyData.getInstance().start();

		//Upload Manager的初始化
		initQueue();
		
		PushMan.getInstance().run();
		
	}
	
	private void initQueue()
	{		
		// The listener is attached before the queue starts, so every item it processes reports to
		// UploadMan.
		KXUploadQueueItemsManager.getInstance().itemListener = UploadMan.getInstance();
		KXUploadQueueItemsManager.getInstance().start();
	}

}
