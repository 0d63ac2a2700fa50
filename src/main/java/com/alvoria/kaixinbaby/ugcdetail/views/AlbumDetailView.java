/*
 * Shows an album post as one cover image and a play button, using the first picture in the post's
 * "pics" array. The constructor inflates the layout and sends clicks on both the cover and the
 * play button to one handler. That handler hides the detail fragment's input box and opens the
 * album picture viewer. show() hands the cover URL to the image loader, and getDetailBitmap() can
 * return the cover only once the view holds a BitmapDrawable.
 */
package com.alvoria.kaixinbaby.ugcdetail.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBViewAlbumFragment;
import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.ui.SimpleButton;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 专辑内容View
 */
@SuppressLint("ViewConstructor")
public class AlbumDetailView extends BaseDetailViews implements View.OnClickListener {

    private ImageView mCoverImageView;

    public AlbumDetailView(Context context, UgcDetailDataInWrapper dataInWrapper) {
        super(context, dataInWrapper);
        LayoutInflater.from(context).inflate(R.layout.ugc_detail_header_album, this);
        mCoverImageView = (ImageView) findViewById(R.id.iv_ugc_detail_album_conver_img);
        mCoverImageView.setOnClickListener(this);
        SimpleButton playButton = (SimpleButton) findViewById(R.id.btn_ugc_detail_play_album);
        playButton.setOnClickListener(this);
    }


    /**
     * Both the cover and the play button share this handler, so the clicked view is ignored.
     */
    @Override
    public void onClick(View v) {
        showDetail();
    }

    @Override
    public void show(UgcDetailDataInWrapper dataInWrapper) {
        // Only the first entry of "pics" is used, and it is read from the wrapper stored at
        // construction rather than from the parameter.
        String url = mDataInWrapper.getUgcJsonData().getJsonForKey("pics").getJsonForIndex(0).getStringForKey("url");
        // Asks for an image sized to a quarter of the screen width, e.g. 270 pixels on a
        // 1080-pixel-wide screen.
        url = KXImageManager.getUrlFit(url, KBLocalDisplay.SCREEN_WIDTH_PIXELS / 4);
        ImageLoader.getInstance().displayImage(url, mCoverImageView);
    }

    private void showDetail() {
        // Reads the fragment through its static instance field, so that field must be set when the
        // cover is clicked.
        KBUgcDetailFragment.instance.hideInputBox();
        KBViewAlbumFragment.showUgcPics(getContext(), mDataInWrapper);
    }

    /**
     * 获取内容的封面图片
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
