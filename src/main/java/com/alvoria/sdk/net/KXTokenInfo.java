/*
 * Holds the access token and the kid access token, storing null inputs as empty strings; isValid
 * is true when either token is non-empty.
 */
package com.alvoria.sdk.net;

import com.alvoria.sdk.utils.Utils;

import java.util.HashMap;

public class KXTokenInfo {
	
	public String accessToken = "";
	
	public String kidAccessToken = "";
	
	public KXTokenInfo(String accessToken, String kidAccessToken)
	{
		if (accessToken != null)
			this.accessToken = accessToken;
		if (kidAccessToken != null)
			this.kidAccessToken = kidAccessToken;
	}

    /**
     * When both keys are missing, null or the text "null", both are set to empty strings, and a
     * null map is replaced by a new one first. If only one key is usable, the map is passed on
     * unchanged.
     */
    public static KXTokenInfo createToken(HashMap<String, String> info) {

        if (checkKeyEmpty(info, "access_token") && checkKeyEmpty(info, "kid_access_token")) {
            if (info == null) {
                info = new HashMap<String, String>();
            }
            info.put("access_token", "");
            info.put("kid_access_token", "");
        }
        return new KXTokenInfo(info);
    }

    /**
     * 检查info中对应的key值有没有值
     */
    private static boolean checkKeyEmpty(HashMap<String, String> info, String key) {
        return (info == null || !info.containsKey(key) || info.get(key) == null
                || info.get(key).equals("null"));
    }
	
	public KXTokenInfo(HashMap<String, String> info) {
		this(info.get("access_token"), info.get("kid_access_token"));
	}

	public boolean isValid() {
		return !Utils.isNullOrEmpty(accessToken) || !Utils.isNullOrEmpty(kidAccessToken);
	}
	
	@Override
	public String toString() {
		return String.format("accessToken = %s kidAccessToken = %s", accessToken, kidAccessToken);
	}
}
