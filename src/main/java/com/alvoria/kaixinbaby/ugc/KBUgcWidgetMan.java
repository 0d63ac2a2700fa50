/*
 * Coordinates the compose widgets. Each widget registers through addWidget, enter passes them the
 * screen's input, and submit gathers every widget's key and value into one upload task. submit
 * also builds a local placeholder action with a random fake id, shows it at once in the home list,
 * switches to the home tab and queues the task. When the server answers, onUgcSendSucc swaps the
 * placeholder for the real action, and uploadNextPhoto or uploadNextAlbum queue the remaining
 * photos one task at a time. One lazily created instance holds the widget list and the bottom-bar
 * layouts.
 */
package com.alvoria.kaixinbaby.ugc;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.KBHomeMan;
import com.alvoria.kaixinbaby.common.DataRequester;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.datamodel.KBBaseData;
import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.kaixinbaby.datamodel.KBUgcData;
import com.alvoria.kaixinbaby.fragment.KBHomeFragment;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.net.KXUploadQueueItemsManager;
import com.alvoria.sdk.ui.InOutRelativeLayout;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONValue;

public class KBUgcWidgetMan extends DataRequester {
	private static KBUgcWidgetMan INSTANCE;
	public void init() {
		
	}
	public KBUgcWidgetMan() {
		// Registration happens when getInstance first builds the instance.
		KXRequestManager.getInstance().registerRequestObserver(this, "KBUgcData");
	}
	private ViewGroup layout;
	private ViewGroup privacySelLayout;
	public InOutRelativeLayout getMilestoneLayout() {
		return milestoneLayout;
	}
	public ViewGroup getPrivacySelLayout() {
		return privacySelLayout;
	}
	public InOutRelativeLayout getActivityLayout() {
		return activityLayout;
	}
	public LinearLayout getSnsLayout() {
		return snsLayout;
	}

	private InOutRelativeLayout milestoneLayout;
	private InOutRelativeLayout activityLayout;
	private LinearLayout snsLayout;
	public static KBUgcWidgetMan getInstance() {
		if(INSTANCE==null)
			INSTANCE = new KBUgcWidgetMan();
		return INSTANCE;
	}
	/**
	 * Empties the widget list, so widgets must be added again before the next enter.
	 */
	public void refresh() {
		widgetList.clear();
	}
	/**
	 * Returns true as soon as any widget reports blockSubmit, and false for an empty list.
	 */
	public boolean canExit() {
		boolean result = false;
		for(KBUgcWidget aWidget : widgetList) {
			if(aWidget.blockSubmit()) {
				result = true;
				break;
			}
		}
		return result;
	}
	public void submit(int ugcType,int bootId) {
		KXDataTask task = KXDataTask.createTask("KBUgcData", 0, ugcType);
		HashMap<String, String> nContent = new HashMap<String, String>();
		for(KBUgcWidget aWidget : widgetList) {
			String aKey = aWidget.getKey();
			Object aValue = aWidget.getValue();
			// Widgets returning null add nothing. Keys outside the branches below are ignored.
			if(aValue!=null) {
				if(aKey.equals(KBUgcWidget.SUBMIT_KEY_CONTENT)) {
					if(aValue instanceof HashMap<?,?>) {
						@SuppressWarnings("unchecked")
						HashMap<String,String> kvMap = (HashMap<String,String>)aValue;
						nContent.putAll(kvMap);
					}
				} else if(aKey.equals(KBUgcWidget.SUBMIT_KEY_UFILE)) {
					// The audio value is a map carrying duration and filepath. The duration goes
					// into content as play_time, and the file is attached as a File object.
					if(aWidget instanceof KBAudioPlayViewAbstract) {
						@SuppressWarnings("unchecked")
						HashMap<String,Object> kvMap = (HashMap<String,Object>)aValue;
						nContent.put("play_time", (String) kvMap.get("duration"));
						task.userInfo.put("ufile", new File((String) kvMap.get("filepath")));
					} else if(aWidget instanceof KBUgcWidgetPhoto) {
						// The first path becomes ufile, count holds the total including it, and
						// the rest become photos. For example, [a, b, c] gives ufile a, count
						// {"total":"3"} and photos ["b","c"].
						@SuppressWarnings("unchecked")
						ArrayList<String> aList = (ArrayList<String>)aValue;
						if(aList.size()>0) {
							task.userInfo.put("ufile", aList.get(0));
							HashMap<String,String> map = new HashMap<String, String>();
							map.put("total", String.valueOf(aList.size()));
							task.args.put("count", JSONValue.toJSONString(map));
							aList.remove(0);
							task.args.put("photos", JSONValue.toJSONString(aList));
						}
					} else if(aWidget instanceof KBUgcWidgetAlbum) {
						@SuppressWarnings("unchecked")
						ArrayList<String> aList = (ArrayList<String>)aValue;
						if(aList.size()>0) {
							// Same split as for photos, plus the album's template id added to
							// content.
							nContent.put("template_id", String.valueOf(((KBUgcWidgetAlbum)aWidget).getAlbumTemplateId()));
							task.userInfo.put("ufile", aList.get(0));
							HashMap<String,String> map = new HashMap<String, String>();
							map.put("total", String.valueOf(aList.size()));
							task.args.put("count", JSONValue.toJSONString(map));
							aList.remove(0);
							task.args.put("photos", JSONValue.toJSONString(aList));
						}
					}
				} else if(
						aKey.equals(KBUgcWidget.SUBMIT_KEY_BEWITH)
						|| aKey.equals(KBUgcWidget.SUBMIT_KEY_OUTSITES)
						|| aKey.equals(KBUgcWidget.SUBMIT_KEY_POIID)
						|| aKey.equals(KBUgcWidget.SUBMIT_KEY_PRIVACY)) {
					// These four keys are passed as strings exactly as their widgets return them.
					task.args.put(aKey, (String)aValue);
				}
				
			}
		}
		// The random id ties the placeholder to the server reply: it is the placeholder's uid and
		// the task's fakeid, which onUgcSendSucc matches.
		String ufake = String.valueOf(Utils.getRandom());

		task.args.put("content", JSONValue.toJSONString(nContent));
		task.args.put("type", String.valueOf(ugcType));
		task.args.put("fakeid", ufake);
		task.args.put("boot_id", String.valueOf(bootId));

        /**
         * 在本地构造这条动态，先显示到动态列表中
         */
        KXJson aAction = KXJson.createJson(new HashMap<String, Object>());
        aAction.putForKey("uid", ufake);
        aAction.putForKey("bao_id", KBGlobalVars.getInstance().getBabyId());
        aAction.putForKey("sender_uid", KBGlobalVars.getInstance().getUserId());
        aAction.putForKey("sender_info", KBGlobalVars.getInstance().getUser().json);
        aAction.putForKey("type", String.valueOf(ugcType));
        long ctimesm = Utils.getCurrentTimeInSecond();
        // ctime is in seconds, so it is scaled to milliseconds for the date string.
        aAction.putForKey("ctime", String.valueOf(ctimesm));
        aAction.putForKey("ctime_str", Utils.getDateString(ctimesm*1000L));

        KXJson contentKXJson = KXJson.createJson(nContent);
        aAction.putForKey("custom_milestone", contentKXJson.getStringForKey("custom_milestone"));
        // is_custom_milestone is "1" exactly when non-empty custom milestone text was sent.
        if(contentKXJson.getStringForKey("custom_milestone").length()>0){
        	aAction.putForKey("is_custom_milestone", "1");
        }else {
        	aAction.putForKey("is_custom_milestone", "0");
		}
        int mid = contentKXJson.getIntForKey("milestone");
		// An id with no configured milestone yields an empty map in place of the milestone.
		KXJson lMilestone = KBConfigData.getInstance().getMilestone(mid);
		if(lMilestone.count()>0) {
			aAction.putForKey("milestone", lMilestone.json);
		} else  {
			aAction.putForKey("milestone", new HashMap<String,String>());
		}
        String word = contentKXJson.getStringForKey("word");
        if(word!=null && word.length()>0){
        	// The raw word text is stored as parsed rich-text JSON, not as a plain string.
        	aAction.putForKey("content", JSONValue.parse(RichTextViewHolder.createFromRawString(word).toJsonString()));
        }

        KXJson ugcKXJson = KXJson.createJson(new HashMap<String, Object>());
        // For photo and album posts the pics list repeats the upload order: ufile first, then the queued
        // "photos". pics_total counts both.
        if(ugcType==UGCType.photo ||ugcType==UGCType.album) {
        	KXJson picsKXJson = KXJson.createJson(new ArrayList<Object>());
            KXJson lKXJson = KXJson.createJson(new HashMap<String, Object>());
            lKXJson.putForKey("url", task.userInfo.get("ufile"));
            ((ArrayList<Object>)picsKXJson.json).add((HashMap<String,Object>)lKXJson.json);

            ArrayList<String> aList = new ArrayList<String>();
            if(task.args.get("photos")!=null) {
    			aList = (ArrayList<String>)JSONValue.parse(task.args.get("photos"));
            }
            for(int i=0;i<aList.size();i++) {
                lKXJson = KXJson.createJson(new HashMap<String, Object>());
                lKXJson.putForKey("url", aList.get(i));
                ((ArrayList<Object>)picsKXJson.json).add((HashMap<String,Object>)lKXJson.json);
            }
            ugcKXJson.putForKey("pics", picsKXJson.json);
            // For [a, b, c], pics holds a then b, c, so pics_total is 3.
            ugcKXJson.putForKey("pics_total", picsKXJson.count());
        } else if(ugcType==UGCType.audio) {
            // Audio placeholders carry only play_time under sound.
            KXJson soundKXJson = KXJson.createJson(new HashMap<String, Object>());
            soundKXJson.putForKey("play_time",contentKXJson.getStringForKey("play_time"));
            ugcKXJson.putForKey("sound", soundKXJson.json);
        }
        aAction.putForKey("ugc", ugcKXJson.json);
        aAction.putForKey("like_num", String.valueOf(0));
        aAction.putForKey("comment_num", String.valueOf(0));

        HashMap<String, Object> nData = new HashMap<String, Object>();

        /**
         * 标记该动态为本地新发的动态
         */
        aAction.putForKey(KBHomeMan.KEY_UGC_LOCAL_NEW, String.valueOf(KBHomeMan.VAL_UGC_STATE_LOCAL_NEW));
        
        nData.put("action", aAction.json);
        // The home fragment receives a map whose "action" entry is the placeholder.
        KBHomeFragment.INSTANCE.onNewUgc(nData);//将其添加动态列表中
        
        //返回主页
        KBHomeMan.getInstance().switchToTabRid(R.id.main_home);
		
		// The upload is queued only after the placeholder is shown and the tab switched.
		KXUploadQueueItemsManager.getInstance().addTask(task);
	}
	/**
	 * This replaces the first placeholder whose uid equals the task's fakeid with the server
	 * action. For a photo it carries the placeholder's pics_total over, and for photos and albums it
	 * reloads that leaf.
	 */
	public void onUgcSendSucc(KXJson action,KXDataTask task){
        // Each entry of the cached action list wraps its action under "action".
        KBBaseData kbData = (KBBaseData)KXDataManager.getInstance().getDataForCategory("KBActionData");
        KXJson list = kbData.getKXJsonObject().getJsonForKey("list");
        String fakeid = task.args.get("fakeid");
        for(int i=0;i<list.count();i++) {
            KXJson jobj = list.getJsonForIndex(i);
            KXJson oldAction = jobj.getJsonForKey("action");
            if(oldAction!=null && oldAction.getStringForKey("uid").equals(fakeid)) {
                int oldType = oldAction.getIntForKey("type");
                //必须处理oldAction的照片
                if(oldType == UGCType.album || oldType == UGCType.photo){
	                KXJson newUgc = action.getJsonForKey("ugc");
	                KXJson oldUgc = oldAction.getJsonForKey("ugc");
	                if(oldType == UGCType.photo){
	                	// The photo placeholder's pics_total is copied into the server action,
	                	// since that count was computed locally over every photo.
	                	newUgc.putForKey("pics_total", oldUgc.getStringForKey("pics_total"));
	                }
                }
                jobj.putForKey("action", action.json);
                if(oldType == UGCType.album || oldType == UGCType.photo) {
                	KBHomeFragment.INSTANCE.reloadLeaf(action.getStringForKey("uid"));
                }
                // Only the first matching entry is replaced.
                break;
            }
        }
    }
	public void uploadNextPhoto(KXDataTask task){
		// Pops the head of the remaining photos into a new task and passes on the shortened list
		// with the same type and action_id. For ["b","c"], the task uploads b with ["c"], then c
		// with [], and the next call stops.
		ArrayList<String> aList = (ArrayList<String>)JSONValue.parse(task.args.get("photos"));
		if(aList.size()==0) return;
		String url = aList.get(0);
		aList.remove(0);
		
        KXDataTask nTask = KXDataTask.createTask("KBUgcData", 0, KBUgcData.UgcDataId_Add_Photo_Queue);
        nTask.userInfo.put("ufile", url);
        nTask.args.put("type", task.args.get("type"));
        nTask.args.put("action_id", task.args.get("action_id"));
        nTask.args.put("photos", JSONValue.toJSONString(aList));
        
        KXUploadQueueItemsManager.getInstance().addTask(nTask);
	}
	public void uploadNextAlbum(KXDataTask task){
		// Same chaining as uploadNextPhoto, but under the album queue data id.
		ArrayList<String> aList = (ArrayList<String>)JSONValue.parse(task.args.get("photos"));
		if(aList.size()==0) return;
		String url = aList.get(0);
		aList.remove(0);
		
        KXDataTask nTask = KXDataTask.createTask("KBUgcData", 0, KBUgcData.UgcDataId_Add_Album_Queue);
        nTask.userInfo.put("ufile", url);
        nTask.args.put("type", task.args.get("type"));
        nTask.args.put("action_id", task.args.get("action_id"));
        nTask.args.put("photos", JSONValue.toJSONString(aList));
        
        KXUploadQueueItemsManager.getInstance().addTask(nTask);
	}
	/** True while a photo or album widget is still compressing its photos. */
	public boolean photosPending() {
		for(KBUgcWidget aWidget : widgetList) {
			// Other widgets' blocking state is not considered here.
			if((aWidget instanceof KBUgcWidgetPhoto || aWidget instanceof KBUgcWidgetAlbum) && aWidget.blockSubmit()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the opposite of canExit: true only when no widget blocks.
	 */
	public boolean canSubmit() {
		boolean result = true;
		for(KBUgcWidget aWidget : widgetList) {
			if(aWidget.blockSubmit()) {
				result = false;
				break;
			}
		}
		return result;
	}
	public void enter(ViewGroup layout, Object object) {
		this.layout = layout;
		// The bottom-bar views are cached for the getters above before the widgets are entered.
		privacySelLayout = (RelativeLayout) layout.findViewById(R.id.home_ugc_bottom_privacy_up);	
		milestoneLayout = (InOutRelativeLayout) layout.findViewById(R.id.home_ugc_bottom_ext_milestone);	
		activityLayout = (InOutRelativeLayout) layout.findViewById(R.id.home_ugc_bottom_ext_activity);	
		snsLayout = (LinearLayout) layout.findViewById(R.id.home_ugc_bottom_sns_show);	
		
		// Every widget gets the same object. The album widget acts on it only when it is a
		// non-empty list of paths.
		for(KBUgcWidget aWidget : widgetList) {
			aWidget.onEnter(object);
		}
	}
	public void onFocus(KBUgcWidget aWidget) {
		// Every widget except the focused one is told that a sibling is showing.
		for(KBUgcWidget tmpWigget : widgetList) {
			if(tmpWigget != aWidget) {
				tmpWigget.onSiblingShow();
			}
		}
	}
	/**
	 * Submit walks widgets in this order, so a later widget with the same key overwrites an
	 * earlier one's argument.
	 */
	private ArrayList<KBUgcWidget> widgetList = new ArrayList<KBUgcWidget>();
	public void addWidget(KBUgcWidget aWidget) {
		widgetList.add(aWidget);
	}
}
