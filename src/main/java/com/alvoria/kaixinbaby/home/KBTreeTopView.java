/*
 * Fills a top banner of three avatars, sun, moon and child, from one JSON object and passes taps
 * on them to a pluggable handler. setTopViewData first looks up the avatar views by id, so the
 * layout holding avatar_sun, avatar_moon and avatar_child must already be inflated. The sun and
 * child are filled here, while the moon's content is left entirely to the handler's showMoonView.
 * The handler is read at call time and at tap time, so it must be set before setTopViewData for
 * the moon to be shown, but taps pick up a handler set later.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.KBConsts;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.KXJson;

import java.util.HashMap;
import java.util.Map;

public class KBTreeTopView extends RelativeLayout {

	private KBAvatarView mSunView;
	private KBTreeTopViewClickBaseHandler mTreeTopViewClickHandler;
	private KBAvatarView mMoonView;
	private KBAvatarView mChildView;
	
	public KBTreeTopView(Context context) {
		super(context);
	}

	public KBTreeTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KBTreeTopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public KBAvatarView getSunView() {
		return mSunView;
	}
	public KBAvatarView getMoonView() {
		return mMoonView;
	}
	public KBAvatarView getChildView() {
		return mChildView;
	}
	/**
	 * The sun is only refreshed when "user" has entries, so an empty user keeps whatever was shown
	 * before.
	 */
	public void setTopViewData(KXJson jsonTopData){
		initialize();
		KXJson sunJson = jsonTopData.getJsonForKey("user");
		KXJson babyJson = null;
		// 只显示第一个宝宝
		if(jsonTopData.getJsonForKey("babys").count()>0) {
			babyJson = jsonTopData.getJsonForKey("babys").getJsonForIndex(0);
		}
		
		if(sunJson!=null && sunJson.count() > 0) {
			// The raw user JSON is kept on the avatar, set before setUser runs.
			mSunView.userJson = sunJson;
			// Both avatars ask for an image URL fitted to 60 dp in scaled pixels.
			int logoSize = KBLocalDisplay.getScaledWidthPixelsByDP(60);
			String logo = KXImageManager.getUrlFit(sunJson.getStringForKey("logo"), logoSize);
			mSunView.setUser(sunJson.getIntForKey("gender"), logo, KBAvatarView.AvatarType.Circle);
		}
		if(mTreeTopViewClickHandler != null) {
			mTreeTopViewClickHandler.showMoonView(this, mMoonView, jsonTopData);
		}
		if(babyJson != null && babyJson.count() > 0) {
			int logoSize = KBLocalDisplay.getScaledWidthPixelsByDP(60);
			String logo = KXImageManager.getUrlFit(babyJson.getStringForKey("logo"), logoSize);
			mChildView.setUser(babyJson.getIntForKey("gender"), logo, KBAvatarView.AvatarType.CircleBaby);
		}else {
			// 当宝宝为空时，需要显示无宝宝时的默认空头像
			KBConsts.Gender gender = KBConsts.Gender.Male;
			// The placeholder holds only a gender, Male's ordinal as a string, and no logo key.
			Map <String, String> data =new HashMap<String,String>();
			KXJson babyEmptJson = KXJson.createJson(data);
			babyEmptJson.putForKey("gender", String.valueOf(gender.ordinal()));
			int logoSize = KBLocalDisplay.getScaledWidthPixelsByDP(60);
			String logo = KXImageManager.getUrlFit(babyEmptJson.getStringForKey("logo"), logoSize);
			mChildView.setUser(babyEmptJson.getIntForKey("gender"), logo, KBAvatarView.AvatarType.CircleBaby);
		}
	}
	/**
	 * Each lookup happens only while its field is null, so repeated calls neither search again nor
	 * add extra click listeners. Each listener checks for a handler on every tap, so taps before a
	 * handler is set do nothing.
	 */
	private void initialize() {
		if(mSunView == null) {
			mSunView = (KBAvatarView) findViewById(R.id.avatar_sun);
			mSunView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(mTreeTopViewClickHandler != null) {
						mTreeTopViewClickHandler.onSunClick(mSunView);
					}
				}
			});
		}
		if(mMoonView == null) {
			mMoonView = (KBAvatarView) findViewById(R.id.avatar_moon);
			mMoonView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mTreeTopViewClickHandler != null) {
						mTreeTopViewClickHandler.onMoonClick(mMoonView);
					}
				}
			});
		}
		if(mChildView == null) {
			mChildView = (KBAvatarView) findViewById(R.id.avatar_child);
			mChildView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mTreeTopViewClickHandler != null) {
						mTreeTopViewClickHandler.onChildClick(mChildView);
					}
				}
			});
		}
	}

	public void setTreeTopViewClickHandler(
			KBTreeTopViewClickBaseHandler treeTopViewClickHandler) {
		this.mTreeTopViewClickHandler = treeTopViewClickHandler;
	}
}
