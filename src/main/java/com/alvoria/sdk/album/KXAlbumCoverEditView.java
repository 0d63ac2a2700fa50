/*
 * Shows a cover template image with two editable overlays, a photo slot and a title slot. Their
 * rectangles come from the template data given to initWithData. setPhoto and setTitle fill the
 * slots. A tap selects a slot, puts it into edit mode once it holds an image, and forwards touch
 * events to it. onDraw puts the photo under the template image and the title above it, and
 * getImage renders the composed result to a bitmap with the edit frames hidden.
 */
package com.alvoria.sdk.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

public class KXAlbumCoverEditView extends ImageView {

    private KXExtendImage mPhotoImage;
    /**
     * It is assigned to mTouchingImage, so KXExtentTitleImage is a subtype of KXExtendImage.
     */
    private KXExtentTitleImage mTitleImage;
    private RectF mPhotoRect;
    private RectF mTitleRect;

    /**
     * The slot that receives touch events, or null when no slot is selected.
     */
    private KXExtendImage mTouchingImage;

    public KXAlbumCoverEditView(Context context) {
        super(context);
        mPhotoImage = new KXExtendImage(getContext());
        mTitleImage = new KXExtentTitleImage(getContext());

        mPhotoRect = new RectF();
        mTitleRect = new RectF();

        mPhotoImage.isBigShow = true;
    }

    public KXAlbumCoverEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPhotoImage = new KXExtendImage(getContext());
        mTitleImage = new KXExtentTitleImage(getContext());

        mPhotoRect = new RectF();
        mTitleRect = new RectF();

        mPhotoImage.isBigShow = true;
    }

    public void setListener(KXExtendImage.KXExtendViewListener extendViewListener) {
        mPhotoImage.mExtendViewListener = extendViewListener;
        mTitleImage.mExtendViewListener = extendViewListener;
    }

    public void initWithData(KXJson responseJson) {
        resetAllHighLight();

        KXJson templateJson = responseJson.getJsonForKey("template");
        KXJson coverConfigJson = templateJson.getJsonForKey("cover_config");
        KXJson photoCoverJson = coverConfigJson.getJsonForKey("photo").getJsonForIndex(0);
        KXJson titleJson = coverConfigJson.getJsonForKey("title");

        // Each rectangle is left=posx, top=posy, right=posx+width, bottom=posy+height; for
        // example, posx 20 and width 200 give left 20 and right 220. Only the first entry of the
        // photo array is used.
        mPhotoRect.set(photoCoverJson.getIntForKey("posx"),
                photoCoverJson.getIntForKey("posy"), photoCoverJson
                        .getIntForKey("posx")
                        + photoCoverJson.getIntForKey("width"), photoCoverJson
                        .getIntForKey("posy")
                        + photoCoverJson.getIntForKey("height"));

        mTitleRect.set(titleJson.getIntForKey("posx"), titleJson.getIntForKey("posy"),
                titleJson.getIntForKey("posx") + titleJson.getIntForKey("width"),
                titleJson.getIntForKey("posy") + titleJson.getIntForKey("height"));

        // ImageLoader loads the template image into this view's own drawable in the background;
        // onDraw paints it between the two overlays.
        ImageLoader.getInstance().displayImage(templateJson.getStringForKey("cover_url"), this);

        mPhotoImage.setEmpty(mPhotoRect);
        mTitleImage.setEmpty(mTitleRect);

        requestLayout();
    }

    public void setPhoto(Bitmap bitmap) {
        mPhotoImage.setImage(bitmap, mPhotoRect);
        invalidate();
    }

    public void setTitle(Bitmap bitmap) {
        mTitleImage.setImage(bitmap, mTitleRect);
        invalidate();
    }

    private void resetAllHighLight() {
        mPhotoImage.isEdit = false;
        mTitleImage.isEdit = false;
        mTouchingImage = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            break;
        case MotionEvent.ACTION_UP:
            // On release, a selected slot still under the finger stays selected. Otherwise the
            // selection is cleared and the title is tested before the photo, so the title wins
            // where the two overlap.
            if (mTouchingImage != null) {
                if (!mTouchingImage.computeHit(event.getX(), event.getY())) {
                    resetAllHighLight();
                    mTouchingImage = null;
                } else if (mTouchingImage.computeHit(event.getX(), event.getY())) {
                    break;
                }
            }
            // 标题控件
            if (mTitleImage.computeHit(event.getX(), event.getY())) {
                mTouchingImage = mTitleImage;
                break;
            }
            // 图片控件
            if (mPhotoImage.computeHit(event.getX(), event.getY())) {
                mTouchingImage = mPhotoImage;
                break;
            }

            break;

        default:
            break;
        }

        // Every action, including down and move, goes to the selected slot. Selection turns on
        // edit mode only for a slot that already holds an image.
        if (mTouchingImage != null) {
            if (mTouchingImage.isSetted)
                mTouchingImage.isEdit = true;
            mTouchingImage.touchEvent(event);

        }

        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Drawing order matters: the photo goes first, the template drawable covers it, and the
        // title sits on top. Only one edit frame is drawn, and the photo's frame takes priority.
        canvas.save();
        mPhotoImage.Draw(canvas);
        canvas.restore();

        super.onDraw(canvas);

        canvas.save();
        mTitleImage.Draw(canvas);
        canvas.restore();

        canvas.save();
        if (mPhotoImage.isEdit) {
            mPhotoImage.drawFrame(canvas);
            mPhotoImage.drawControlPoints(canvas);
        } else if (mTitleImage.isEdit) {
            mTitleImage.drawFrame(canvas);
            mTitleImage.drawControlPoints(canvas);
        }
        canvas.restore();
    }

    /**
     * 生成一个图标
     * 
     * @return
     */
    public Bitmap getImage() {
        // Edit flags are cleared first so the frame and control points are left out of the
        // exported bitmap. invalidate only schedules a screen redraw and doesn't affect this
        // off-screen draw.
        mPhotoImage.isEdit = false;
        mTitleImage.isEdit = false;
        invalidate();

        int w = KBLocalDisplay.getScaledWidthPixelsByDP(320);
        int h = KBLocalDisplay.getScaledWidthPixelsByDP(213);
        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newb);
        // super.draw still calls this class's onDraw, so both overlays are included. The bitmap
        // size comes from KBLocalDisplay for 320 by 213.
        super.draw(canvas);
        return newb;
    }

    public boolean isReady() {
        return mPhotoImage.isSetted;
    }

    public RectF getDispImageBounds() {
        // Needs a drawable to be set, which happens once the template image has loaded.
        Rect imageRect = getDrawable().getBounds();
        return new RectF(imageRect);
    }

}
