/*
 * Keeps a verification token in shared preferences and uses it to log in. start saves the token
 * and triggers login on the main activity, get reads it back with an empty default, and clear
 * overwrites it with an empty string. gotoIKinder launches another installed app by its package
 * name.
 */
package com.alvoria.kaixinbaby.bizman;

import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.sdk.utils.LogUtil;
import com.alvoria.sdk.utils.Utils;

public class IKPMan {

    private static IKPMan ourInstance = new IKPMan();
    private final String ikinderPackageName = "cn.ikinder.ikp";

    public static IKPMan getInstance() {
        return ourInstance;
    }

    public IKPMan() {
    }

    public void start(String ikpToken){
        // commit writes the value synchronously, so it is stored before login is started.
        KBPreference.getEditor().putString(KBPreference.KEY_USER_IKP_BABY_VERIFY,ikpToken).commit();
        LogUtil.i(this,"start ");
        KBMainViewActivity.INSTANCE.login();
    }

    public String get(){
        String ikpToken = KBPreference.getPreferences().getString(KBPreference.KEY_USER_IKP_BABY_VERIFY,"");
        LogUtil.i(this,"get "+ikpToken);
        return ikpToken;
    }

    public void clear(){
        LogUtil.i(this,"clear ");
        KBPreference.getEditor().putString(KBPreference.KEY_USER_IKP_BABY_VERIFY,"").commit();
    }

    public void gotoIKinder(){
        Utils.startApplication(KBMainViewActivity.INSTANCE, ikinderPackageName, "");
    }
}
