/*
 * Full-screen paged photo viewer. Three static entry points wrap bitmaps, URLs or UGC detail data
 * in a ViewPhotoDataWrapper with a start index and an orientation flag, then push this fragment.
 * initialize reads that wrapper, may lock the screen to landscape, and sets up the title, dot
 * indicator, paged view, a centred progress bar and the window's fullscreen flag. The adapter
 * hands each page to the wrapper with this fragment as image loading listener, so the progress bar
 * follows the load callbacks. Tapping a photo closes the viewer, the save button saves the current
 * page, and onDetach undoes the fullscreen and orientation changes.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;
import com.alvoria.kaixinbaby.ugcdetail.photo.ViewPhotoDataWrapper;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.views.base.DotView;
import com.alvoria.kaixinbaby.views.page.PagedAdapter;
import com.alvoria.kaixinbaby.views.page.PagedView;
import com.alvoria.kaixinbaby.views.page.PhotoPagedView;
import com.alvoria.sdk.image.GalleryImageView;
import com.alvoria.sdk.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.overtake.base.OTFragmentActivity;
import com.overtake.ui.SimpleImageButton;

import java.util.ArrayList;

public class KBGalleryFragmentBase extends IKFragment implements View.OnClickListener, ImageLoadingListener {

    private PhotoPagedView mPhotoPagedView;
    private DotView mDotView;
    protected ProgressBar mProgressBar;
    private SimpleImageButton mSaveButton;
    private ViewPhotoDataWrapper mViewPhotoDataWrapper;
    private TextView mTitleTextView;

    @Override
    protected int getLayoutId() {
        return R.layout.compose_view_photo_fragement;
    }

    /**
     * Each entry point casts context to OTFragmentActivity without a check, so any other Context
     * throws ClassCastException.
     */
    public static void showBitmaps(Context context,ArrayList<Bitmap> bitmaps, int currentPhotoIndex,boolean screenOrientationLandSpace){
        ViewPhotoDataWrapper dataWrapper = new ViewPhotoDataWrapper();
        dataWrapper.setBitmaps(bitmaps);
        dataWrapper.firstPageIndex = currentPhotoIndex;
        dataWrapper.screenOrientationLandscape = screenOrientationLandSpace;
        ((OTFragmentActivity)context).pushFragmentToPushStack(KBGalleryFragmentBase.class, dataWrapper, true);
    }

    public static void showUrls(Context context,ArrayList<String> pics, int currentPhotoIndex,boolean screenOrientationLandSpace) {
        ViewPhotoDataWrapper dataWrapper = new ViewPhotoDataWrapper();
        dataWrapper.setUrls(pics);
        dataWrapper.firstPageIndex = currentPhotoIndex;
        dataWrapper.screenOrientationLandscape = screenOrientationLandSpace;
        ((OTFragmentActivity)context).pushFragmentToPushStack(KBGalleryFragmentBase.class, dataWrapper, true);
    }

    public static void showUgcPics(Context context,UgcDetailDataInWrapper dataIn ,int currentPhotoIndex,boolean screenOrientationLandSpace) {
        ViewPhotoDataWrapper dataWrapper = new ViewPhotoDataWrapper(dataIn);
        dataWrapper.firstPageIndex = currentPhotoIndex;
        dataWrapper.screenOrientationLandscape = screenOrientationLandSpace;
        ((OTFragmentActivity)context).pushFragmentToPushStack(KBGalleryFragmentBase.class, dataWrapper, true);
    }

    @Override
    protected void initialize(ViewGroup resultContentView) {
        mViewPhotoDataWrapper = (ViewPhotoDataWrapper)mDataIn;

        if(mViewPhotoDataWrapper.screenOrientationLandscape) {
            // The landscape lock set here is undone in onDetach, which sets portrait only when
            // this same flag is true.
            getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mPhotoPagedView = (PhotoPagedView) resultContentView.findViewById(R.id.photo_view_photo_wrapper);
        mDotView = (DotView) resultContentView.findViewById(R.id.dotview_gallery);
        mSaveButton = (SimpleImageButton) resultContentView.findViewById(R.id.gallery_save_button);
        mSaveButton.setOnClickListener(this);

        mTitleTextView = (TextView) resultContentView.findViewById(R.id.tv_gallery_title);
        // The title shows only for ugc_detail viewing in portrait with a non-empty birthdayString;
        // every other case hides it.
        if((mViewPhotoDataWrapper.viewFromType == ViewPhotoDataWrapper.ViewFromType.ugc_detail)
                && !mViewPhotoDataWrapper.screenOrientationLandscape){
            if(Utils.isNullOrEmpty(mViewPhotoDataWrapper.birthdayString)) {
                mTitleTextView.setVisibility(View.GONE);
            } else{
                mTitleTextView.setText(mViewPhotoDataWrapper.birthdayString);
            }
        } else{
            mTitleTextView.setVisibility(View.GONE);
        }

        int pageCount = mViewPhotoDataWrapper.getCount();
        // A single page hides the dots but keeps their space; any other count, zero included,
        // takes the else branch and sets up that many dots.
        if(pageCount == 1) {
            mDotView.setVisibility(View.INVISIBLE);
        } else {
            mDotView.init(pageCount);
            mDotView.setVisibility(View.VISIBLE);
        }
        // The same start index seeds both the dots and the pager so they begin in step; after
        // that, onPageChanged keeps the dots matched to the pager.
        mDotView.setSelected(mViewPhotoDataWrapper.firstPageIndex);

        PhotoAdapter adapter = new PhotoAdapter();
        mPhotoPagedView.setAdapter(adapter);
        mPhotoPagedView.setCurrentPage(mViewPhotoDataWrapper.firstPageIndex);

        mPhotoPagedView.setOnItemClickListener(new PagedView.PageItemClickListener() {

            @Override
            public void onPageItemClicked(PagedView pagedView, View clickedItem, int position, int x,
                                          int y) {
                // A tap anywhere on a photo closes the viewer; the tap position is not used.
                popTopFragment();
            }
        });
        mPhotoPagedView.setOnPageChangeListener(new PagedView.OnPagedViewChangeListener() {
            @Override
            public void onStopTracking(PagedView pagedView) {
            }
            @Override
            public void onStartTracking(PagedView pagedView) {
            }
            @Override
            public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
                if(mDotView != null) {
                    mDotView.setSelected(newPage);
                }
            }
        });


        // Starts invisible and is shown or hidden only by the image loading callbacks below.
        mProgressBar = new ProgressBar(getContext(),null,android.R.attr.progressBarStyleInverse);
        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lyp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setLayoutParams(lyp);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressBar.setMax(100);
        resultContentView.addView(mProgressBar);

        // The flag is set on the activity's shared window, so it stays set after this fragment
        // leaves unless onDetach clears it.
        getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout.LayoutParams layp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        resultContentView.setLayoutParams(layp);
    }

    @Override
    protected boolean hasCustomNavigation() {
        return true;
    }

    private class PhotoAdapter extends PagedAdapter {

        @Override
        public int getCount() {
            return mViewPhotoDataWrapper.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GalleryImageView rootView;
            ViewGroup.LayoutParams lyp;
            // New page views are sized to the screen, with the width and height constants swapped
            // when landscape is requested.
            if(convertView == null) {
                rootView = new GalleryImageView(getContext());
                if(mViewPhotoDataWrapper.screenOrientationLandscape) {
                    lyp = new ViewGroup.LayoutParams(KBLocalDisplay.SCREEN_HEIGHT_PIXELS,KBLocalDisplay.SCREEN_WIDTH_PIXELS);
                } else {
                    lyp = new ViewGroup.LayoutParams(KBLocalDisplay.SCREEN_WIDTH_PIXELS,KBLocalDisplay.SCREEN_HEIGHT_PIXELS);
                }
                rootView.setLayoutParams(lyp);
            } else {
                rootView = (GalleryImageView) convertView;
            }
            // Recycled views are reset to zoom 1 and the placeholder background, so the previous
            // page's zoom and image do not carry over.
            rootView.zoomTo(1);
            rootView.setBackgroundResource(R.drawable.global_image_placeholder);

            // The wrapper loads the image for this position and reports progress to this
            // fragment's loading callbacks.
            mViewPhotoDataWrapper.show(rootView, position, KBGalleryFragmentBase.this);

            return rootView;
        }

    }

    @Override
    public void onClick(View v) {
        // Only the save button is registered with this listener; the wrapper's index is synced
        // from the pager first because the page-change listener updates only the dots.
        mViewPhotoDataWrapper.currentPageIndex = mPhotoPagedView.getCurrentPage();
        mViewPhotoDataWrapper.saveCurrentImage(getContext());
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        //加载中
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Failure and cancellation hide the spinner just as completion does, so it does not stay
        // on screen after any load ends.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        //加载完成
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        Window window = this.getContext().getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Clears the fullscreen bit set in initialize and also clears FLAG_LAYOUT_NO_LIMITS,
        // giving the window back to whatever lies beneath.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setAttributes(attrs);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Orientation is reset to portrait, not to whatever it was before, and only when this
        // viewer forced landscape.
        if(mViewPhotoDataWrapper.screenOrientationLandscape) {
            getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onDetach();
    }
}
