/*
 * A title-image slot: its empty state is a blank transparent bitmap instead of the add-button
 * drawable, and tapping it never asks the listener to add an image.
 */
package com.alvoria.sdk.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.alvoria.kaixinbaby.util.KBLocalDisplay;

public class KXExtentTitleImage extends KXExtendImage {

    public KXExtentTitleImage(Context context) {
        super(context);
    }

    /**
     * 320x213 units converted by KBLocalDisplay; a new ARGB_8888 bitmap starts fully transparent.
     */
    protected Bitmap getInitBitmap() {
        int w = KBLocalDisplay.getScaledWidthPixelsByDP(320);
        int h = KBLocalDisplay.getScaledWidthPixelsByDP(213);
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }
    
    /**
     * The same as the parent except on ACTION_UP for an unset slot, which returns OPER_DEFAULT, so
     * touchEvent never calls addImage.
     */
    protected int getOperationType(MotionEvent event) {
        int evX, evY, operType;
        evX = (int) event.getX();
        evY = (int) event.getY();
        operType = OPER_DEFAULT;
        current_ctr = isOnCP(evX, evY);

        switch (event.getAction()) {
        case MotionEvent.ACTION_UP: {
            if (current_ctr == KXExtendImage.CTR_LEFT_TOP && isSetted)
                operType = KXExtendImage.OPER_REMOVE;
            else if (isSetted)
                operType = KXExtendImage.OPER_SELECTED;
          
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if (!isEdit) {
                return OPER_DEFAULT;
            }
            if (current_ctr == KXExtendImage.CTR_RIGHT_BOTTOM) {
                operType = KXExtendImage.OPER_ROTATESCALE;
            }
            else if (current_ctr != KXExtendImage.CTR_LEFT_TOP)
                operType = KXExtendImage.OPER_TRANSLATE;
            break;
        }
        }
        return operType;
    }
}
