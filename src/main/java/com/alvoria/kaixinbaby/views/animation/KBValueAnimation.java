package com.alvoria.kaixinbaby.views.animation;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Counts an int from one value to another over a duration and reports each step. It is a
 * Runnable: posting it to a Handler starts it, and it then runs itself about every 16 ms on that
 * thread until it reaches the end or is stopped.
 */
public class KBValueAnimation implements Runnable {

	public interface KXAnimationListener {
		void onStart(int fromValue, int toValue);

		void onUpdate(int currentValue);

		void onComplete();
	}

	public static class SimpleKXAnimationListener implements KXAnimationListener {
		@Override
		public void onStart(int fromValue, int toValue) {
		}

		@Override
		public void onUpdate(int currentValue) {
		}

		@Override
		public void onComplete() {
		}
	}

	private static final int FRAME_DELAY = 16;

	private int mFromValue;
	private int mToValue;
	private int mDuration;
	private KXAnimationListener mListener;
	private Handler mHandler;
	private long mStartTime = -1;
	private boolean mFinished = false;

	public KBValueAnimation(int fromValue, int toValue, int duration, KXAnimationListener listener) {
		mFromValue = fromValue;
		mToValue = toValue;
		mDuration = duration;
		mListener = listener;
	}

	/**
	 * True from its making until it ends or is stopped.
	 */
	public boolean isRunning() {
		return !mFinished;
	}

	/**
	 * Stops where it is, or with gotoEnd jumps to the end value and completes.
	 */
	public void stop(boolean gotoEnd) {
		if (mFinished) {
			return;
		}
		mFinished = true;
		if (mHandler != null) {
			mHandler.removeCallbacks(this);
		}
		if (gotoEnd) {
			mListener.onUpdate(mToValue);
			mListener.onComplete();
		}
	}

	@Override
	public void run() {
		if (mFinished) {
			return;
		}
		if (mStartTime < 0) {
			mHandler = new Handler();
			mStartTime = SystemClock.uptimeMillis();
			mListener.onStart(mFromValue, mToValue);
		}
		float t = mDuration <= 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) mDuration);
		// Slows down towards the end.
		float fraction = 1f - (1f - t) * (1f - t);
		mListener.onUpdate(mFromValue + Math.round((mToValue - mFromValue) * fraction));
		if (t >= 1f) {
			mFinished = true;
			mListener.onComplete();
		} else {
			mHandler.postDelayed(this, FRAME_DELAY);
		}
	}
}
