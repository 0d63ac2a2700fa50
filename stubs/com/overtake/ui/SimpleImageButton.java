// Stand-in for the Overtake base library's SimpleImageButton: a clickable ImageView used from
// layouts, dimmed while pressed.
package com.overtake.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SimpleImageButton extends ImageView {

	public SimpleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setAlpha(isPressed() ? 0.5f : 1.0f);
	}
}
