package com.alvoria.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a single background image: it dims itself while pressed and more while
 * disabled.
 */
public class SimpleButton extends Button {

	public SimpleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (!isEnabled()) {
			setAlpha(0.4f);
		} else if (isPressed()) {
			setAlpha(0.6f);
		} else {
			setAlpha(1f);
		}
	}
}
