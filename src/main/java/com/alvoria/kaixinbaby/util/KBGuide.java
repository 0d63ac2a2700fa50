/*
 * Tracks where the current user is in the first-run guide and opens the next screen. The status is
 * stored in shared data under a key that includes the user id. afterActivate builds the status
 * from login data: if the access-token JSON reports a baby or a sent post, the guide is marked
 * complete, otherwise the cached status is loaded. The after-step callbacks then store a new
 * status and call moveToNextStep. That method pushes the user-info or guide-more fragment, or
 * folds the baby-set and no-baby states into complete and pops to root.
 */
package com.alvoria.kaixinbaby.util;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.datamodel.KBLoginData;
import com.alvoria.kaixinbaby.fragment.KBGuideMoreFragment;
import com.alvoria.kaixinbaby.fragment.KBSetBabyInfoFragment;
import com.alvoria.kaixinbaby.fragment.KBSetUserInfoFragment;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.sharedata.SharedDataUtil;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;
import com.overtake.base.OTFragmentActivity;

public class KBGuide {
	
	private static final int Status_None = 0;
	/**
	 * These codes are stored as ints per user, so renumbering them changes how saved progress is
	 * read back.
	 */
	private static final int Status_UserInfoSet = 5;
	//when baby set to complete, the status move to 40
	private static final int Status_BabyInfoSet = 10;
	private static final int Status_NoBaby = 15;
	private static final int Status_Complete = 40;
	
	private int mUserGuideStatus;
	
	private static KBGuide instance;
	
	/**
	 * Created lazily on first call and kept for the process lifetime.
	 */
	public static KBGuide getInstance(){
		if(instance==null)
			instance = new KBGuide();
		return instance;
	}
	
	
	public void afterActivate(OTFragmentActivity context){
		initStatus();

		moveToNextStep(context);
	}
	
	private void moveToNextStep(OTFragmentActivity context){
		// A stored value that matches no case falls through and no screen change happens.
		switch(mUserGuideStatus){
		case Status_None:
			context.pushFragmentToPushStack(KBSetUserInfoFragment.class, null, true);
			break;
		case Status_UserInfoSet:
			context.pushFragmentToPushStack(KBGuideMoreFragment.class, null, true);
			break;
		case Status_BabyInfoSet:
		case Status_NoBaby:
			// Both end states are saved as Complete, and the recursive call then hits popToRoot.
			setStatus(Status_Complete);
			moveToNextStep(context);
			break;
		case Status_Complete:
			context.popToRoot();
			break;
		}
	}
	
	private void initStatus(){
		// Requires login data with an access-token entry to be loaded before activation.
		KBLoginData loginData = (KBLoginData) KXDataManager.getInstance().getDataForCategory("KBLoginData");
		KXJson json = loginData.getKXJsonObjectForDataId(DataIdType.ACCESS_TOKEN.getValue());
		LogUtil.i("kb_guide", String.format("initStatus %s",json));
		//initial user status in advance, return 0 or 1
		String hasBaby = json.getStringForKey("has_baby");
		String hasSentUgc = json.getStringForKey("has_sent_ugc");
		if(assertTrue(hasBaby)||assertTrue(hasSentUgc)){
			// setStatus also persists Complete, so hasFinish stays true for this user.
			setStatus(Status_Complete);
		}else{
			// With nothing cached for this user the guide starts at Status_None, the user-info
			// screen.
			mUserGuideStatus = SharedDataUtil.getInstance().getInt(getCacheKey(), Status_None);
		}
	}
	
	private boolean assertTrue(String value){
		// Matches substrings, so "true" and "1" pass, and so does any value containing either,
		// such as "10"; "0" and "false" fail.
		return (value.indexOf("true")!=-1)||(value.indexOf("1")!=-1);
	}
	
	public boolean hasFinish(){
		return mUserGuideStatus==Status_Complete;
	}


	public void showCreateBaby(OTFragmentActivity context) {
		context.pushFragmentToPushStack(KBSetBabyInfoFragment.class, null, true);
	}


	public void afterCreateBaby(OTFragmentActivity context) {
		setStatus(Status_BabyInfoSet);
		moveToNextStep(context);
	}


	public void afterSetUserInfo(OTFragmentActivity context) {
		setStatus(Status_UserInfoSet);
		moveToNextStep(context);
	}


	/**
	 * Called when the user skips creating a baby; the guide ends as it does after creating one.
	 */
	public void noNoBaby(OTFragmentActivity context) {
		setStatus(Status_NoBaby);
		moveToNextStep(context);
	}
	
	private void setStatus(int userGuideState){
		mUserGuideStatus = userGuideState;
		// Updates memory and storage together, so a later initStatus resumes from this step.
		SharedDataUtil.getInstance().getSharedDataEditor().putInt(getCacheKey(), userGuideState).commit();
	}
	
	private String getCacheKey(){
		// Example: user id 42 gives the key "user_guide_state_42".
		return KBPreference.KEY_USER_USER_GUIDESTATE + "_" + KBGlobalVars.getInstance().getUserId();
	}


}
