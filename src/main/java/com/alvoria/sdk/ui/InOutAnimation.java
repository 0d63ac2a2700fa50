package com.alvoria.sdk.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * An animation that brings views in or takes them out. Subclasses add the parts for each
 * direction; the views that implement InOutAnimatable show when an IN one starts and hide when an
 * OUT one ends.
 */
public abstract class InOutAnimation extends AnimationSet {

	public enum Direction {
		IN, OUT
	}

	/**
	 * Views that show or hide themselves by the direction of the InOutAnimation they play.
	 */
	public interface InOutAnimatable {
	}

	public final Direction direction;

	public InOutAnimation(Direction direction, long duration, View[] views) {
		super(true);
		this.direction = direction;
		switch (direction) {
		case IN:
			addInAnimation(views);
			break;
		case OUT:
			addOutAnimation(views);
			break;
		}
		setDuration(duration);
	}

	protected abstract void addInAnimation(View[] views);

	protected abstract void addOutAnimation(View[] views);

	/**
	 * Call from the view's startAnimation: a hidden view must show before an IN animation, or it
	 * is never drawn and the animation never runs.
	 */
	static void onStart(View view, Animation animation) {
		if (animation instanceof InOutAnimation && ((InOutAnimation) animation).direction == Direction.IN) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Call from the view's onAnimationEnd with the animation it started (the view has already
	 * dropped it by then): after an OUT animation the view stays hidden and takes no touches.
	 */
	static void onEnd(View view, Animation animation) {
		if (animation instanceof InOutAnimation && ((InOutAnimation) animation).direction == Direction.OUT) {
			view.setVisibility(View.INVISIBLE);
		}
	}
}
