/*
 * Holds the process-wide session state in one lazily created instance. It keeps the signed-in
 * user's own package, user, parent and baby, and a parallel "current" set for whichever profile is
 * being viewed, plus the auth token and the push token. The own setters cascade into the current
 * ones (setUserPackage, setUserId), while setCurrentPackage writes only the current set, so
 * getIsHome can tell whether the viewed user is the signed-in one. setToken derives the user id
 * from the token prefix and passes the token on to the shared request manager.
 */
package com.alvoria.kaixinbaby.common;

import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.net.KXTokenInfo;
import com.alvoria.sdk.sharedata.SharedDataUtil;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;

public final class KBGlobalVars {
	
    /**
     * Created on the first getInstance call; that method is synchronized, so concurrent first
     * calls still yield one instance.
     */
    private static KBGlobalVars _globalVars = null;

    private KXJson _package;
    private KXJson _user;
    private KXJson _parent;
    private KXJson _baby;
    private String _userId;
    private String _babyId;
    
    private KXJson _currentPackage;
    private KXJson _currentUser;
    private KXJson _currentParent;
    private KXJson _currentBaby;
    private String _currentUserId;
    private String _currentBabyId;

    private KXTokenInfo _token;
	private String _pushToken;
    
    synchronized public static KBGlobalVars getInstance() {
        if (_globalVars == null) {
            _globalVars = new KBGlobalVars();
        }
        
        return _globalVars;
    }
    
    private KBGlobalVars() {
        
    }
    
    /**
     * Fills both the own and the current fields from the record's "user", its first "babys" entry
     * and its "parent". The current baby is set after setCurrentUser because that call also
     * assigns the current baby from the user's "baby" key; the explicit setCurrentBaby then
     * replaces it with the first listed baby.
     */
    public void setUserPackage(KXJson user) {
        _package = user;
        setUser(user.getJsonForKey("user"));
        setCurrentUser(user.getJsonForKey("user"));
        KXJson baby = user.getJsonForKey("babys").getJsonForIndex(0);
        setBaby(baby);
        setCurrentBaby(baby);
        KXJson parent = user.getJsonForKey("parent");
        setParent(parent);
        setCurrentParent(parent);
    }
    
    public KXJson getPackage() {
        return _package;
    }
    
    public void setUser(KXJson user) {
        _user = user;
        // Setting the own id also overwrites the current user id, so afterwards getIsHome reports
        // true for a non-null id until the current id changes again.
        setUserId(_user.getStringForKey("uid"));
    }
    
    public String getUserId() {
        // A null or empty id reads as "0", so callers always get a non-null string.
        return (_userId != null && _userId.length() > 0) ? _userId : "0";
    }
    
    public void setUserId(String userId) {
        _userId = userId;
        setCurrentUserId(_userId);
    }
    
    public KXJson getUser() {
        return _user;
    }

    public KXJson getParent() {
        return _parent;
    }

    public void setParent(KXJson parent) {
    	_parent = parent;
    }
    
    public void setBaby(KXJson baby) {
    	_baby = baby;
    	if(_baby != null) {
            setBabyId(_baby.getStringForKey("uid"));
    	}
    }
    
    public KXJson getBaby() {
        return _baby;
    }
    
    public void setBabyId(String babyId) {
    	_babyId = babyId;
    }
    
    public String getBabyId() {
    	return (_babyId != null && _babyId.length() > 0) ? _babyId : "0";
    }

    /**
     * Leaves the own user, baby and parent untouched; only the current fields are written.
     */
    public void setCurrentPackage(KXJson user) {
        _currentPackage = user;
        setCurrentUser(user.getJsonForKey("user"));
	    KXJson baby = user.getJsonForKey("babys").getJsonForIndex(0);
	    setCurrentBaby(baby);
	    KXJson parent = user.getJsonForKey("parent");
	    setCurrentParent(parent);
    }
    
    public KXJson getCurrentPackage() {
        return _currentPackage;
    }

    public void setCurrentUser(KXJson currentUser) {
        _currentUser = currentUser;
    	if(_currentUser != null) {
            setCurrentUserId(_currentUser.getStringForKey("uid"));
            setCurrentBaby(_currentUser.getJsonForKey("baby"));
    	}
    }
    
    public KXJson getCurrentUser() {
        return _currentUser;
    }

    public void setCurrentParent(KXJson currentParent) {
    	_currentParent = currentParent;
    }

    public String getCurrentUserId() {
        return _currentUserId;
    }

    public void setCurrentUserId(String currentUserId) {
        _currentUserId = currentUserId;
    }

    public void setCurrentBaby(KXJson currentBaby) {
    	_currentBaby = currentBaby;
    	if(_currentBaby != null) {
            setCurrentBabyId(_currentBaby.getStringForKey("uid"));
    	}
    }
    
    public KXJson getCurrentBaby() {
        return _currentBaby;
    }

    public void setCurrentBabyId(String currentBabyId) {
    	_currentBabyId = currentBabyId;
    }
    
    public String getCurrentBabyId() {
    	return (_currentBabyId != null && _currentBabyId.length() > 0) ? _currentBabyId : "0";
    }

    public boolean getIsHome() {
        // True only when the own id is set and matches the current id, ignoring case; a null own
        // id, as left by setToken(null), gives false.
        return _userId != null && _userId.equalsIgnoreCase(_currentUserId);
    }
    
    public KXTokenInfo getToken() {
        return _token;
    }

    /**
     * A null token clears the user id and both request tokens. Otherwise the uid is the part
     * before the first underscore: an access token "123_abc" splits into ["123", "abc"], so the
     * user id becomes "123" and the request manager gets the access token. The kid token is used
     * only when the access token has no underscore, and a token pair with no underscore in either
     * changes neither the id nor a request token.
     */
    public void setToken(KXTokenInfo token) {
        _token = token;
        
        if (_token == null) {
            setUserId(null);
            KXRequestManager.getInstance().accessToken = null;
            KXRequestManager.getInstance().kidAccessToken = null;
        }
        else {
            String[] accessTokenArray = _token.accessToken.split("_");
            String[] kidAccessTokenArray = _token.kidAccessToken.split("_");
            
            if (accessTokenArray.length < 1 && kidAccessTokenArray.length < 1) {
                LogUtil.e(this, "Access Token or kidAccessToken 没有包含 uid");
            }
            else {
                if (accessTokenArray.length > 1) {
                    setUserId(accessTokenArray[0]);
                    KXRequestManager.getInstance().accessToken = _token.accessToken;
                }
                else if (kidAccessTokenArray.length > 1) {
                    setUserId(kidAccessTokenArray[0]);
                    KXRequestManager.getInstance().kidAccessToken = _token.kidAccessToken;
                }
            }
        }
    }

    

    public void setPushToken(String pushToken) {
    	// Null or empty values are ignored, so a stored token is never blanked; a valid one is
    	// cached and then committed through the shared data editor.
    	if(pushToken==null || pushToken.length()<=0)
    		return;
    	_pushToken = pushToken;
    	SharedDataUtil.getInstance().getSharedDataEditor().putString(KBPreference.KEY_USER_PUSHTOKEN, _pushToken).commit();
    }
 
    public String getPushToken() {
    	// Loads the persisted token lazily on first read, falling back to an empty string; once
    	// loaded the field is non-null, so storage is not read again.
    	if(_pushToken==null)
    		_pushToken = SharedDataUtil.getInstance().getString(KBPreference.KEY_USER_PUSHTOKEN, "");
    	return _pushToken;
    }
}
