/*
 * Plays a UGC item's video by loading its js HTML snippet into a hidden WebView. Once the page
 * reports full progress, injected script takes the first video element, asks for fullscreen,
 * routes its ended and timeupdate events to console messages and starts playback. When WebView
 * supplies a fullscreen custom view, the WebView is swapped out of the fragment's view group for a
 * container holding that view and a loading animation. Console messages then hide the animation
 * once playback time passes zero and close the fragment when the video ends.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.KBViewUtils;
import com.alvoria.sdk.utils.KXJson;
import com.overtake.base.OTFragmentActivity;

public class KBViewVideoFragment extends IKFragment {

    private UgcDetailDataInWrapper mDataInWrapper;
    private WebView mWebView;
    /**
     * Non-null only between onShowCustomView and onHideCustomView; onDetach uses it to release the
     * fullscreen view before destroying the WebView.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private FrameLayout mCustomViewContainer;
    private View mContentView;

    /**
     * Set once the control script has been injected and never reset, so later 100 percent progress
     * reports inject nothing.
     */
    private boolean mPlaying = false;
    private MyWebChromeClient mWebChromeClient = null;

    public static void show(Context context, UgcDetailDataInWrapper dataInWrapper) {
        ((OTFragmentActivity) context).pushFragmentToPushStack(KBViewVideoFragment.class, dataInWrapper, Boolean.valueOf(true));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_video_fragment;
    }

    @Override
    protected boolean hasCustomNavigation() {
        return true;
    }

    @Override
    protected void initialize(ViewGroup container) {
        KBViewUtils.capatureTouchEvent(container);

        mDataInWrapper = (UgcDetailDataInWrapper) mDataIn;

        // The HTML to load comes from video.file_remote.js in the UGC JSON.
        KXJson videoDataJson = mDataInWrapper.getUgcJsonData().getJsonForKey("video");
        String js = videoDataJson.getJsonForKey("file_remote").getStringForKey("js");

        mWebView = new WebView(getContext(), null);
        // Starts invisible; only onHideCustomView makes it visible again, after a custom view has
        // been shown.
        mWebView.setVisibility(View.INVISIBLE);
        WebSettings settings = mWebView.getSettings();
        // JavaScript must be on for the injected control script to run, and a fixed user agent
        // replaces WebView's default.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 5_1 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9B179 Maxthon/4.0.3.3000 Safari/537.4");
        mWebChromeClient = new MyWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.loadDataWithBaseURL("blarg://ignored", js, "text/html", "UTF-8", "");

        // The container is sized to the full screen in pixels with a black background.
        container.setLayoutParams(new FrameLayout.LayoutParams(KBLocalDisplay.SCREEN_WIDTH_PIXELS, KBLocalDisplay.SCREEN_HEIGHT_PIXELS));
        container.setBackgroundResource(android.R.color.black);
        container.addView(mWebView);
    }

    @Override
    public void onDetach() {
        // A fullscreen view still showing is reported hidden through its callback before the
        // WebView is torn down.
        if (mCustomView != null) {
            mCustomViewCallback.onCustomViewHidden();
        }
        mWebView.removeAllViews();
        mWebView.destroy();
        super.onDetach();
    }

    private class MyWebChromeClient extends WebChromeClient {

        private ImageView mVideoProgressView;
        private AnimationDrawable mAniLoadingMore;

        private FrameLayout.LayoutParams mContentViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        /**
         * Becomes true at the first reported play time above zero, so the loading animation is
         * hidden only once.
         */
        private boolean mHasStart = false;

        public MyWebChromeClient() {
            FrameLayout.LayoutParams lyp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            mVideoProgressView = new ImageView(getContext());
            mVideoProgressView.setBackgroundResource(R.drawable.ani_loadmore);
            mVideoProgressView.setLayoutParams(lyp);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);

            if (newProgress == 100 && !mPlaying) {
                mPlaying = true;
                //取第一个视频元素
                String controlJs = "javascript: var el = document.getElementsByTagName('video')[0];";
                //全屏
                controlJs += "if(el.webkitEnterFullscreen){el.webkitEnterFullscreen();}";
                //播放结束监听事件
                controlJs += "el.addEventListener('ended', function(ev) { console.log('onEnd_');}, false);";
                //全屏、非全屏都起作用的播放监听事件
                controlJs += "el.addEventListener('timeupdate', function(ev) {var time = el.currentTime; console.log('onTimeUpdate_' + time);}, false);";
                controlJs += "el.play();";
                // A javascript: URL runs the script in the loaded page instead of navigating away.
                mWebView.loadUrl(controlJs);
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A second request while one view is shown calls onCustomViewHidden on the stored
            // callback and leaves the new view unused.
            if (mCustomView != null) {
                mCustomViewCallback.onCustomViewHidden();
            } else {
                mCustomView = view;
                mCustomViewCallback = callback;

                // The loading animation is attached only to a FrameLayout custom view; otherwise
                // mAniLoadingMore stays null.
                if (view instanceof FrameLayout) {
                    FrameLayout customFrame = (FrameLayout) view;
                    customFrame.addView(mVideoProgressView);
                    mAniLoadingMore = (AnimationDrawable) mVideoProgressView.getBackground();
                    mAniLoadingMore.start();
                }
                // The WebView is hidden and removed so the full-size container takes its place;
                // mContentView keeps it for onHideCustomView to add back.
                mContentView = mWebView;
                mContentView.setVisibility(View.GONE);
                mViewGroup.removeView(mContentView);

                mCustomView.setLayoutParams(mContentViewLayoutParams);

                mCustomViewContainer = new FrameLayout(getContext());
                mCustomViewContainer.setLayoutParams(mContentViewLayoutParams);
                mCustomViewContainer.addView(mCustomView);
                mCustomViewContainer.setVisibility(View.VISIBLE);

                mViewGroup.addView(mCustomViewContainer);
            }
        }

        @Override
        public void onHideCustomView() {
            // The fragment is popped first; the rest releases the custom view and puts the WebView
            // back only when one is active.
            popTopFragment();
            if (mCustomView != null) {
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                mViewGroup.removeView(mCustomViewContainer);

                mContentView.setVisibility(View.VISIBLE);
                mViewGroup.addView(mContentView);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Console messages carry the script's events as onTimeUpdate_ followed by seconds, or
            // onEnd_; every message is reported handled.
            String message = consoleMessage.message();
            if (message.indexOf("onTimeUpdate_") == 0) {
                //全屏、非全屏都起作用的播放监听事件
                message = message.replace("onTimeUpdate_", "");
                // "Inf" is excluded before parseFloat, which would throw on it; for example
                // onTimeUpdate_0 leaves the animation running, while onTimeUpdate_0.25 parses to
                // 0.25, above zero, and hides it.
                if (!mHasStart && !message.equals("Inf") && Float.parseFloat(message) > 0.0f) {
                    mHasStart = true;
                    mVideoProgressView.setVisibility(View.INVISIBLE);
                    // only started when the video is shown in a FrameLayout custom view
                    if (mAniLoadingMore != null) {
                        mAniLoadingMore.stop();
                    }
                }
            } else if (message.indexOf("onEnd_") == 0) {
                // The end of the video closes this fragment.
                popTopFragment();
            }
            return true;
        }
    }
}
