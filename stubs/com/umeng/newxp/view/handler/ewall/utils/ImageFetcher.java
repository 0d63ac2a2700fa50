// Stand-in for the Umeng exchange SDK's ImageFetcher: decodes pictures from local files, scaled down to
// the image size when one is set; nothing is fetched over the network.
package com.umeng.newxp.view.handler.ewall.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageFetcher extends ImageWorker {

	private int imageSize;

	public ImageFetcher(Context context, int imageSize) {
		super(context);
		this.imageSize = imageSize;
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(data));
		if (bitmap != null && imageSize > 0 && bitmap.getWidth() > imageSize) {
			bitmap = Bitmap.createScaledBitmap(bitmap, imageSize, bitmap.getHeight() * imageSize / bitmap.getWidth(), true);
		}
		return bitmap;
	}

	@Override
	public void flushCache() {
		super.flushCache();
	}

	@Override
	public void closeCache() {
		super.closeCache();
	}
}
