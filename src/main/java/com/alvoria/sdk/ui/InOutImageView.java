package com.alvoria.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * An image of the compose menu that shows when an IN InOutAnimation
 * starts on it and hides when an OUT one ends.
 */
public class InOutImageView extends ImageView implements InOutAnimation.InOutAnimatable {

	private Animation mAnimation;

	public InOutImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void startAnimation(Animation animation) {
		mAnimation = animation;
		InOutAnimation.onStart(this, animation);
		super.startAnimation(animation);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		InOutAnimation.onEnd(this, mAnimation);
	}
}
