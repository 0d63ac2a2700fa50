/*
 * Calls the same three KBGalleryFragmentBase helpers as the album viewer, but starts at the index
 * the caller gives and passes false as the last flag where the album viewer passes true.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;

import java.util.ArrayList;

public class KBViewPhotoFragment {

    public static void showBitmaps(Context context, ArrayList<Bitmap> picBitmaps, int mPhotoIndex) {
        KBGalleryFragmentBase.showBitmaps(context, picBitmaps, mPhotoIndex, false);
    }

    public static void showUrls(Context context, ArrayList<String> pics, int current) {
        KBGalleryFragmentBase.showUrls(context, pics, current, false);
    }

    public static void showUgcPics(Context context, UgcDetailDataInWrapper mDataInWrapper, int mPhotoIndex) {
        KBGalleryFragmentBase.showUgcPics(context, mDataInWrapper, mPhotoIndex, false);
    }
}
