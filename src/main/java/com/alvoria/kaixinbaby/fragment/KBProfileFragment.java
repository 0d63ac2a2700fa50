/*
 * Shows another user's profile: parent and baby avatars and names, the latest photo and video
 * thumbnails, up to five badges, per-type content counts and the friend or family action buttons.
 * show() pushes it with a user KXJson that must hold "uid". initialize() binds views and click
 * handlers, and onStart() sends one profile request whose "data" node goes to updateView().
 * updateView() fills mParentInfo, mBabyInfo, mHasBaby and mIsFamily, which the avatar taps and the
 * delete and request actions read later. After a successful delete or request, the buttons are
 * redrawn from a local relation value, not by reloading the profile.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.bizman.UserInfoMan;
import com.alvoria.kaixinbaby.common.KBFriend;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.datamodel.KBFriendActData;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.DialogUtil;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.base.OTFragmentActivity;
import com.overtake.utils.LocalDisplay;

import java.util.ArrayList;

public class KBProfileFragment extends IKFragment {
	// UI components
	private KBAvatarView mParentAvatar;
	private KBAvatarView mBabyAvatar;
	private TextView mParentNameTextView;
	private TextView mParentIDTextView;
	private TextView mBabyNameTextView;
	private TextView mBabyAgeTextView;
	private ImageView mPhotoImageView;
	private ImageView mVideoImageView;
	private TextView mUgcPhotoInfoTextView;
	private TextView mUgcVideoInfoTextView;
	private TextView mUgcNoteInfoTextView;
	private TextView mUgcAudioInfoTextView;
	private TextView mInsignaiaTextView;
	private ViewGroup mEarningViewContainer;
	private Button mSendMessageButton;
	private Button mDeleteFriendButton;
	private Button mRequestFriendButton;
	
	// 父母的节点信息
	private KXJson mParentInfo;
	// 宝宝的节点信息
	private KXJson mBabyInfo;
	private boolean mHasBaby;
	private boolean mIsFamily;
	private KXJson mUseInfo;
	
	/**
	 * Keeps the profile request to one per fragment instance even though onStart() can repeat.
	 */
	private boolean mHasStrat = false;
	
	@Override
	protected int getLayoutId() {
		return R.layout.profile_fragment;
	}
	
	public static void show(Context context, KXJson userInfo) {		
		((OTFragmentActivity)context).pushFragmentToPushStack(KBProfileFragment.class, userInfo, false, 0);
	}
	
	@Override
	protected void initialize(ViewGroup layout) {
		// The KXJson passed to show(); its "uid" drives the profile request, the earnings screen,
		// chat and the own-profile check in showButtons().
		mUseInfo = (KXJson)mDataIn;
		
		enableDefaultBackStackButton();
		setTitle(getString(R.string.title_profile));
		// 头像
		mParentAvatar = (KBAvatarView) layout.findViewById(R.id.logo_profile_parent);
		mBabyAvatar = (KBAvatarView) layout.findViewById(R.id.logo_profile_baby);
		mParentAvatar.setCustomClickHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The photo viewer opens only once updateView() has stored the parent's JSON on
				// the avatar.
				KXJson parentUser = mParentAvatar.userJson;
				if (parentUser != null) {
					ArrayList<String> pics = new ArrayList<String>();
					pics.add(parentUser.getStringForKey("logo"));
					KBViewPhotoFragment.showUrls(KBProfileFragment.this.getContext(), pics, 0);
				}
			}
		});
		mBabyAvatar.setCustomClickHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mHasBaby becomes true only after a profile with a non-empty baby node loads, so
				// earlier taps, and taps for users with no baby, do nothing.
				if (mHasBaby) {
					ArrayList<String> pics = new ArrayList<String>();
					pics.add(mBabyInfo.getStringForKey("logo"));
					KBViewPhotoFragment.showUrls(KBProfileFragment.this.getContext(), pics, 0);
				}
			}
		});
		// 昵称
		mParentNameTextView = (TextView) layout.findViewById(R.id.tv_profile_parent_nick_name);
		// 账号
		mParentIDTextView = (TextView)layout.findViewById(R.id.tv_profile_parent_id);
		// 宝宝昵称
		mBabyNameTextView = (TextView) layout.findViewById(R.id.tv_profile_baby_nick_name);
		// 宝宝年龄
		mBabyAgeTextView = (TextView) layout.findViewById(R.id.tv_profile_baby_age);
		// 照片图片
		mPhotoImageView = (ImageView) layout.findViewById(R.id.iv_profile_photo);
		// 视频图片
		mVideoImageView = (ImageView) layout.findViewById(R.id.iv_profile_video);
		// UGC照片信息
		mUgcPhotoInfoTextView = (TextView) layout.findViewById(R.id.tv_profile_photo);
		// UGC视频信息
		mUgcVideoInfoTextView = (TextView) layout.findViewById(R.id.tv_profile_video);
		// UGC日志信息
		mUgcNoteInfoTextView = (TextView) layout.findViewById(R.id.tv_profile_note);
		// UGC声音信息
		mUgcAudioInfoTextView = (TextView) layout.findViewById(R.id.tv_profile_audio);
		// 奖章
		mInsignaiaTextView = (TextView) layout.findViewById(R.id.tv_profile_insigaia);
		// 奖章容器
		mEarningViewContainer = (ViewGroup) layout.findViewById(R.id.ly_earning_container);
		// "华丽的战绩"
		layout.findViewById(R.id.ly_profile_earning).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 进入"华丽的战绩"
				KBEarningFragment.show(getContext(), mUseInfo.getStringForKey("uid"));
			}
		});
		// 删除好友
		mDeleteFriendButton = (Button) layout.findViewById(R.id.btn_profile_delete_friend);
		// 请求添加好友
		mRequestFriendButton = (Button) layout.findViewById(R.id.btn_profile_request_friend);
		//私聊
		mSendMessageButton = (Button)layout.findViewById(R.id.btn_profile_send_message);
		
		mDeleteFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteFriendOrRemoveFamily();
			}
		});
		// 请求加为好友
		mRequestFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestFriend();
			}
		});
		mSendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 KBChatFragment.show(getContext(), mUseInfo);
			}
		});	
	}

	
	@Override
	public void onStart() {
		super.onStart();
		
		if (!mHasStrat) {
			mHasStrat = true;
			
			// 轮廓视图的回调方法
			AfterRequestHandler handler = new AfterRequestHandler() {
				@Override
				public void afterRequest(Boolean succeed, KXJson retRawData) {
					// A failed request leaves the views as initialize() left them, and because
					// mHasStrat is already set, it is not retried on a later onStart().
					if (!succeed) {
						return;
					}
					// 轮廓数据
					KXJson profileData = retRawData.getJsonForKey("data");
					// 更新视图
					updateView(profileData);
				}
			};
			// 获取轮廓数据
			KBUserData.userProfile(mUseInfo.getStringForKey("uid"), handler);
		}
	}
	
	// 更新视图
	private void updateView(KXJson profileData) {
		// An exception at any step, such as a missing node in a chained lookup, silently skips
		// every later step, including the buttons set up at the end.
		try {
			// 提取父母节点信息
			mParentInfo = profileData.getJsonForKey("user");
			
			// 提取宝宝节点信息
			mBabyInfo = profileData.getJsonForKey("babys").getJsonForIndex(0);
			// A baby counts as present only if the wrapper exists, wraps real JSON and has at
			// least one entry.
			mHasBaby = (mBabyInfo != null &&
						mBabyInfo.json != null &&
						mBabyInfo.count() != 0);
			
			// 填充头像、昵称、账号
			mParentAvatar.setUser(mParentInfo.getIntForKey("gender"), KXImageManager.getUrlFit(mParentInfo.getStringForKey("logo"),  KBLocalDisplay.getScaledWidthPixelsByDP(60)), KBAvatarView.AvatarType.Circle);
			mParentAvatar.userJson = mParentInfo;
			// 昵称
			mParentNameTextView.setText(mParentInfo.getStringForKey("nick_name"));
			// 账号
			mParentIDTextView.setText(getString(R.string.profile_id_prefix, mParentInfo.getStringForKey("uid")));
			
			// 宝宝头像
			mBabyAvatar.setUser(mBabyInfo.getIntForKey("gender"), mBabyInfo.getStringForKey("logo"), KBAvatarView.AvatarType.CircleBaby);
			mBabyAvatar.userJson = mBabyInfo;
			if (this.mHasBaby) {
				// 宝宝名字
				mBabyNameTextView.setText(mBabyInfo.getStringForKey("name"));
				// 宝宝年龄
				mBabyAgeTextView.setText(mBabyInfo.getStringForKey("age_str"));
				// 宝宝性别
				if (mBabyInfo.getIntForKey("gender") == 1) {
					mBabyAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_girl, 0, 0, 0);
				} else {
					mBabyAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_boy, 0, 0, 0);
				}
			} else {
				mBabyNameTextView.setVisibility(View.GONE);
				mBabyAgeTextView.setVisibility(View.GONE);
			}
			
			// 照片图片
			String picUrl = profileData.getJsonForKey("action")
					.getJsonForKey("photo")
					.getJsonForKey("action")
					.getJsonForKey("ugc")
					.getJsonForKey("pics")
					.getJsonForIndex(0)
					.getStringForKey("url");
			if (!Utils.isNullOrEmpty(picUrl)) {
				// Asks for an image fitted to a quarter of the screen width, for example 270 px on
				// a 1080 px screen.
				picUrl = KXImageManager.getUrlFit(picUrl, KBLocalDisplay.SCREEN_WIDTH_PIXELS / 4);
				ImageLoader.getInstance().displayImage(picUrl, mPhotoImageView);
			}
			
			// 最多显示5个勋章
			KXJson badgeData = mParentInfo.getJsonForKey("badge");
			// Caps the badge icons at five: 8 badges show 5 icons, 3 show 3, and 0 shows the
			// no-badge text instead.
			int disCount = (badgeData.count() > 5) ? 5: badgeData.count();
			if (disCount == 0) {
				mInsignaiaTextView.setText(getString(R.string.setting_insignia_label_noinsignia));
			} else {
				int size = KBLocalDisplay.getScaledWidthPixelsByDesignDP(28);
				// One LayoutParams object is shared by every icon: a 28 design-dp square with a 5
				// design-dp left margin.
				LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(size, size);
				ly.setMargins(KBLocalDisplay.getScaledWidthPixelsByDesignDP(5), 0, 0, 0);
				for (int i = 0; i < disCount; i++) {
					ImageView disView = new ImageView(getContext());
					ImageLoader.getInstance().displayImage(badgeData.getJsonForIndex(i).getStringForKey("icon"), disView);
					disView.setLayoutParams(ly);
					mEarningViewContainer.addView(disView);
				}
				mEarningViewContainer.requestLayout();
			}
			
			// 视频图片
			picUrl = profileData.getJsonForKey("action")
					.getJsonForKey("video")
					.getJsonForKey("action")
					.getJsonForKey("ugc")
					.getJsonForKey("cover")
					.getJsonForIndex(0)
					.getStringForKey("url");
			if (!Utils.isNullOrEmpty(picUrl)) {
				ImageLoader.getInstance().displayImage(KXImageManager.getUrlFit(picUrl, LocalDisplay.SCREEN_WIDTH_PIXELS / 4), mVideoImageView);
			}
			
			// 显示UGC信息
			showUgcAmountInfo(mParentInfo.getJsonForKey("action_total"));
			
			int isFamilyFlag = profileData.getIntForKey("is_family");
			// Only a flag value of exactly 1 marks the viewed user as family.
			mIsFamily = (isFamilyFlag == 1);
			
			// 显示相关的按钮
			showButtons(profileData.getIntForKey("relation"));
			
		} catch (Exception e) {
		}
	}
	
	// 根据关系显示相应的按钮
	private void showButtons(int relation) {
		// All three buttons are hidden first, so each relation turns on only the buttons it needs.
		mSendMessageButton.setVisibility(View.GONE);
		mRequestFriendButton.setVisibility(View.GONE);
		mDeleteFriendButton.setVisibility(View.GONE);
		
		// An established relation shows the message button and the delete button, labelled for
		// family or friend.
		if (relation == KBFriend.Friend_Relation_Type_OK) {
			if (mIsFamily) {
				mDeleteFriendButton.setText(getString(R.string.profile_delete_family));
				mDeleteFriendButton.setVisibility(View.VISIBLE);
				mSendMessageButton.setVisibility(View.VISIBLE);
			} else {
				mDeleteFriendButton.setText(getString(R.string.profile_delete_friend));
				mDeleteFriendButton.setVisibility(View.VISIBLE);
				mSendMessageButton.setVisibility(View.VISIBLE);
			}
		} 
		else if (relation == KBFriend.Friend_Relation_Type_Request) {
			// A pending request shows a disabled "request sent" button.
			mRequestFriendButton.setVisibility(View.VISIBLE);
			mRequestFriendButton.setEnabled(false);
			mRequestFriendButton.setText(getString(R.string.profile_friend_request_sended));
		} else if (!mUseInfo.getStringForKey("uid").equals(KBGlobalVars.getInstance().getUserId())) {
			mRequestFriendButton.setVisibility(View.VISIBLE);
		}
	}
	
	// 显示UGC信息
	private void showUgcAmountInfo(KXJson actionTotalInfo) {
		// Each label is followed by the count stored at that type's UGCType index in the
		// action_total array.
		mUgcPhotoInfoTextView.setText(getString(R.string.profile_ugc_info_photo) + actionTotalInfo.getIntForIndex(UGCType.photo));
		mUgcVideoInfoTextView.setText(getString(R.string.profile_ugc_info_video) + actionTotalInfo.getIntForIndex(UGCType.video));
		mUgcNoteInfoTextView.setText(getString(R.string.profile_ugc_info_note) + actionTotalInfo.getIntForIndex(UGCType.note));
		mUgcAudioInfoTextView.setText(getString(R.string.profile_ugc_info_audio) + actionTotalInfo.getIntForIndex(UGCType.audio));
	}
	
	private void deleteFriendOrRemoveFamily() {
		
		// The confirmation text depends on whether the user is family or only a friend.
		int msgRedId = mIsFamily ? R.string.profile_delete_family_confirm : R.string.profile_delete_friend_confirm;
		DialogUtil.showMsgDlgStd(getContext(), 0, msgRedId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String fuid = mParentInfo.getStringForKey("uid");
				// The baby's uid is used only by the family removal call.
				String baoId = mBabyInfo.getStringForKey("uid");
				
				AfterRequestHandler afterRequestHandler = new AfterRequestHandler() {
					@Override
					public void afterRequest(Boolean succeed, KXJson retRawData) {
						if (succeed) {
							// Removing family leaves the users as friends: the flag is cleared,
							// the current user's info is refreshed and the friend buttons are
							// redrawn. Removing a friend falls back to the no-relation buttons,
							// which offer a new request.
							if (mIsFamily) {
								mIsFamily = false;
								UserInfoMan.getInstance().requestUserInfo();
								showButtons(KBFriend.Friend_Relation_Type_OK);
							} else {
								showButtons(KBFriend.Friend_Relation_Type_Nothing);
							}
						}
					}
				};
				if (mIsFamily) {
					KBFriendActData.deleteFamily(fuid, baoId, afterRequestHandler);
				} else {
					KBFriendActData.deleteFriend(fuid, afterRequestHandler);
				}
			}
		});
	}
	
	private void requestFriend() {
		// Assumes the profile has loaded; mParentInfo is set only in updateView().
		String fuid = this.mParentInfo.getStringForKey("uid");
		
		AfterRequestHandler afterRequestHandler = new AfterRequestHandler() {
			@Override
			public void afterRequest(Boolean succeed, KXJson retRawData) {
				if (succeed) {
					// After a successful request, the button becomes the disabled "request sent"
					// state without reloading the profile.
					showButtons(KBFriend.Friend_Relation_Type_Request);
				}
			}
		};
		KBFriendActData.requestFriend(fuid, afterRequestHandler);
	}
}
