package com.alvoria.kaixinbaby.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class KBAnimation {

	/**
	 * Runs the task on the view's thread once the animation the view is playing (such as a
	 * fragment's entry) has ended, or on the next loop when it plays none.
	 */
	public static void afterAni(final View view, final Runnable task) {
		view.post(new Runnable() {
			@Override
			public void run() {
				long delay = 0;
				Animation animation = view.getAnimation();
				if (animation != null && !animation.hasEnded()) {
					delay = animation.computeDurationHint();
					// Before its first frame the start time is not yet known.
					if (animation.getStartTime() > 0) {
						delay += animation.getStartTime() - AnimationUtils.currentAnimationTimeMillis();
					}
				}
				view.postDelayed(task, Math.max(0, delay));
			}
		});
	}
}
