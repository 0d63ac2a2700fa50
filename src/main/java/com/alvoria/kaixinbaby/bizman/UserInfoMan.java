/*
 * Keeps the global user package in step with user data tasks and tells registered observers when
 * it changes. globalJsonHook sees every task's JSON and acts only on three categories. The user's
 * own info reloads from KBUserData into the user package. Action data is reshaped into the user
 * package. User action data is reshaped into the current package and reported as a profile change.
 * init pushes any cached user info once.
 */
package com.alvoria.kaixinbaby.bizman;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.DataRequester;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.datamodel.KBActionData;
import com.alvoria.kaixinbaby.datamodel.KBUserActionData;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXGlobalJsonHook;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户信息管理器
 */
public class UserInfoMan extends DataRequester implements KXGlobalJsonHook {

    private static UserInfoMan instance = null;

    /**
     * Holds no duplicates, and observers are notified in registration order; an observer must not
     * unregister inside its callback, because the loop walks the live ArrayList and its iterator
     * fails fast.
     */
    private ArrayList<UserInfoObserver> observers = new ArrayList<UserInfoObserver>();
    /**
     * Notify types: 1 means the user package changed, 2 means the current (viewed) package
     * changed.
     */
    public static final int USER_INFO_NOTIFY_USER_INFO=1;
    public static int USER_INFO_NOTIFY_USER_PROFILE=2;
    
    public interface UserInfoObserver {
        public abstract void onUserInfoUpdate(int notifyType);
    }
    
    public static UserInfoMan getInstance() {
        if (instance == null) {
            instance = new UserInfoMan();
        }
        return instance;
    }
    
    public void registerObserver(UserInfoObserver aObserver) {
        if(!observers.contains(aObserver)) {
            observers.add(aObserver);
        }
    }
    
    public void unregisterObserver(UserInfoObserver aObserver) {
        observers.remove(aObserver);
    }
    
    public void init() {
        getUserInfo();
    }
    
    private void getUserInfo() {
        KXJson user = KBUserData.getUserInfo();
        // A null or empty cached user leaves the package untouched and notifies no one.
        if (user != null && user.count() > 0) {
            KBGlobalVars.getInstance().setUserPackage(user);
            notifyObserver(USER_INFO_NOTIFY_USER_INFO);
        }
    }
    
    public void requestUserInfo() {
        KBUserData.reloadUserInfo();
    }
    
    public void globalJsonHook(final KXJson retJson, final KXDataTask task) {
        if(task.dataCategory.equals("KBUserData")) {
            // Only the task for the user's own info counts; other KBUserData ids are ignored.
            if(task.dataId == DataIdType.USER_INFO_MY.getValue()) {
                // getUserInfo 里面有setUserPackage的
                getUserInfo();
            }
        }
        if(task.dataCategory.equals("KBActionData")) {
            KBActionData userData = (KBActionData)KXDataManager.getInstance().getDataForCategory("KBActionData");            
            KXJson userActionJson = userData.getKXJsonObject();
            
            // Action data is flattened into the same shape as the user package: "user", a "babys"
            // list, "parents" and the kept "mateinfo".
            KXJson json = KXJson.createJson(new HashMap<String, Object>());
            json.putForKey("user", userActionJson.getJsonForKey("userinfo").json);
            ArrayList<Object> babies = new ArrayList<Object>();
            // babyinfo is a single object, so babys becomes a one-item list, or an empty list when
            // babyinfo has no keys.
            if (userActionJson.getJsonForKey("babyinfo").count() > 0) {
                babies.add(userActionJson.getJsonForKey("babyinfo").json);
            }
            json.putForKey("babys", babies);
            json.putForKey("parents", userActionJson.getJsonForKey("parents").json);
            // The action list carries no pending family invite: keep the one user/info gave.
            if (KBGlobalVars.getInstance().getPackage() != null) {
                json.putForKey("mateinfo", KBGlobalVars.getInstance().getPackage().getJsonForKey("mateinfo").json);
            }
            
            KBGlobalVars.getInstance().setUserPackage(json);
            notifyObserver(USER_INFO_NOTIFY_USER_INFO);
            
        }
        // Uses the same reshaping as the action data branch, but keeps no mateinfo and stores the
        // result as the current package, not the user's own.
        if(task.dataCategory.equals("KBUserActionData")) {
            KBUserActionData userData = (KBUserActionData)KXDataManager.getInstance().getDataForCategory("KBUserActionData");
            KXJson userActionJson = userData.getKXJsonObject();
            
            KXJson json = KXJson.createJson(new HashMap<String, Object>());
            json.putForKey("user", userActionJson.getJsonForKey("userinfo").json);
            ArrayList<Object> babies = new ArrayList<Object>();
            if (userActionJson.getJsonForKey("babyinfo").count() > 0) {
                babies.add(userActionJson.getJsonForKey("babyinfo").json);
            }
            json.putForKey("babys", babies);
            json.putForKey("parents", userActionJson.getJsonForKey("parents").json);
            
            KBGlobalVars.getInstance().setCurrentPackage(json);
            notifyObserver(USER_INFO_NOTIFY_USER_PROFILE);
            
        }
    }
    
    private void notifyObserver(int notifyType) {
        for(UserInfoObserver observer : observers) {
            observer.onUserInfoUpdate(notifyType);
        }
    }
    
}
