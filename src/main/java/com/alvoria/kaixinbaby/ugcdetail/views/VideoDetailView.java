/*
 * Shows a video post as its cover image, scaled to the full screen width, along with a play
 * button. The constructor reads the first "cover" entry once and uses its width and height to size
 * the cover view. It keeps that entry so show() can load the same cover's URL. Clicks on the cover
 * or the play button both hide the detail fragment's input box and open the video viewer, and
 * getDetailBitmap() returns the cover only once it is shown as a bitmap.
 */
package com.alvoria.kaixinbaby.ugcdetail.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBViewVideoFragment;
import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.ui.SimpleButton;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.utils.LocalDisplay;

/**
 * 视频动态详情页的
 */
@SuppressLint("ViewConstructor")
public class VideoDetailView extends BaseDetailViews implements View.OnClickListener{

    private ImageView mCoverImageView;


    /**
     * First entry of the post's "cover" array; the constructor uses it for sizing and show() uses
     * it for loading.
     */
    private KXJson mPicData;

    public VideoDetailView(Context context, UgcDetailDataInWrapper dataInWrapper) {
        super(context, dataInWrapper);

        mPicData = mDataInWrapper.getUgcJsonData().getJsonForKey("cover").getJsonForIndex(0);

        LayoutInflater.from(context).inflate(R.layout.ugc_detail_header_video, this);
        mCoverImageView = (ImageView) findViewById(R.id.iv_ugc_detail_video_conver_img);
        mCoverImageView.setOnClickListener(this);

        ViewGroup.LayoutParams lyp = mCoverImageView.getLayoutParams();
        lyp.width = KBLocalDisplay.SCREEN_WIDTH_PIXELS;
        // The multiply and divide run in integer math before the 1.0F factor, so the result is
        // truncated, e.g. a 720x1280 cover on a 1080-pixel screen gives 1280*1080/720 = 1920. A
        // cover width of zero throws ArithmeticException.
        lyp.height = (int) (mPicData.getIntForKey("height") * lyp.width / mPicData.getIntForKey("width") * 1.0F);
        mCoverImageView.setLayoutParams(lyp);

        SimpleButton playButton = (SimpleButton) findViewById(R.id.btn_ugc_detail_play_video);
        playButton.setOnClickListener(this);

    }



    /**
     * Both the cover and the play button use this handler.
     */
    @Override
    public void onClick(View v) {
        showDetail();
    }

    /**
     * 展示数据
     *
     * @param dataInWrapper
     */

    @Override
    public void show(UgcDetailDataInWrapper dataInWrapper) {
        // Asks for an image half the screen width, using a different display helper from the
        // sizing in the constructor, e.g. 540 pixels on a 1080-pixel screen.
        ImageLoader.getInstance().displayImage(
                KXImageManager.getUrlFit(mPicData.getStringForKey("url"), LocalDisplay.SCREEN_WIDTH_PIXELS / 2), mCoverImageView);
    }

    private void showDetail(){

        // The static fragment instance must be set when the cover or button is clicked.
        KBUgcDetailFragment.instance.hideInputBox();
        KBViewVideoFragment.show(getContext(), mDataInWrapper);
    }



    /**
     * 获取视频封面的图片
     *
     * @return
     */
    @Override
    public Bitmap getDetailBitmap() {
        Bitmap bitmap = null;

        // No drawable, or any drawable that is not a BitmapDrawable, gives null.
        if (mCoverImageView != null && mCoverImageView.getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) mCoverImageView.getDrawable()).getBitmap();
        }
        return bitmap;

    }

}
