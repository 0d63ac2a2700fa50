package com.alvoria.kaixinbaby.bizman;

import android.webkit.WebView;

import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.fragment.KBForumTopicDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBUserHomeFragment;
import com.alvoria.kaixinbaby.fragment.KBWebViewFragment;
import com.alvoria.sdk.utils.Utils;

import java.util.HashMap;

/**
 * 混合应用帖子回调处理
 */
public class HybridCallMan implements KBWebViewFragment.IWebView {

    /** 单例静态内部类 */
    private static class SingletonHolder {
        public final static HybridCallMan INSTANCE = new HybridCallMan();
    }

    /** 单例获取 */
    public static HybridCallMan getInstance() {
        return SingletonHolder.INSTANCE;
    }

    //////////////////////////////////////////////////////////////////////

    private HybridCallMan() {
    }
    
    @Override
    public boolean shouldOverrideUrl(final KBWebViewFragment fragment,
            WebView view, String urlNewString) {
        // 拦截应用内部协议
        String hostPrefix = "kaixinbaby://";
        // The prefix may appear anywhere in the URL, not only at its start.
        int pos = urlNewString.indexOf(hostPrefix);
        if (pos != -1) {
            String query = urlNewString.substring(hostPrefix.length()+pos);
            HashMap<String, String> paramMap = Utils.parseQuery(query);
            // The target is chosen by substring tests on the whole URL in this order, so a URL
            // containing both 'user' and 'action' opens the user home.
            if (urlNewString.contains("user")) {
                KBUserHomeFragment.show(KBMainViewActivity.INSTANCE, paramMap.get("id"));
                return true;
            } else if (urlNewString.contains("action")) {
                KBUgcDetailFragment.show(KBMainViewActivity.INSTANCE, paramMap.get("id"));
                return true;
            } else if (urlNewString.contains("topic")) {
                String tid = paramMap.get("id");
                String sid = paramMap.get("sid");
                KBForumTopicDetailFragment.show(KBMainViewActivity.INSTANCE, tid, sid);
                return true;
            } else if (urlNewString.contains("ugcadd")) {
                
            } else if (urlNewString.contains("controller")) {
                
            } else if (urlNewString.contains("section")) {
                
            }
        }
        return false;
    }
}
