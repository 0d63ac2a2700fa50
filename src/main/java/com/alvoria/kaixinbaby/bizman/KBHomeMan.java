/*
 * Routes home-page actions to the main activity: it switches bottom tabs, reacts to taps on home
 * timeline leaves, and opens the screens for publishing UGC. onLeafClick reads the leaf's action
 * JSON. It then opens a detail view, starts a check-in request, or handles a custom action: a web
 * view, a forum topic, or a fallback to publishing through showCustomDialog. publishUgc records
 * the type and dispatches to the compose, audio record, album template or photo flow. The fields
 * actionJson and ugcSendInfo carry state between these steps; for photos, ugcSendInfo lasts until
 * the user picks pictures.
 */
package com.alvoria.kaixinbaby.bizman;

import android.content.Context;
import android.view.View;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBApplication;
import com.alvoria.kaixinbaby.activity.KBFragmentActivity;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.fragment.KBAlbumSelectBulkFragment;
import com.alvoria.kaixinbaby.fragment.KBAlbumTemplateFragment;
import com.alvoria.kaixinbaby.fragment.KBAudioRecordFragment;
import com.alvoria.kaixinbaby.fragment.KBForumTopicDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcSendFragment;
import com.alvoria.kaixinbaby.fragment.KBWebViewFragment;
import com.alvoria.kaixinbaby.home.KBLeafView;
import com.alvoria.kaixinbaby.views.base.ActionSheet;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;

import java.util.HashMap;

/**
 * 宝酷home页面模块管理类,管理所有外界对<code>HomeFragment</code>的操作
 * 
 * @hide
 */
public class KBHomeMan {

    /**
     * Created on the first getInstance call, with no locking.
     */
    private static KBHomeMan instance;
    
    /**
     * Boot info passed from a custom action into publishing. It is reset after dispatch for
     * non-photo types, and for photos only once a selection is made.
     */
    public HashMap<String, Object> ugcSendInfo;
    public int sendUgcType;
    
    public static String KEY_UGC_LOCAL_NEW = "localnew";
    public static int VAL_UGC_STATE_NORMAL = 0;
    public static int VAL_UGC_STATE_LOCAL_NEW = 1;
    /**
     * Action JSON of the last tapped leaf, kept so showCustomDialog can read it after onLeafClick
     * has extracted it.
     */
    private KXJson actionJson;//tmp

    /**
     * 获取单例
     */
    public static KBHomeMan getInstance() {
        if (instance == null)
            instance = new KBHomeMan();
        return instance;
    }

    // brief switch to the tab-skeleton item of specified model
    public void switchToTabRid(final int tabRId) {
        KBMainViewActivity.INSTANCE.getMainTab()
                .setCurrentTabToRid(tabRId);
    }

    // brief switch to tab-skeleton item by Index, the range is [1, count-1]
    public void switchToIndex(final int index) {
        // Index 0 is excluded; valid indexes run from 1 to main_fragment_tags.length - 1, and
        // anything else is ignored.
        if (index > 0 && index < KBFragmentActivity.main_fragment_tags.length) {
            // Tab views in the bottom bar are found by their index as a string tag, e.g. tag '2'
            // for index 2, and the found view's id is what switchToTabRid takes.
            int tabRId = KBMainViewActivity.INSTANCE.findViewById(R.id.common_bottom).findViewWithTag(String.valueOf(index)).getId();
            switchToTabRid(tabRId);
        }
    }

    /**
     * trigger current tab item to corresponding status
     */
    public void trigger() {
        KBMainViewActivity.INSTANCE.getMainTab().trigger();
    }

    public void onLeafClick(KBLeafView view) {
        KXJson data = view.getData();
        if (data != null) {
            actionJson = data.getJsonForKey("action");
            int type = actionJson.getIntForKey("type");
            int localnew = actionJson.getIntForKey(KEY_UGC_LOCAL_NEW);
            // Only actions whose localnew equals VAL_UGC_STATE_NORMAL are handled; any other
            // value, such as VAL_UGC_STATE_LOCAL_NEW, does nothing.
            if (localnew == VAL_UGC_STATE_NORMAL) {
                // Every type code from note to album inclusive opens the detail screen with the
                // whole leaf data, not just the action.
                if (type >= UGCType.note && type <= UGCType.album) {
                    KBUgcDetailFragment.show(KBMainViewActivity.INSTANCE, KBUgcDetailFragment.FromType.from_home_action_list, data);
                } else if (type == UGCType.checkIn) {
                    // Check-in queues a network task named KBUserCheckinData; no screen is opened.
                    KXDataTask task = KXDataTask.createTask("KBUserCheckinData", 0, 0L);
                    KXRequestManager.getInstance().addTask(task);
                } else if (type == UGCType.custom) {
                    KXJson paramData = actionJson.getJsonForKey("paramdata");
                    // A custom action with a positive paramdata type opens the target for that
                    // code. An empty paramdata or a non-positive type falls back to
                    // showCustomDialog.
                    if (paramData.count() > 0 && paramData.getIntForKey("type") > 0) {
                        switch (paramData.getIntForKey("type")) {
                        case 1001: {
                            // Opens the url exactly as given, with no token appended and no hybrid
                            // callback handler.
                            KBWebViewFragment.show(KBMainViewActivity.INSTANCE, paramData.getStringForKey("url"), "");
                            break;
                        }
                        case 1002: {
                            KBForumTopicDetailFragment.show(KBMainViewActivity.INSTANCE, paramData.getStringForKey("topicid"), paramData.getStringForKey("sectid"));
                            break;
                        }
                        case 1003: {
                            String url = paramData.getStringForKey("url") +
                                    "?access_token=" + KBGlobalVars.getInstance().getToken().accessToken +
                                    "&c_ver=" + KBApplication.getAPIVersion();
                            KBWebViewFragment.show(KBMainViewActivity.INSTANCE, url, HybridCallMan.getInstance(), "");
                            break;
                        }
                        case 1004: {
                            // Same as case 1003, with paramdata's cid added as a third parameter.
                            String url = paramData.getStringForKey("url") +
                                    "?access_token=" + KBGlobalVars.getInstance().getToken().accessToken +
                                    "&c_ver=" + KBApplication.getAPIVersion() +
                                    "&cid=" + paramData.getStringForKey("cid");
                            KBWebViewFragment.show(KBMainViewActivity.INSTANCE, url, HybridCallMan.getInstance(), "");
                            break;
                        }
                        case 1005: {
                            String url = paramData.getStringForKey("url") +
                                    "?access_token=" + KBGlobalVars.getInstance().getToken().accessToken +
                                    "&c_ver=" + KBApplication.getAPIVersion();
                            KBWebViewFragment.show(KBMainViewActivity.INSTANCE, url, HybridCallMan.getInstance(), "");
                            break;
                        }
                        default:
                            break;
                        }
                    } else {
                          showCustomDialog();
                    }
                }
            }
        }
    }
    
    private void showCustomDialog() {
        // 自定义弹出框
        int ugc_type = actionJson.getIntForKey("ugc_type");
        ugcSendInfo = new HashMap<String, Object>();
        ugcSendInfo.put("bootinfo", actionJson);
        // The compose screen reads the boot info under "userinfo", the way the photo path hands it.
        HashMap<String, Object> dataIn = new HashMap<String, Object>();
        dataIn.put("userinfo", ugcSendInfo);
        KBHomeMan.getInstance().publishUgc(ugc_type, dataIn);
    }
    
    public void publishUgc(int ugc_type, Object userInfo) {
        // Stored in the public field before dispatch, even for types that open nothing.
        sendUgcType = ugc_type;

        switch (ugc_type) {
        case UGCType.note: // 文本
            KBUgcSendFragment.showUgcSend(UGCType.note, userInfo);
            break;
        case UGCType.video: // 拍照
            KBUgcSendFragment.showUgcSend(UGCType.video, userInfo);
            break;
        case UGCType.audio: // 录音
            // Audio and album screens receive userInfo as the argument pushed with the fragment.
            KBMainViewActivity.INSTANCE.pushFragmentToPushStack(KBAudioRecordFragment.class, userInfo, true);
            break;
        case UGCType.photo: // 相册
            // The photo path only shows an action sheet here. ugcSendInfo has to survive until the
            // user picks photos, which is why the reset below skips this type.
            handleUploadPhotoOptions();
            break;
        case UGCType.album: // 模板
            KBMainViewActivity.INSTANCE
                    .pushFragmentToPushStack(KBAlbumTemplateFragment.class, userInfo, true);
            break;
        default:
            break;
        }

        if (ugc_type != UGCType.photo) {
            ugcSendInfo = null;
        }
    }

    private Context getContext() {
        return KBMainViewActivity.INSTANCE;
    }

    private void handleUploadPhotoOptions() {
        ActionSheet actionSheet = new ActionSheet(
                KBMainViewActivity.INSTANCE);
        actionSheet.addAction(
                getContext().getString(R.string.action_sheet_take_photo), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Camera capture is started with the UgcPhoto ordinal as its code; any
                    // exception is only logged.
                    KBImageMan.capture( KBImageMan.ImageManCode.UgcPhoto.ordinal());
                } catch (Exception e) {
                    LogUtil.e(this, e.toString());
                }
            }
        });
        actionSheet.addAction( getContext().getString(R.string.action_sheet_use_exist),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	try {
                        	KBMainViewActivity.INSTANCE
        					.pushFragmentToPushStack(KBAlbumSelectBulkFragment.class, new KBAlbumSelectBulkFragment.PhotoSelectionListener() {
						
						@Override
						public void onPhotoSel(Object object) {
							// The selection goes under photo_selection, plus the boot info under
							// userinfo if a custom action set it. ugcSendInfo is then cleared, so
							// a later plain photo publish starts without it.
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("photo_selection", object);
							if (ugcSendInfo != null) {
								params.put("userinfo", ugcSendInfo);
							}
							KBUgcSendFragment.showUgcSend(UGCType.photo, params);
							ugcSendInfo = null;
						}
						
						@Override
						public void onAlbumSel(Object object) {
						}
					}, true, 3);
				} catch (Exception e) {
					LogUtil.i(this, "ex");
					LogUtil.e(this, e.toString());
				}
            }
        });
        actionSheet.show();
    }
}
