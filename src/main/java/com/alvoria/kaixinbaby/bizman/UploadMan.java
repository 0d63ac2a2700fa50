/*
 * Drives the main screen's upload-queue bar from upload item callbacks. Progress shows the item's
 * icon and a bar whose width scales with the fraction sent. Failure shows the alert and wires the
 * retry and close buttons to that item's id. Success hides the bar after half a second. The
 * singleton is rebuilt whenever the activity's bar view is not the one it holds. Any progress or
 * failure that arrives within the 500 ms delay clears toHide, so the pending hide then does
 * nothing.
 */
package com.alvoria.kaixinbaby.bizman;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.net.KXUploadQueueItem;
import com.alvoria.sdk.net.KXUploadQueueItemsManager;
import com.alvoria.sdk.ui.SimpleButton;
import com.alvoria.sdk.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UploadMan implements KXUploadQueueItem.UploadQueueItemListener {

    /**
     * Replaced by getInstance whenever the main screen's bar view changes.
     */
    private static UploadMan instance = null;
    private RelativeLayout uploadQueueLayout;
    private ImageView uploadIcon;
    private ImageView alerticon;
    private ImageView progressView;
    private SimpleButton refreshButton;
    private SimpleButton closeButton;
    /**
     * Full bar width in pixels for 180 design dp; it is static, yet every constructor recomputes
     * it.
     */
    private static int MAX_WIDTH = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager, so the
     * delayed hide runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set true only by onSucceed; the delayed runnable hides the bar only if it is still true when
     * it runs.
     */
    private boolean toHide = false;

    /**
     * Needs KBMainViewActivity.INSTANCE with its content view already set, because every child
     * view is looked up once here and kept.
     */
    public UploadMan() {
        MAX_WIDTH = KBLocalDisplay.getScaledWidthPixelsByDesignDP(180);
        uploadQueueLayout = (RelativeLayout)KBMainViewActivity.INSTANCE.findViewById(R.id.main_upload_queue);
        uploadIcon = (ImageView)uploadQueueLayout.findViewById(R.id.main_uploadqueue_image);
        alerticon = (ImageView)uploadQueueLayout.findViewById(R.id.main_uploadqueue_alert);
        progressView = (ImageView)uploadQueueLayout.findViewById(R.id.main_uploadqueue_progress);
        refreshButton = (SimpleButton)uploadQueueLayout.findViewById(R.id.main_uploadqueue_progress_refresh);
        closeButton = (SimpleButton)uploadQueueLayout.findViewById(R.id.main_uploadqueue_progress_close);
    }
    
    public static UploadMan getInstance() {
        // A main screen created again (same process) gets a manager bound to its own bar.
        if (instance == null || instance.uploadQueueLayout != KBMainViewActivity.INSTANCE.findViewById(R.id.main_upload_queue)) {
            instance = new UploadMan();
        }
        return instance;
    }
    
    private void fixView(boolean isShow) {
        int state = isShow ? View.VISIBLE : View.GONE;
        uploadQueueLayout.setVisibility(state);
    }

    /**
     * mIcon is a photo's file path, or, for notes and audio, the file name of a drawable
     * ("message_icon_note.png").
     */
    private String iconUri(KXUploadQueueItem item) {
        String icon = item.mDetailInfo.mIcon;
        if (icon != null && !icon.startsWith("/"))
            return "drawable://" + uploadIcon.getResources().getIdentifier(icon.replace(".png", ""), "drawable", uploadIcon.getContext().getPackageName());
        return "file://" + icon;
    }

    @Override
    public void onProgress(KXUploadQueueItem item, long current, long total) {
        LogUtil.w(this, String.format("progress %d_%d", current, total));
        // Cancels a hide already posted by onSucceed, so a new upload keeps the bar on screen.
        toHide = false;
        alerticon.setVisibility(View.INVISIBLE);
        refreshButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(iconUri(item), uploadIcon, ImageLoaderMan.noSaveOptions);
        // Example: current 50 of total 200 gives p 0.25; with MAX_WIDTH 360 the bar becomes 90
        // pixels wide.
        float p = ((float)current) / total;    
        int width = (int)(MAX_WIDTH * p);
        android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)progressView.getLayoutParams();
        lp.width = width;
        progressView.setLayoutParams(lp);
        fixView(true);
    }

    @Override
    public void onFailed(final KXUploadQueueItem item) {
        LogUtil.w(this, "failed " + item.toString());
        toHide = false;
        alerticon.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(iconUri(item), uploadIcon, ImageLoaderMan.noSaveOptions);
        // The bar drops to zero width on failure, so no stale progress shows beside the alert.
        android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)progressView.getLayoutParams();
        lp.width = 0;
        progressView.setLayoutParams(lp);
        // Listeners are set again on every failure, so both buttons act on the most recently
        // failed item's id.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                KXUploadQueueItemsManager.getInstance().retryFailedUploadItemWithItemId(item.mItemId);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Removes the failed item from the queue by its id instead of retrying it.
                KXUploadQueueItemsManager.getInstance().clearUploadQueueItemWithItemId(item.mItemId);
                
            }
        });
        fixView(true);
    }

    @Override
    public void onSucceed(KXUploadQueueItem item) {
        LogUtil.w(this, "succ " + item.toString());
        toHide = true;
        // The 500 ms delay leaves the finished state on screen briefly, and gives a following
        // item's progress time to clear toHide.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (toHide) {
                    fixView(false);
                    // While the bar is hidden, its alert and buttons are made visible and the bar
                    // width reset, so the bar reappears from a known state.
                    alerticon.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                    android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)progressView.getLayoutParams();
                    lp.width = 0;
                    progressView.setLayoutParams(lp);
                }
            }
        }, 500);
    }

}
