/*
 * Shows five push-notification switches (friend feed, friend request, notice, comment, message)
 * and saves them to the server. initialize binds each row's label and switch, reads the cached
 * user config's "push" object to set the starting states, then starts listening for changes. Every
 * change builds one USERCONF_PUSHSET task that carries all five current states, not only the
 * switch that moved. The fragment registers as a request observer for the user-config category in
 * initialize and unregisters in onDestroy, so onDestroy relies on initialize having set
 * mUserConfigData.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBSwitchView;
import com.alvoria.kaixinbaby.datamodel.KBUserConfigData;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.KXJson;

/**
 * One listener serves all five switches, so onSwitchChanged does not use which switch moved and
 * resends the whole set.
 */
public class KBPushSetFragment extends IKFragment implements
		KBSwitchView.OnSwitchChangeListener {
	private ViewGroup mFriendFeedViewGroup;
	private TextView mFriendFeedTextView;
	private KBSwitchView mFriendFeedSwithchView;

	private ViewGroup mFriendRequestViewGroup;
	private TextView mFriendRequestTextView;
	private KBSwitchView mFriendRequestSwithchView;

	private ViewGroup mNoticeViewGroup;
	private TextView mNoticeTextView;
	private KBSwitchView mNoticeSwitchView;

	private ViewGroup mCommentViewGroup;
	private TextView mCommentTextView;
	private KBSwitchView mCommentSwithchView;

	private ViewGroup mMessageViewGroup;
	private TextView mMessageTextView;
	private KBSwitchView mMessageSwithchView;
	
	/**
	 * The whole user config stored under USERCONF_ALL, and its "push" sub-object, which supplies
	 * the starting switch states.
	 */
	private KXJson mUserConfJson;
	private KXJson mPushConfJson;
	private KBUserConfigData mUserConfigData;
	

	@Override
	protected void initialize(ViewGroup view) {

		setTitle(getString(R.string.title_push_setting));
		enableDefaultBackStackButton();

		// Every row layout reuses the same child ids, setting_pushset_name and
		// setting_pushset_switch, so each label and switch must be looked up inside its own row
		// group rather than the whole view.
		mFriendFeedViewGroup = (ViewGroup) view
				.findViewById(R.id.setting_pushset_friendfeed);
		mFriendRequestViewGroup = (ViewGroup) view
				.findViewById(R.id.setting_pushset_friendrequest);
		mNoticeViewGroup = (ViewGroup) view
				.findViewById(R.id.setting_pushset_notice);
		mCommentViewGroup = (ViewGroup) view
				.findViewById(R.id.setting_pushset_comment);
		mMessageViewGroup = (ViewGroup) view
				.findViewById(R.id.setting_pushset_message);

		mFriendFeedTextView = (TextView) mFriendFeedViewGroup
				.findViewById(R.id.setting_pushset_name);
		mFriendFeedTextView.setText(R.string.setting_pushset_friendfeed);

		mFriendRequestTextView = (TextView) mFriendRequestViewGroup
				.findViewById(R.id.setting_pushset_name);
		mFriendRequestTextView.setText(R.string.setting_pushset_friendrequest);

		mNoticeTextView = (TextView) mNoticeViewGroup
				.findViewById(R.id.setting_pushset_name);
		mNoticeTextView.setText(R.string.setting_pushset_notice);

		mCommentTextView = (TextView) mCommentViewGroup
				.findViewById(R.id.setting_pushset_name);
		mCommentTextView.setText(R.string.setting_pushset_comment);

		mMessageTextView = (TextView) mMessageViewGroup
				.findViewById(R.id.setting_pushset_name);
		mMessageTextView.setText(R.string.setting_pushset_message);

		mFriendFeedSwithchView = (KBSwitchView) mFriendFeedViewGroup
				.findViewById(R.id.setting_pushset_switch);
		mFriendRequestSwithchView = (KBSwitchView) mFriendRequestViewGroup
				.findViewById(R.id.setting_pushset_switch);
		mNoticeSwitchView = (KBSwitchView) mNoticeViewGroup
				.findViewById(R.id.setting_pushset_switch);
		mCommentSwithchView = (KBSwitchView) mCommentViewGroup
				.findViewById(R.id.setting_pushset_switch);
		mMessageSwithchView = (KBSwitchView) mMessageViewGroup
				.findViewById(R.id.setting_pushset_switch);
		
		// Fetches the shared user-config data object by category name; the cast assumes that
		// category holds a KBUserConfigData.
		mUserConfigData = (KBUserConfigData) KXDataManager.getInstance().getDataForCategory("KBUserConfigData");
		// Registers this fragment for the user-config category; the matching unregister in
		// onDestroy uses the same category.
		KXRequestManager.getInstance().registerRequestObserver(this, mUserConfigData.getDataCategory());
		mUserConfJson = mUserConfigData.getKXJsonObjectForDataId(DataIdType.USERCONF_ALL.getValue());
		// Each key in "push" maps to one switch: action to friend feed, and request, notice,
		// comment and message to the like-named switches. onSwitchChanged writes the same keys
		// back.
		mPushConfJson = mUserConfJson.getJsonForKey("push");
		mFriendFeedSwithchView.setSwitchOn(mPushConfJson.getStringForKey("action"));
		mFriendRequestSwithchView.setSwitchOn(mPushConfJson.getStringForKey("request"));
		mNoticeSwitchView.setSwitchOn(mPushConfJson.getStringForKey("notice"));
		mCommentSwithchView.setSwitchOn(mPushConfJson.getStringForKey("comment"));
		mMessageSwithchView.setSwitchOn(mPushConfJson.getStringForKey("message"));

		// Listeners are attached only after the starting states are applied, so setSwitchOn above
		// cannot reach onSwitchChanged.
		this.mFriendFeedSwithchView.setOnSwitchChangeListener(this);
		this.mFriendRequestSwithchView.setOnSwitchChangeListener(this);
		this.mNoticeSwitchView.setOnSwitchChangeListener(this);
		this.mCommentSwithchView.setOnSwitchChangeListener(this);
		this.mMessageSwithchView.setOnSwitchChangeListener(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The category comes from the data object fetched in initialize, so it matches the one
		// passed to registerRequestObserver.
		KXRequestManager.getInstance().unregisterRequestObserver(this, mUserConfigData.getDataCategory());
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {

		return R.layout.setting_pushset_fragment;
	}

	@Override
	public void onSwitchChanged(View swithcView, boolean isOn) {
		
    	// Sends all five states on every change. For example, turning comment off posts action,
    	// request, notice and message with their current values plus comment off.
    	KXDataTask task = KXDataTask.createTask(mUserConfigData.getDataCategory(),
		    		0,
		    		DataIdType.USERCONF_PUSHSET.getValue());
    	task.args.put("action", mFriendFeedSwithchView.isSwitchOnString());
    	task.args.put("request", mFriendRequestSwithchView.isSwitchOnString());
    	task.args.put("notice", mNoticeSwitchView.isSwitchOnString());
    	task.args.put("comment", mCommentSwithchView.isSwitchOnString());
    	task.args.put("message", mMessageSwithchView.isSwitchOnString());
    	// Handing the task to the shared request manager is the only step taken here;
    	// mPushConfJson is not updated locally.
    	KXRequestManager.getInstance().addTask(task);
	}

}
