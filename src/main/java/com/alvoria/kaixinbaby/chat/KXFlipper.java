/*
 * Horizontal pager: children are laid out side by side, each measured to the flipper's size, and
 * the view scrolls by whole widths between them. Touches past the touch slop are intercepted and
 * dragged by hand; on release the velocity or the nearer page decides the target, and a Scroller
 * driven through computeScroll animates to it with an overshoot curve. mCurrentSelectedIndex holds
 * the page, and DotViewCallback hears a change when the animation ends, or at once for
 * setSelected.
 */
package com.alvoria.kaixinbaby.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class KXFlipper extends ViewGroup {
	private Scroller mScroller = null;
	private VelocityTracker mVelocityTracker = null;
	private int mCurrentSelectedIndex = 0;// 当前显示的是第几个
	private int mInitIndex = 0;// 第一个显示的
	private boolean mInterceptTouchEvent = false;// 这个变量应该是在拦截了touch事件以后变为true，这样就不会给子控件发送，而是自己处理
	private int mTouchSlop = 0;
	private float mStartX = 0.0F;
	private boolean mNeedNotifyChange = false;
	private DotViewCallback mDotViewCallback = null;
	private OnMeasureHandler mOnMeasureHandler = null;
	private OvershootCurveInterpolator mInterpolator = null;
	
	/**
	 * Overshoots, then settles: with tension 1.3, input 0 gives 0, 0.8 gives about 1.034 and 1
	 * gives 1.
	 */
	private final class OvershootCurveInterpolator implements Interpolator {
		private float tension = 0.0F;

		public OvershootCurveInterpolator() {
			tension = 1.3F;
		}

		final public float getInterpolation(float input) {
			float f = input - 1.0F;
			return f * f * ((tension + 1.0F) * f + tension) + 1.0F;
		}
	}
	
	public KXFlipper(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public KXFlipper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCurrentSelectedIndex = mInitIndex = 0;
		mNeedNotifyChange = false;
		mInterpolator = new OvershootCurveInterpolator();
		mScroller = new Scroller(context, mInterpolator);
		mCurrentSelectedIndex = mInitIndex;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	
	/**
	 * Clamps the index to 0 through childCount-1 and animates for 2 ms per pixel, so a 380 px move
	 * takes 760 ms; the callback is marked for notice only when the page changes.
	 */
	private void startTo(int index) {
		int target = Math.min(index, -1 + getChildCount());
		target = Math.max(0, target);
		if (getScrollX() != target * getWidth()) {
			int dx = target * getWidth() - getScrollX();
			mScroller.startScroll(getScrollX(), 0, dx, 0, 2 * Math.abs(dx));
			if (mCurrentSelectedIndex != target)
				mNeedNotifyChange = true;
			mCurrentSelectedIndex = target;
			invalidate();
		}
	}

	/**
	 * Sets the index without scrolling; the next onMeasure scrolls there.
	 */
	final public void setToInitTab() {
		mCurrentSelectedIndex = mInitIndex;
	}
	
	/**
	 * Jumps with no animation, cancels any pending notice and calls the callback at once.
	 */
	final public void setSelected(int index) {
		int target = Math.min(index, -1 + getChildCount());
		target = Math.max(0, target);
		mNeedNotifyChange = false;
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		if (mDotViewCallback != null)
			mDotViewCallback.selected(target);
		mCurrentSelectedIndex = target;
		scrollTo(getWidth() * target, 0);
	}
	
	final public int getSelection() {
		return mCurrentSelectedIndex;
	}
	
	final public void setOnMeasureHandler(OnMeasureHandler handler) {
		mOnMeasureHandler = handler;
	}

	final public void setDotViewCallback(DotViewCallback callback) {
		mDotViewCallback = callback;
	}

	/**
	 * Called each frame while the scroller runs; once it finishes, any pending page change is sent
	 * to the callback once.
	 */
	public void computeScroll() {
		if (!mScroller.computeScrollOffset()) {
			if (mNeedNotifyChange) {
				mNeedNotifyChange = false;
				if (mDotViewCallback != null)
					mDotViewCallback.selected(mCurrentSelectedIndex);
			}
		} else {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept = true;
		int action = event.getAction();
		// A MOVE while already intercepting returns true at once.
		if ((action != MotionEvent.ACTION_MOVE) || (!mInterceptTouchEvent)) {
			float x = event.getX();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mStartX = x;
				// Grabs a touch that lands while an animation is still running, so the user can
				// catch the page mid-flight.
				if (!mScroller.isFinished())
					mInterceptTouchEvent = true;
				else
					mInterceptTouchEvent = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only horizontal distance is compared with the touch slop, so vertical drags go
				// on to the children.
				int dx = (int) Math.abs(mStartX - x);
				if(dx > mTouchSlop){
					mInterceptTouchEvent = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				mInterceptTouchEvent = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				mInterceptTouchEvent = false;
				break;
				
			default:
				break;
			}
			if(!mInterceptTouchEvent){
				intercept = false;
			}
		}
		return intercept;
	}

	
	/**
	 * Children marked GONE take up no slot, so page index k maps to scroll offset k * width only
	 * while every child is shown.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int left = 0;
		for (int k = 0; k < count; k++) {
			View view = getChildAt(k);
			if (view.getVisibility() != View.GONE) {
				int width = view.getMeasuredWidth();
				view.layout(left, 0, left + width, view.getMeasuredHeight());
				left += width;
			}
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i ++ ) {
			// Each child gets the parent's specs, so each page is as wide as the flipper.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		if (mOnMeasureHandler != null) {
			int h = MeasureSpec.getSize(heightMeasureSpec);
			mOnMeasureHandler.afterMeasure(w, h);
		}
		
		// Keeps the selected page in view after a size change or setToInitTab.
		scrollTo(mCurrentSelectedIndex * w, 0);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		int action = event.getAction();
		float x = event.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished())
				mScroller.abortAnimation();
			mStartX = x;

			break;
		case MotionEvent.ACTION_MOVE:
			// mStartX is updated on every move, so each event scrolls by the finger's delta from
			// the previous event.
			int dx = (int) (mStartX - x);
			mStartX = x;
			scrollBy(dx, 0);
			break;

		case MotionEvent.ACTION_UP:
			// The unit 1000 gives pixels per second; a fling faster than 600 to the right goes to
			// the previous page, and faster than 600 to the left goes to the next.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			if ((velocityX > 600.0F) && (mCurrentSelectedIndex > 0))
				startTo(-1 + mCurrentSelectedIndex);
			else if ((velocityX < -600.0F)
					&& (mCurrentSelectedIndex < -1 + getChildCount()))
				startTo(1 + mCurrentSelectedIndex);
			else {
				int width = getWidth();
				// Snaps to the nearer page: with width 480, scrollX 700 gives 940/480, which is
				// page 1, and 730 gives 970/480, which is page 2.
				startTo((int) ((0.5F * width + getScrollX()) / width));
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mInterceptTouchEvent = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			int width = getWidth();
			startTo((int) ((0.5F * width + getScrollX()) / width));
			mInterceptTouchEvent = false;
			break;
		default:
			break;
		}
		return true;
	}

	public static interface OnMeasureHandler {
		void afterMeasure(int w, int h);
	}
}
