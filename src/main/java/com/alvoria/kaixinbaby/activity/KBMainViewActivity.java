/*
 * Main activity. On create it publishes itself as INSTANCE, starts the share and login managers,
 * builds the tab bar, handles a push or IKP intent, checks for updates and starts Initializer with
 * itself as listener. A failed auth sends the user to login; a finished activation, successful or
 * not, enters the current tab. login clears stored login and user data, tokens and pending
 * requests, then pushes the login fragment. A successful login starts Initializer again.
 * onActivityResult sends camera and crop results to the image manager and passes every result to
 * the QQ and Weibo login callbacks.
 */
package com.alvoria.kaixinbaby.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.IKPMan;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.bizman.LoginMan;
import com.alvoria.kaixinbaby.bizman.PushMan;
import com.alvoria.kaixinbaby.bizman.ShareMan;
import com.alvoria.kaixinbaby.common.ActivityRequestCode;
import com.alvoria.kaixinbaby.common.Initializer;
import com.alvoria.kaixinbaby.common.KBConsts;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.datamodel.KBLoginData;
import com.alvoria.kaixinbaby.datamodel.KBNotifyData;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.fragment.KBIntroFragment;
import com.alvoria.kaixinbaby.fragment.KBLoginFragment;
import com.alvoria.kaixinbaby.home.KBMainTab;
import com.alvoria.kaixinbaby.util.KBGuide;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.net.KXTokenInfo;
import com.alvoria.sdk.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class KBMainViewActivity extends CloseBlockerActivity implements Initializer.IInitializer, KBMainTab.IMainTab,
		KBApplication.ILogin {

	/**
	 * Set in onCreate and onStart and cleared in onDestroy. KBPushReceiver reads null to mean
	 * there is no live main activity.
	 */
	public static KBMainViewActivity INSTANCE;

	private KBMainTab mainTab;

	/**
	 * Ignores repeated login calls until onLoginSucceed clears the flag.
	 */
	private boolean mIsInLogin = false;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		INSTANCE = this;

		ShareMan.getInstance().init(this);
		LoginMan.getInstance().init(this);

		setContentView(R.layout.activity_main);

		initUI();

		// On launch the push action is only prepared, not run.
		fromPush(getIntent(), false);

		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0:
					KBIntroFragment.mark(true);
					break;
				default:
					break;
				}
			}
		});

		// The listener is set before start, so the callbacks reach this activity.
		Initializer.getInstance().setInitListener(this).start();

		MobclickAgent.updateOnlineConfig(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		INSTANCE = this;

		// 显示引导
		KBIntroFragment.show();

		LogUtil.i(this, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		KBNotifyData.getInstance().restart();
		KBUserData.activate();

		LogUtil.i(this, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);

		KBNotifyData.getInstance().pause();

		LogUtil.i(this, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		INSTANCE = null;

		LogUtil.i(this, "onDestroy");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		fromPush(intent, true);
	}

	// prepares the push action; it is run right away only when shouldRun is set
	// and a valid token exists.
	private void fromPush(Intent intent, boolean shouldRun) {
		if (intent != null) {
			if (intent.getAction() != null) {
				if (intent.getAction().equals(KBConsts.MAIN_INTENT_ACTION_PUSH)) {
					// "a" carries the JSON "a" value that KBPushReceiver put into the notification
					// intent.
					PushMan.getInstance().prepare(intent.getExtras().getString("a"));

					KXTokenInfo kx_tokenInfo = KBGlobalVars.getInstance().getToken();
					// Runs now only for an intent delivered to a running activity while a valid
					// token is held.
					if (shouldRun && kx_tokenInfo != null && kx_tokenInfo.isValid()) {
						PushMan.getInstance().run();
					}

					// clear the intent to avoid multiple from push action.
					intent.setAction("");
					intent.putExtra("a", "");
				} else if (intent.getAction().equals(KBConsts.MAIN_INTENT_ACTION_IKP)) {
					// The IKP intent starts IKPMan only when baby_verify is present, and it is not
					// cleared.
					String babyVerify = intent.getStringExtra("baby_verify");
					if (babyVerify != null) {
						IKPMan.getInstance().start(babyVerify);
					}
				}
			}
		}
	}

	public void login() {
		if (mIsInLogin)
			return;
		else
			mIsInLogin = true;

		// Local login data, cached categories, tokens and pending requests are all cleared before
		// the login fragment is pushed.
		KBLoginData.clear();
		KBUserData.clear();
		KXDataManager.getInstance().removeDataForCategory("KBUserData");
		KXDataManager.getInstance().removeDataForCategory("KBLoginData");
		KBGlobalVars.getInstance().setToken(null);
		KXRequestManager.getInstance().accessToken = "";
		KXRequestManager.getInstance().kidAccessToken = "";
		KXRequestManager.getInstance().cancelAllRequest();

		tabLeave();
		// The top fragment is read right after the push, and the listener is attached only if it
		// is not null.
		INSTANCE.pushFragmentToPushStack(KBLoginFragment.class, null, true);
		KBLoginFragment fragment = (KBLoginFragment) getTopFragment();
		if (fragment != null) {
			fragment.setLoginListener(this);
		}
	}

	public void logout() {
		// Clears the user session and IKP state first, then reuses the login flow.
		KBUserData.logout();

		IKPMan.getInstance().clear();

		login();
	}

	private void setupHome() {
		// Only a current tab that implements ITabFragment gets onTabEnter.
		if (getCurrentTabFragment() != null && getCurrentTabFragment() instanceof ITabFragment) {
			((ITabFragment) getCurrentTabFragment()).onTabEnter();
		}
	}

	// ////////IInitializer

	@Override
	public void onAuthFailed() {
		login();
	}

	@Override
	public void onActivateSucceed() {
		setupHome();
		KBGuide.getInstance().afterActivate(this);
	}

	@Override
	public void onActivateFail() {
		setupHome();
	}
	
	// ////////////////////////////// ILogin

	@Override
	public void onLoginSucceed() {
		mIsInLogin = false;

		// Starts the init sequence again with the new login, which ends in onActivateSucceed or
		// onActivateFail.
		Initializer.getInstance().setInitListener(this).start();
	}

	// ///////////////////////////

	private void initUI() {
		mainTab = new KBMainTab();
		mainTab.init(this);
		// The app opens on the home tab.
		mainTab.setCurrentTabToRid(R.id.main_home);
	}

	public KBMainTab getMainTab() {
		return mainTab;
	}

	@Override
	public void onTabChanged(int tag) {
		// tag is a tab index into main_fragment_tags; stayInMain then sets the close hint again.
		switchToMainFragment(tag);

		// when switch to main tab, stay in the main tab.
		stayInMain();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			if (resultCode == RESULT_OK) {
				if (requestCode == ActivityRequestCode.Cap_Uni.getValue()
						|| requestCode == ActivityRequestCode.Capcrop_Uni.getValue()) {
					KBImageMan.onCapSucc(requestCode);
				} else if (requestCode == ActivityRequestCode.Crop_Uni.getValue()) {
					if (data != null) {
						// The crop result bitmap comes from the "data" extra.
						Bitmap photo = (Bitmap) data.getExtras().get("data");
						KBImageMan.onCropSucc(photo, requestCode);
					}
				} else if (requestCode == ActivityRequestCode.RequestCodeSendFamilyCreateSms.getValue()) {
					popToRoot();
				}
			}

			// 关于QQ登录回调
			LoginMan.getInstance().getTencent().onActivityResult(requestCode, resultCode, data);
			// weibo authCallback
			LoginMan.getInstance().getWeibo().authorizeCallBack(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
