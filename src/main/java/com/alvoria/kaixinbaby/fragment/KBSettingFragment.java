/*
 * Builds the settings screen. initialize looks up three shared data objects (user, user config and
 * app config), registers this fragment as a request observer for each category, binds the row
 * views and wires click handlers that push sub-pages, open the browser, clear the cache or log
 * out. loadData runs from onActivityCreated, and again from onBack when a packet arrives. It
 * starts requests for user info and user config, then draws the user, baby, badge and version
 * sections from the JSON already in memory. When a request succeeds, requestSuccessForTask swaps
 * in the new JSON for that category and redraws the matching sections. onDestroy unregisters the
 * same three categories.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.bizman.UserInfoMan;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.KBEnvironment;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.kaixinbaby.datamodel.KBUserConfigData;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.util.IKCacheUtils;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.DialogUtil;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.base.OTFragmentActivity;

import java.util.HashMap;

/**
 * 设置主界面
 */
public class KBSettingFragment extends IKFragment {
	
	// -----------------------------------------
	// Private fields
	private KBUserData mUserData;
	/**
	 * Starts as the user data's info JSON and is replaced by the USER_INFO_MY object whenever a
	 * KBUserData request succeeds; loadInfo, loadBabyInfo, loadInsingia and the badge click
	 * handler all read it.
	 */
	private KXJson mUserJson;
	private KBUserConfigData mUserConfigData;
	/**
	 * User-config JSON that loadBase reads pushcount and bindcount.bind from; it is replaced by
	 * the USERCONF_ALL object when a KBUserConfigData request succeeds.
	 */
	private KXJson mUserConfJson;
	private KBConfigData mConfigData;
	/**
	 * App config JSON, read once in initialize; loadOther takes lastversion.version from it to
	 * decide whether the new-version marker shows.
	 */
	private KXJson mConfJson;
	
	private View mInfoView;
    private View mBabyInfoView;
    private View mBasePush;
    private View mBaseSns;
    private View mBasePrivacy;
    private View mOtherVersion;
    private View mOtherSuggest;
    private View mOtherHelp;
    private View mOtherInvite;
    private Button mLogoutButton;
    
    // Private fields for views in view
    private KBAvatarView mUserAvatarView;
    private TextView mUserNameTextView;
    private TextView mFollowTextView;
    private TextView mUserIdTextView;
    private TextView mBabyNameTextView;
    private TextView mBabyAgeTextView;
    private KBAvatarView mBabyAvatarView;
    private ViewGroup mInsigniaView;
    private ViewGroup mInsigniaListView;
    private TextView mInsignLable;
    /**
     * Label text as set by the layout, kept so that loadInsingia can put it back after it has been
     * replaced by the no-badge message.
     */
    private CharSequence mInsignLableText;
    private TextView mPushNumTextView;
    private TextView mSnsNumTextView;
    private TextView mVersionTextView;
    private ImageButton mVersionButton;
    private RelativeLayout mCacheView;
    private TextView mCacheSizeTextView;
    
    // -----------------------------------------
    @Override
    protected int getLayoutId() {
        return R.layout.setting_fragment;
    }
    
    @Override
    protected void initialize(ViewGroup contentView) {
        enableDefaultBackStackButton();
        setTitle(getString(R.string.title_setting));
        
        // 数据对象
        mUserData = (KBUserData)KXDataManager.getInstance().getDataForCategory("KBUserData");
        mUserJson = mUserData.getInfoJson();
        // 用户相关设置对象
        mUserConfigData = (KBUserConfigData) KXDataManager.getInstance().getDataForCategory("KBUserConfigData");
        mUserConfJson = mUserConfigData.getKXJsonObjectForDataId(DataIdType.USER_INFO_MY.getValue());
        // 系统相关设置对象
        mConfigData = (KBConfigData) KXDataManager.getInstance().getDataForCategory("KBConfigData");
        mConfJson = mConfigData.getConfigData();
        
        // These registrations are what route request results to requestSuccessForTask; each one is
        // matched by an unregister call in onDestroy.
        KXRequestManager.getInstance().registerRequestObserver(this,
        		mUserData.getDataCategory());
        KXRequestManager.getInstance().registerRequestObserver(this,
        		mUserConfigData.getDataCategory());
        KXRequestManager.getInstance().registerRequestObserver(this,
        		mConfigData.getDataCategory());
        
        mInfoView = contentView.findViewById(R.id.setting_info);
        mInfoView.setOnClickListener(mUserInfoClickHandler);
        mBabyInfoView = contentView.findViewById(R.id.setting_babyinfo);
        mBabyInfoView.setOnClickListener(mBabyInfoClickHandler);
        mInsigniaView = (ViewGroup)contentView.findViewById(R.id.setting_insignia);
        mInsigniaView.setOnClickListener(new View.OnClickListener() {
         	/*
			 * 进入赚取勋章页，展示的是自己获得的勋章
			 */
			@Override
			public void onClick(View v) {
				// Opens the badge page for the signed-in user's own uid, read from the current
				// mUserJson at click time.
				KBEarningFragment.show(getContext(), mUserJson.getJsonForKey("user").getStringForKey("uid"));
				
			}
        });
        mBasePush = contentView.findViewById(R.id.setting_base_push);
        mBasePush.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pushFragmentToPushStack(KBPushSetFragment.class, 0, true);
			}
        });
        mBaseSns = contentView.findViewById(R.id.setting_base_sns);
        mBaseSns.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	pushFragmentToPushStack(KBFriendAddBySns.class, 0, true);
            }
            
        });
        mBasePrivacy = contentView.findViewById(R.id.setting_base_privacy);
        mBasePrivacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pushFragmentToPushStack(KBPrivacySetFragment.class, 0, true);
			}
        	
        });
        mOtherVersion = contentView.findViewById(R.id.setting_other_version);
        mOtherVersion.setOnClickListener(new View.OnClickListener() {

        	/*
			 * 在浏览器中打开网站
			 */
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with an http URI lets the system choose an app to open the page; it
				// is started from the fragment's context.
				String url = "http://baby.example";
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
				getContext().startActivity(myIntent);
				
			}
        });
        mOtherSuggest = contentView.findViewById(R.id.setting_other_sugget);
        mOtherSuggest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pushFragmentToPushStack(KBSuggestFragment.class, 0, true);		
			}
        	
        });
        mOtherHelp = contentView.findViewById(R.id.setting_other_help);
        mOtherHelp.setOnClickListener(new View.OnClickListener() {

        	/**
        	 * 点击进入帮助单页webview
        	 */
			@Override
			public void onClick(View v) {
				// KBWebViewFragment receives the page address under the key url.
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("url", KBEnvironment.URL_HELPER);
				pushFragmentToPushStack(KBWebViewFragment.class, hashMap, true);
				
			}
        });
        mOtherInvite = contentView.findViewById(R.id.setting_other_invite);
        mOtherInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pushFragmentToPushStack(KBInviteFlowerFragment.class, null, true);
			}
        });
        // The avatars reuse the row handlers, so tapping the picture or the row opens the same
        // edit page.
        mUserAvatarView = (KBAvatarView)mInfoView.findViewById(R.id.setting_info_logo);
        mUserAvatarView.setCustomClickHandler(mUserInfoClickHandler);
        mUserNameTextView = (TextView)mInfoView.findViewById(R.id.setting_info_name);
        mFollowTextView = (TextView)mInfoView.findViewById(R.id.setting_info_follow);
        mUserIdTextView = (TextView)mInfoView.findViewById(R.id.setting_info_id);
        mBabyAvatarView = (KBAvatarView)mBabyInfoView.findViewById(R.id.setting_babyinfo_logo);
        mBabyAvatarView.setCustomClickHandler(mBabyInfoClickHandler);
        mBabyNameTextView = (TextView)mBabyInfoView.findViewById(R.id.setting_babyinfo_name);
        mBabyAgeTextView = (TextView)mBabyInfoView.findViewById(R.id.setting_babyinfo_age);
        mInsigniaListView = (ViewGroup)contentView.findViewById(R.id.setting_insignia_list);
        mInsignLable = (TextView)contentView.findViewById(R.id.tv_setting_insigaia);
        // Captured here, before any load call can overwrite the label.
        mInsignLableText = mInsignLable.getText();
        mPushNumTextView = (TextView)mBasePush.findViewById(R.id.dis_num);
        mSnsNumTextView = (TextView)mBaseSns.findViewById(R.id.dis_num);
        mVersionTextView = (TextView)mOtherVersion.findViewById(R.id.setting_other_version_num);
        mVersionButton = (ImageButton)mOtherVersion.findViewById(R.id.setting_other_newversion);
        mCacheView = (RelativeLayout)mViewGroup.findViewById(R.id.setting_other_clear_cache);
        mCacheSizeTextView = (TextView)mViewGroup.findViewById(R.id.setting_other_cache_size); 
        // The cache size is shown as soon as the page is built; the click handler below reads it
        // again after clearing.
        mCacheSizeTextView.setText(IKCacheUtils.getCachedSize());
        mCacheView.setOnClickListener(new View.OnClickListener() {
        	
        	/*
        	 * 清除缓存
        	 */
			@Override
			public void onClick(View arg0) {
				IKCacheUtils.clearCachedData();
				// The size is read again after clearing so the label shows what is left.
				mCacheSizeTextView.setText(IKCacheUtils.getCachedSize());
			}
		});
        mLogoutButton = (Button)contentView.findViewById(R.id.setting_logout);
        mLogoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.showMsgDlgStd(getContext(), 0, R.string.confirm_logout, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only from the dialog's button: this page is popped first, then
						// logout is handed to the main activity's static instance.
						popTopFragment();
						KBMainViewActivity.INSTANCE.logout();
					}
				});
			}
        });
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadData reads the views and JSON fields assigned in initialize, so those must already
        // be set when it runs here.
        loadData();
    }
    
    @Override
    public void onDestroy() {
        // Unregisters the same three categories that initialize registered, so results stop
        // reaching this fragment once it is destroyed.
        KXRequestManager.getInstance().unregisterRequestObserver(this,
        		mUserData.getDataCategory());
        KXRequestManager.getInstance().unregisterRequestObserver(this,
        		mUserConfigData.getDataCategory());
        KXRequestManager.getInstance().unregisterRequestObserver(this,
        		mConfigData.getDataCategory());
        super.onDestroy();
    }
    
    // View.OnClickListener for mInfoView & mUserAvatarView
    private View.OnClickListener mUserInfoClickHandler
    		= new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
			pushFragmentToPushStack(KBSetUserInfoFragment.class, 0, true);
        }
    };
    
    // View.OnClickListener for mBabyInfoView & mBabyAvatarView
    private View.OnClickListener mBabyInfoClickHandler
    		= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
			pushFragmentToPushStack(KBSetBabyInfoFragment.class, 0, true);
        }
    };
	
	private void loadData() {
		// Starts the requests, then draws right away from the JSON already held; fresh values
		// arrive later through requestSuccessForTask.
		UserInfoMan.getInstance().requestUserInfo();
		// loadBase is not called from loadData, so the push and SNS counts are drawn only after
		// this user-config task succeeds.
		KXDataTask taskUserConf = KXDataTask.createTask(mUserConfigData.getDataCategory(), 0, DataIdType.USERCONF_ALL.getValue());
		KXRequestManager.getInstance().addTask(taskUserConf);
		loadInfo();
		loadBabyInfo();
		loadInsingia();
		loadOther();
	}
	
	// 加载设置用机主信息
	private void loadInfo() {
		// Fields come from the user object; the avatar URL is fitted to a width scaled from 36 dp
		// and drawn as a rounded rectangle.
		KXJson userInfo = mUserJson.getJsonForKey("user");
		mUserAvatarView.setUser(userInfo.getIntForKey("gender"),
				KXImageManager
						.getUrlFit(userInfo.getStringForKey("logo"),
								KBLocalDisplay
										.getScaledWidthPixelsByDP(36)),
				KBAvatarView.AvatarType.RoundRect);
		mUserNameTextView.setText(mUserJson.getJsonForKey("user").getStringForKey("nick_name") );
		mUserIdTextView.setText("ID:"+mUserJson.getJsonForKey("user").getStringForKey("uid"));
		//加载总的关注度
		mFollowTextView.setText(mUserJson.getJsonForKey("user").getJsonForKey("score").getStringForKey("score"));
	}

	// 加载设置用宝宝信息
	private void loadBabyInfo() {
		// 取babys列表中的第一项
		KXJson babyInfo = mUserJson.getJsonForKey("babys").getJsonForIndex(0);
		// Only the first entry of the babys array is shown; its avatar is fitted to the same 36 dp
		// width and drawn as a circle.
		mBabyAvatarView.setUser(babyInfo.getIntForKey("gender"),
				KXImageManager.getUrlFit(babyInfo.getStringForKey("logo"),
								KBLocalDisplay.getScaledWidthPixelsByDP(36)),
				KBAvatarView.AvatarType.CircleBaby);
		mBabyNameTextView.setText(mUserJson.getJsonForKey("babys").getJsonForIndex(0).getStringForKey("name") );
		mBabyAgeTextView.setText(mUserJson.getJsonForKey("babys").getJsonForIndex(0).getStringForKey("age_str") );
	}

	private void loadInsingia() {
		KXJson insigniaJson = mUserJson.getJsonForKey("user").getJsonForKey("badge");
		// Old icons are removed first, so repeated loads from loadData or requestSuccessForTask do
		// not stack duplicates.
		mInsigniaListView.removeAllViews();
		// At most five badges are drawn: a count of 8 gives 5 icons, a count of 3 gives 3, and 0
		// switches the label to the no-badge text.
		int disCount = insigniaJson.count()<=5?insigniaJson.count():5;
		if (disCount == 0) {
			mInsignLable.setText(getString(R.string.setting_insignia_label_noinsignia));
		}else {
			// Restores the layout's label in case an earlier load with no badges replaced it.
			mInsignLable.setText(mInsignLableText);
			// One params object is shared by every icon. Its 28 by 28 size (56 px on a 640 px wide
			// screen) and the left margin are both scaled from design dp.
			int size = KBLocalDisplay.getScaledWidthPixelsByDesignDP(28);
			LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(size, size);
			ly.setMargins(KBLocalDisplay.getScaledWidthPixelsByDesignDP(12), 0, 0, 0);
			for (int i = 0; i < disCount; i++) {
				// Each icon's URL is loaded into its view through the shared ImageLoader instance.
				ImageView disView = new ImageView(getContext());
				ImageLoader.getInstance().displayImage(insigniaJson.getJsonForIndex(i).getStringForKey("icon"), disView);
				disView.setLayoutParams(ly);
				mInsigniaListView.addView(disView);
			}
		}
	}

	private void loadBase() {
		// Both values are integers turned into strings; bindcount is a nested object whose bind
		// field holds the count shown.
		mPushNumTextView.setText(String.valueOf(mUserConfJson.getIntForKey("pushcount")));
		mSnsNumTextView.setText(String.valueOf(mUserConfJson.getJsonForKey("bindcount").getIntForKey("bind")));
	}

	private void loadOther() {
		// getContext returns null when the fragment is not attached; the version section is then
		// left as it was.
		Context context = getContext();
		if (context != null) {
			String newVersionString = mConfJson.getJsonForKey("lastversion").getStringForKey("version");
			// If the package lookup fails, versionString stays empty, so the comparison below
			// shows the marker.
			String versionString = "";
			// find version of client kaixinbaby
			try {
				PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
				if (info != null) {
					versionString = info.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			mVersionTextView.setText(versionString);
			// Plain string equality, not an ordering: installed 2.0 against server 2.1 shows the
			// marker, 2.1 against 2.1 hides it, and a null on either side shows it.
			if (versionString != null && newVersionString != null && versionString.equals(newVersionString)) {
				mVersionButton.setVisibility(View.INVISIBLE);
			}else{ 
				mVersionButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void requestSuccessForTask(KXDataTask task) {
        // Results are matched by category name; KBConfigData results pass through both branches
        // and change nothing.
        if(task.dataCategory.equals("KBUserData")){
            // The user, baby and badge sections are redrawn here.
            mUserJson = mUserData.getKXJsonObjectForDataId(DataIdType.USER_INFO_MY.getValue());
            loadInfo();
            loadBabyInfo();
            loadInsingia();
        }else if(task.dataCategory.equals("KBUserConfigData")){
			// A successful user-config task is the only path that runs loadBase.
			mUserConfJson = mUserConfigData.getKXJsonObjectForDataId(DataIdType.USERCONF_ALL.getValue());
            loadBase();
        }
	}

	/**
	 * Failures are ignored; the screen keeps whatever it last drew.
	 */
	@Override
	public void requestFailedForTask(KXDataTask task, Throwable error) {
		
	}
	
	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		super.onBack(protocol);
		// A non-null packet from a page returning to this one triggers a full reload; a null
		// packet leaves the screen unchanged.
		if(protocol!=null){
			loadData();
		}
	}
}
