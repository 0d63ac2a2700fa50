/*
 * Hosts the screen for publishing one UGC type. showUgcSend pushes it with the type as its code,
 * onCome copies that code into ugcType, and getLayoutId picks the layout from ugcType. initialize
 * resets the picks, reads an optional event id from the input map, hands the view group and the
 * input to KBUgcWidgetMan, and wires the back and tick buttons; the tick submits through that
 * manager and pops to the root. Picker screens send results back through onBack, which stores the
 * location or the people and marks the matching icon selected. KBUgcWidgetMan is refreshed in both
 * onCreate and onDestroy.
 */
package com.alvoria.kaixinbaby.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.bizman.AudioMan;
import com.alvoria.kaixinbaby.common.CommunicationCode;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.ugc.KBUgcWidgetMan;
import com.alvoria.sdk.utils.KXJson;
import com.overtake.base.OTFragmentActivity;

import java.util.HashMap;

public class KBUgcSendFragment extends IKFragment {

    public static KBUgcSendFragment INSTANCE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INSTANCE = this;
        KBUgcWidgetMan.getInstance().refresh();
    }
    
    @Override
    protected View.OnTouchListener getCustomTouchListener(){
    	// Every touch on the page clears the widget focus through onFocus(null), and returning
    	// true consumes the event.
    	return (new View.OnTouchListener(){
    		@Override
    		public boolean onTouch(android.view.View v, MotionEvent event) {
    			KBUgcWidgetMan.getInstance().onFocus(null);
    			return true;
    		}
    	});
    }

    /**
     * Pushes through the main activity singleton; ugcType travels as the request code and onCome
     * copies it into the field.
     */
    public static void showUgcSend(int ugcType, Object dataIn) {
        KBMainViewActivity.INSTANCE.pushFragmentToPushStack(KBUgcSendFragment.class, dataIn, true, ugcType);
    }

    /**
     * The video, audio, photo and album types pick their own layouts. Any other value,
     * including the default 0, gives the note layout.
     */
    @Override
    protected int getLayoutId() {
        int rid = R.layout.ugc_pub_note;
        switch (this.ugcType) {
            case UGCType.video:
                rid = R.layout.ugc_pub_video;
                break;
            case UGCType.audio:
                rid = R.layout.ugc_pub_audio;
                break;
            case UGCType.photo:
                rid = R.layout.ugc_pub_photo;
                break;
            case UGCType.album:
                rid = R.layout.ugc_pub_album;
                break;
            default:
                break;
        }
        return rid;
    }

    @Override
    public void onBack(OTFragmentActivity.CommunicationPacket data) {
        super.onBack(data);
        if (data != null) {
            // The people picker returns a map of KXJson keyed by string; the location picker
            // returns a String holding an integer id.
            if (data.code == CommunicationCode.UgcSend_Backto_Bewith.getValue()) {
                onPickPeople((HashMap<String, KXJson>)data.data);
            } 
            else if (data.code == CommunicationCode.UgcSend_Backto_Location.getValue()) {
                onPickLocation((String)data.data);
            }
        }
    }

    private void onPickLocation(String location) {
    	// The location must be decimal integer text; for example, "3" stores 3 and replaces the -1
    	// set in initialize.
    	int id=Integer.parseInt(location);
        pickLocation = id;
        ImageView locIcon = (ImageView) mViewGroup.findViewById(R.id.home_ugc_icon_location);
        locIcon.setSelected(true);
    }

    private void onPickPeople(HashMap<String, KXJson> peopleList) {
        pickPeopleList = peopleList;
        ImageView peopleIcon = (ImageView) mViewGroup.findViewById(R.id.home_ugc_icon_bewith);
        peopleIcon.setSelected(true);
    }

    @Override
    public void onDestroy() {
        KBUgcWidgetMan.getInstance().refresh();
        AudioMan.getInstance().setAudioPlayView(null);
        // INSTANCE is cleared only if it still points to this fragment, so a newer instance set in
        // onCreate is not wiped.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
        super.onDestroy();
    }
    
    /**
     * -1 means no location has been picked; initialize resets it on every setup.
     */
    public int pickLocation;
    public HashMap<String, KXJson> pickPeopleList;
    
    private int ugcType;
    /**
     * Stays 0 unless the input holds a non-empty bootinfo; submit receives it together with
     * ugcType.
     */
    private int customEventId;

    @Override
    protected void initialize(ViewGroup viewGroup) {
        pickPeopleList = new HashMap<String, KXJson>();
        pickLocation = -1;
        setTitle(this.getString(R.string.ugcpub));
        customEventId = 0;
        if(this.mDataIn != null && mDataIn instanceof HashMap){
            HashMap<String, Object> param = (HashMap<String, Object>)mDataIn;
            
            if(param.containsKey("userinfo")){
                // The input is read as param["userinfo"]["bootinfo"], so "userinfo" must itself be
                // a HashMap.
                KXJson userInfo = (KXJson)((HashMap<String, Object>)param.get("userinfo")).get("bootinfo");
                if(userInfo != null){
                    if(userInfo.count() > 0){
                        customEventId = userInfo.getIntForKey("id");
                    }
                }
            }
             
        }

        //开始维护控件处理
        KBUgcWidgetMan.getInstance().enter(viewGroup, this.mDataIn);

        this.setDefaultBackStackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KBUgcSendFragment.this.tryClose();
            }
        });



        this.setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tick does nothing while photos are still being compressed.
                if (KBUgcWidgetMan.getInstance().photosPending()) {
                    return;
                }
                //开始发布UGC
                KBUgcWidgetMan.getInstance().submit(KBUgcSendFragment.this.ugcType, KBUgcSendFragment.this.customEventId);
                KBUgcSendFragment.this.hideKeyboardForCurrentFocus();
                popToRoot();
            }
        }, R.drawable.common_button_tick, NavigationBarButtonType.NavigationBarButtonTypeRight);
        
        // A note starts with the tick disabled. setTick turns it back on.
        if(mCode == UGCType.note){
        	setTick(false);
        }
    }
    
    public void setTick(boolean enabled){
    	this.getBarButton(NavigationBarButtonType.NavigationBarButtonTypeRight).setEnabled(enabled);
    }
    

    @Override
    public boolean onBackPressed() {
        this.tryClose();
        return false;
    }

    /**
     * Closes right away with no confirmation; the keyboard is hidden before the pop.
     */
    private void tryClose() {
        this.doClose();
    }

    private void doClose() {
        this.hideKeyboardForCurrentFocus();
        this.popTopFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Pan mode applies while the fragment is attached; onDetach sets the window back to
        // resize.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.getContext().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onCome(OTFragmentActivity.CommunicationPacket data) {
        super.onCome(data);
        this.ugcType = this.mCode;
    }
}
