/*
 * Dispatches a click-through action, given as an integer type code plus an info string and an
 * optional extra, to the matching destination. The destinations are an in-app web view with the
 * hybrid callback handler, a trusted web view, an internal module, the system browser, or another
 * installed app. The singleton holds no state; onClick only picks the branch. The Android
 * native-app branch delegates to openNativeApp, which tries to launch the app and, when that
 * yields nothing, offers an APK download link through a dialog.
 */
package com.alvoria.kaixinbaby.bizman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.fragment.KBWebViewFragment;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;
import com.overtake.base.OTFragmentActivity;

/**
 * 统一点击处理器
 */
public class ClickThroughMan {
    
    /** 单例静态内部类 */
    private static class SingletonHolder {
        public final static ClickThroughMan INSTANCE = new ClickThroughMan();
    }

    /** 单例获取 */
    public static ClickThroughMan getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ClickThroughMan() {
    }

    //////////////////////////////////////////////////////////////////////

    public static final int ClickThroughTypeNone = 0;
    public static final int ClickThroughTypeNativeApp = 1;
    public static final int ClickThroughTypeURL = 2;
    public static final int ClickThroughTypeTrustedURL = 3;
    public static final int ClickThroughTypeInnerModule = 4;
    public static final int ClickThroughTypeInnerDelete = 5;
    public static final int ClickThroughTypeNativeAppAndroid = 6;

    /**
     * Codes with no case in onClick, including ClickThroughTypeNone and ClickThroughTypeAll, reach
     * the default branch and do nothing.
     */
    public static final int ClickThroughTypeSafari = 10;
    public static final int ClickThroughTypeAll = 11;

    /**
     * 事件处理总入口
     * @param activity 当前Activity
     * @param type 参见ClickThroughMan中的ClickThroughTypeXX
     * @param info URI相关内容
     * @param stuff 附加内容
     */
    public void onClick(OTFragmentActivity activity, int type, String info, String stuff) {
        switch (type) {
            case ClickThroughTypeNativeApp:
                break;
            case ClickThroughTypeURL:
                KBWebViewFragment.show(activity, info, HybridCallMan.getInstance(), "");
                break;
            case ClickThroughTypeTrustedURL:
                ShortCutMan.showWebViewTrusted(info, "", HybridCallMan.getInstance());
                break;
            case ClickThroughTypeInnerModule:
                ShortCutMan.showModule(info);
                break;
            case ClickThroughTypeInnerDelete:
                break;
            case ClickThroughTypeNativeAppAndroid:
                openNativeApp(activity, info, stuff);
                break;
            case ClickThroughTypeSafari:
                Utils.startBrowser(activity, info);
                break;
            default:
                break;
        }
    }

    /**
     * 打开指定的原生app，未安装时提示下载apk
     * @param info app access info
     * @param apkurl apk下载地址
     */
    public static void openNativeApp(final OTFragmentActivity context, String info, final String apkurl) {
        // A null result from Utils.startApplication is treated as the app not being installed; any
        // non-null result ends the method with no further action.
        KXJson json = Utils.startApplication(context, info, "");
        if (null == json) {
            // json is null, so not install, the current applet's may carry a apk url just for android
            if (null != apkurl && apkurl.length() > 0) {
                if (null == context)
                    return;
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context).setMessage(R.string.baoku_native_app_intall).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The positive button fires an ACTION_VIEW intent on the APK URL, leaving
                        // it to the system to choose an app that opens it.
                        final Uri uriUrl = Uri.parse(apkurl);
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uriUrl);
                        context.startActivity(intent);
                    }
                });

                // Cancel only dismisses the dialog; nothing is launched.
                dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                dlgBuilder.show();
            }
        }
    }

}
