/*
 * Plays a fade or slide on each direct child of a group that implements InOutAnimatable, with one
 * ComposeAnimation per child. Image views fade in or out, and buttons slide between their laid-out
 * position and a point offset by their margins. Entering animations overshoot with tension 2 and
 * leaving ones anticipate with tension 2, all lasting 400 ms.
 */
package com.alvoria.kaixinbaby.home;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.alvoria.sdk.ui.InOutAnimation;
import com.alvoria.sdk.ui.InOutButton;
import com.alvoria.sdk.ui.InOutImageView;

public class ComposeAnimation extends InOutAnimation {
	private static final int DURATION = 400;
	
	/**
	 * Wraps the single view in a one-element array, which is why both overrides read only
	 * views[0].
	 */
	public ComposeAnimation(Direction direction, long duration, View view) {
		super(direction, duration, new View[]{view});
	}

	/**
	 * Dispatches on direction; children that are not InOutAnimatable get no animation, and views
	 * that are neither InOutImageView nor InOutButton get nothing added.
	 */
	public static void startAnimations(ViewGroup group, Direction direction) {
		switch (direction) {
		case IN:
			startAnimationsIn(group);
			break;
		case OUT:
			startAnimationsOut(group);
			break;
		}
	}
	
	private static void startAnimationsIn(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof InOutAnimatable) {
				View view = group.getChildAt(i);
				ComposeAnimation inAnimation = new ComposeAnimation(Direction.IN, DURATION, view);
				inAnimation.setInterpolator(new OvershootInterpolator(2f));
				view.startAnimation(inAnimation);
			}
		}
	}
	
	private static void startAnimationsOut(ViewGroup group) {
		// out
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof InOutAnimatable) {
				View view = group.getChildAt(i);
				ComposeAnimation outAnimation = new ComposeAnimation(Direction.OUT, DURATION, view);
				outAnimation.setInterpolator(new AnticipateInterpolator(2f));
				view.startAnimation(outAnimation);
			}
		}
	}
	
	@Override
	protected void addInAnimation(View[] views) {
		View view = views[0];
		if (view instanceof InOutImageView) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
			addAnimation(alphaAnimation);
		} else if (view instanceof InOutButton) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			// The button starts off by its margin: with leftMargin 40 and rightMargin 0, dx is
			// -40, so it slides in from 40 px to the left; a nonzero rightMargin such as 30 wins
			// and gives dx 30. It also starts bottomMargin px lower.
			int dx = -lp.leftMargin;
			if (lp.rightMargin != 0) {
				dx = lp.rightMargin;
			}
			TranslateAnimation translationAnimation = new TranslateAnimation(dx, 0, lp.bottomMargin, 0);
			addAnimation(translationAnimation);
		}
	}
	
	@Override
	protected void addOutAnimation(View[] views) {
		View view = views[0];
		if (view instanceof InOutImageView) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
			addAnimation(alphaAnimation);
		} else if (view instanceof InOutButton) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			int dx = -lp.leftMargin;
			if (lp.rightMargin != 0) {
				dx = lp.rightMargin;
			}
			// Mirror of the entering slide: moves from its place out to the same margin offset.
			TranslateAnimation translationAnimation = new TranslateAnimation(0, dx, 0, lp.bottomMargin);
			addAnimation(translationAnimation);
		}
	}

}
