// Stand-in for the Umeng exchange SDK's RecyclingBitmapDrawable, the drawable ImageWorker uses before
// Honeycomb: a plain BitmapDrawable here.
package com.umeng.newxp.view.handler.ewall.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

	public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap) {
		super(resources, bitmap);
	}
}
