// Stand-in for the Umeng exchange SDK's RecyclingImageView: an ImageView that can take its height from
// its picture's proportions at the width it is given.
package com.umeng.newxp.view.handler.ewall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecyclingImageView extends ImageView {

	private boolean autoFitHeight;

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAutoFitHeight(boolean autoFitHeight) {
		this.autoFitHeight = autoFitHeight;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		if (autoFitHeight && drawable != null && drawable.getIntrinsicWidth() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
