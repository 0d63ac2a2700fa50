/*
 * Opens the shared gallery in album form: each helper starts at picture 0 and passes true as the
 * last flag to the matching KBGalleryFragmentBase method for bitmaps, URLs or a UGC item's
 * pictures.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;

import java.util.ArrayList;

public class KBViewAlbumFragment {

    public static void showBitmaps(Context context, ArrayList<Bitmap> picBitmaps) {
        KBGalleryFragmentBase.showBitmaps(context, picBitmaps, 0, true);
    }

    public static void showUrls(Context context, ArrayList<String> pics) {
        KBGalleryFragmentBase.showUrls(context, pics, 0, true);
    }

    public static void showUgcPics(Context context, UgcDetailDataInWrapper mDataInWrapper) {
        KBGalleryFragmentBase.showUgcPics(context, mDataInWrapper, 0, true);
    }
}
