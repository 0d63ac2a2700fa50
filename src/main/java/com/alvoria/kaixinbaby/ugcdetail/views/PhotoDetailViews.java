/*
 * Shows a photo post as a paged gallery that is as wide as the screen, with its height scaled from
 * the first photo's proportions. A ViewPhotoDataWrapper is built from the post data in the
 * constructor, used there for sizing, and handed to the gallery in show(). Tapping a photo hides
 * the detail fragment's input box and opens the full photo viewer at that photo. getDetailBitmap()
 * takes its image from the gallery's first page.
 */
package com.alvoria.kaixinbaby.ugcdetail.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBViewPhotoFragment;
import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;
import com.alvoria.kaixinbaby.ugcdetail.photo.PhotoWrapperView;
import com.alvoria.kaixinbaby.ugcdetail.photo.ViewPhotoDataWrapper;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;

/**
 * 图片的卡片View
 */
public class PhotoDetailViews extends BaseDetailViews implements PhotoWrapperView.OnPhotoItemClickHandler {


    /**
     * Gallery added by the constructor; it reports taps back through OnPhotoItemClick.
     */
    private PhotoWrapperView attachesGalleryHolder;

    /**
     * Built once from the constructor's data; show() reuses it and ignores its own parameter.
     */
    private ViewPhotoDataWrapper mPhotoDataWraper;


    public PhotoDetailViews(Context context, UgcDetailDataInWrapper dataInWrapper) {
        super(context, dataInWrapper);

        mPhotoDataWraper = new ViewPhotoDataWrapper(dataInWrapper);
        LayoutInflater.from(context).inflate(R.layout.ugc_detail_header_photo, this);
        int width = KBLocalDisplay.SCREEN_WIDTH_PIXELS;
        // Scales the first photo's height to the screen width with integer math, e.g. an 800x600
        // photo on a 1080-pixel screen gives 600*1080/800 = 810. A first-item width of zero throws
        // ArithmeticException.
        int height = (mPhotoDataWraper.getFirstItemHeight() * width) / mPhotoDataWraper.getFirstItemWidth();
        attachesGalleryHolder = new PhotoWrapperView(getContext());
        attachesGalleryHolder.setOnPhotoItemClickHandler(this);

        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(width, height);
        // Centers the gallery vertically within this layout.
        lyp.addRule(RelativeLayout.CENTER_VERTICAL);
        attachesGalleryHolder.setLayoutParams(lyp);
        addView(attachesGalleryHolder);
    }

    /**
     * 显示数据
     *
     * @param dataInWrapper
     */
    @Override
    public void show(UgcDetailDataInWrapper dataInWrapper) {
        attachesGalleryHolder.showPhotos(mPhotoDataWraper);
    }

    /**
     * 照片被点击
     *
     * @param position
     */
    @Override
    public void OnPhotoItemClick(int position) {
        KBUgcDetailFragment.instance.hideInputBox();
        // The tapped position is passed on so the viewer opens at that photo.
        KBViewPhotoFragment.showUgcPics(getContext(), this.mDataInWrapper, position);
    }

    /**
     * 获取第一张照片的图片
     *
     * @return
     */
    @Override
    public Bitmap getDetailBitmap() {
        Bitmap bitmap = null;
        // Page 0 is cast to an ImageView; a null page, or one whose drawable is not a bitmap,
        // gives null.
        ImageView imageView = (ImageView) attachesGalleryHolder.getPagedView().getView(0);
        if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        }

        return bitmap;
    }

}
