/*
 * Holds the input for a UGC detail screen: either a bare action id from a web entry or the raw
 * action JSON from another screen. getActionId and getBabyJsonData pick their source by entry
 * type, the action accessors read the raw JSON, and setRawData later supplies fetched data.
 */
package com.alvoria.kaixinbaby.ugcdetail;

import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.sdk.utils.KXJson;

public class UgcDetailDataInWrapper {
    
    private KXJson mRawData;
    
    private KBUgcDetailFragment.FromType mFromType;
    
    private String mActionId;
    
    /**
     * Set by setRawData; once true, canPreShow always returns true.
     */
    private boolean mHasNewData = false;
    
    public UgcDetailDataInWrapper ( KBUgcDetailFragment.FromType fromType, KXJson dataIn){
        mFromType = fromType;
        mRawData = dataIn;
    }
    
    public UgcDetailDataInWrapper (String actionId){
        mFromType = KBUgcDetailFragment.FromType.from_web;
        mActionId = actionId;
    }
    
    /**
     * Web entries have only the id given to the constructor; every other entry type reads
     * action.uid from the raw data.
     */
    public String getActionId(){
        if ( mFromType == KBUgcDetailFragment.FromType.from_web ){
            return mActionId;
        } else {
            return mRawData.getJsonForKey("action").getStringForKey("uid");
        }
    }
    
    /**
     * Without raw data there is nothing to pre-show. A photo whose ugc block has string values for
     * both weight and height is not pre-shown; any other type, or a photo missing either key, is.
     */
    public boolean canPreShow(){
        boolean canPreShow = true;
        if ( mHasNewData ){
            return canPreShow;
        }
        if ( mRawData == null ){
            return false;
        } else {
           if ( this.getActionType() == UGCType.photo){
               KXJson ugcJson = this.getUgcJsonData();
               if ( ugcJson.haveStringValueForKey("weight")
                    && ugcJson.haveStringValueForKey("height") ){
                   canPreShow = false;
               }
           }
        }
        return canPreShow;
    }
    
    /**
     * A status of 1 means deleted; with no raw data the action is not treated as deleted.
     */
    public boolean isDelete(){
        if ( mRawData != null ){
            return this.getActionJsonData().getIntForKey("status") == 1;
        }
        return false;
    }
    
    public void setRawData(KXJson actionData){
        mRawData = actionData;
        mHasNewData = true;
    }
    
    public KXJson getRawData(){
        return mRawData;
    }
    
    public int getActionType(){
        return this.getActionJsonData().getIntForKey("type");
    }
    
    public KBUgcDetailFragment.FromType getFromType(){
        return mFromType;
    }

    
    public KXJson getActionJsonData(){
        if ( mRawData == null ){
            return null;
        }
        return mRawData.getJsonForKey("action");
    }
    
    public KXJson getUgcJsonData(){
        return this.getActionJsonData().getJsonForKey("ugc");
    }
    
    /**
     * Home action list and web entries keep the baby under action.sender_info; every other entry
     * type keeps it under user.
     */
    public KXJson getBabyJsonData(){
        KXJson ret  = null;
        switch(mFromType){
            case from_home_action_list:
            case from_web:
                ret = mRawData.getJsonForKey("action").getJsonForKey("sender_info").getJsonForKey("baby");
                break;
            default:
                ret = mRawData.getJsonForKey("user").getJsonForKey("baby");
                break;
        }
        return ret;
    }
}
