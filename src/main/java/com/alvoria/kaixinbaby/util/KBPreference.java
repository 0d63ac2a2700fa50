/*
 * Collects string keys for preference entries and hands out the application's private "CommonData"
 * SharedPreferences file. It also hands out an editor for that same file. The keys are plain
 * public static fields. One of them, the guide-state key, is combined with a user id by KBGuide.
 * Readers use getPreferences and writers use getEditor, and both reach the same file, so values
 * written through one are read through the other.
 */
package com.alvoria.kaixinbaby.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvoria.kaixinbaby.activity.KBApplication;

/**
 * <p>
 * 常用的Preference的管理类。
 * 
 */
public class KBPreference {
	
	public static String KEY_UGC_ACTIVITY_ATTEND = "ugc_send_activity_attend";
	
	public static String KEY_UGC_ACTIVITY_NOALERT = "ugc_send_activity_noalert";
	
	public static String KEY_UGC_PRIVACY = "ugc_send_privacy";
	
	public static String KEY_UGC_SNS_PREFIX = "ugc_send_sns_";
	
	public static String KEY_USER_PRIVACY = "user_send_privacy";
	
	public static String KEY_USER_FAKEID = "user_msg_fakeid";
	
	public static String KEY_USER_LAST_KX_USERNAME = "user_last_kx_username";
	
	public static String KEY_USER_LAST_IKP_USERNAME = "user_last_ikp_username";
	
	/**
	 * KBGuide appends "_" and the user id, so each user keeps a separate guide state.
	 */
	public static String KEY_USER_USER_GUIDESTATE = "user_guide_state";
	
	public static String KEY_USER_PUSHTOKEN = "ugc_user_pushtoken";
	
	public static String KEY_USER_LOCATION_LAT = "user_location_lat";
	
	public static String KEY_USER_LOCATION_LON = "user_location_lon";
	
	public static String KEY_USER_INTRO = "user_intro";

	public static String KEY_USER_IKP_BABY_VERIFY = "KEY_USER_IKP_BABY_VERIFY";
	/**
	 * preference文件名
	 */
	private static String FILE_NAME_ACTIVITY_ATTEND = "CommonData";

	/**
	 * @return 返回系统中参加活动的数据的preference的编辑器。
	 */
	public static SharedPreferences.Editor getEditor() {
		// KBApplication.INSTANCE must be set before this is called; MODE_PRIVATE keeps the file to
		// this app.
		SharedPreferences sp = KBApplication.INSTANCE
				.getSharedPreferences(FILE_NAME_ACTIVITY_ATTEND, Context.MODE_PRIVATE);
		// Each call returns a new editor, and its edits take effect only once it is committed or
		// applied.
		return sp.edit();
	}

	/**
	 * @return 返回系统中参加活动的数据的preference的对象。
	 */
	public static SharedPreferences getPreferences() {
		// Same file as getEditor, so writes made there are visible here.
		return KBApplication.INSTANCE.getSharedPreferences(
				FILE_NAME_ACTIVITY_ATTEND, Context.MODE_PRIVATE);
	}

}
