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
	private FInterpolator mInterpolator = null;
	
	/**
	 * Overshoot curve: it is 0 at input 0 and 1 at input 1, and goes past 1 in between. Tension
	 * 1.3 sets the size of the overshoot.
	 */
	private final class FInterpolator implements Interpolator {
		private float tension = 0.0F;

		public FInterpolator() {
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
		mInterpolator = new FInterpolator();
		mScroller = new Scroller(context, mInterpolator);
		mCurrentSelectedIndex = mInitIndex;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	
	private void startTo(int index) {
		// Clamps to 0..childCount-1; with no children, min gives -1 and max raises it to 0.
		int i = Math.min(index, -1 + getChildCount());
		i = Math.max(0, i);
		if (getScrollX() != i * getWidth()) {
			int j = i * getWidth() - getScrollX();
			// Duration is 2 ms per pixel, e.g. a 300 px move takes 600 ms.
			mScroller.startScroll(getScrollX(), 0, j, 0, 2 * Math.abs(j));
			if (mCurrentSelectedIndex != i)
				mNeedNotifyChange = true;
			mCurrentSelectedIndex = i;
			invalidate();
		}
	}

	/**
	 * Only the index changes; the scroll position follows at the next onMeasure.
	 */
	final public void setToInitTab() {
		mCurrentSelectedIndex = mInitIndex;
	}
	
	/**
	 * Jumps without animation and notifies at once, dropping any pending end-of-scroll notify.
	 */
	final public void setSelected(int index) {
		int i = Math.min(index, -1 + getChildCount());
		i = Math.max(0, i);
		mNeedNotifyChange = false;
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		if (mDotViewCallback != null)
			mDotViewCallback.selected(i);
		mCurrentSelectedIndex = i;
		scrollTo(getWidth() * i, 0);
	}
	
	final public int getSelection() {
		return mCurrentSelectedIndex;
	}
	
	final public void setOnMeasureHandler(OnMeasureHandler offmeasurehandler) {
		mOnMeasureHandler = offmeasurehandler;
	}

	final public void setCkDotview(DotViewCallback dotviewcallback) {
		mDotViewCallback = dotviewcallback;
	}

	public void computeScroll() {
		if (!mScroller.computeScrollOffset()) {
			if (mNeedNotifyChange) {
				mNeedNotifyChange = false;
				if (mDotViewCallback != null)
					mDotViewCallback.selected(mCurrentSelectedIndex);
			}
		} else {
			int i = mScroller.getCurrX();
			int j = mScroller.getCurrY();
			scrollTo(i, j);
			postInvalidate();
		}
	}

	public boolean onInterceptTouchEvent(MotionEvent motionevent) {
		boolean flag = true;
		int i = motionevent.getAction();
		// Action codes are MotionEvent values: 0 DOWN, 1 UP, 2 MOVE, 3 CANCEL. A MOVE while
		// already intercepting returns true at once.
		if ((i != 2) || (!mInterceptTouchEvent)) {
			float f = motionevent.getX();
			switch (i) {
			case 0:
				mStartX = f;
				// A touch that lands during an animation is taken straight away, so the fling can
				// be stopped.
				if (!mScroller.isFinished())
					mInterceptTouchEvent = true;
				else
					mInterceptTouchEvent = false;
				break;
			case 2:
				int i2 = (int) Math.abs(mStartX - f);
				// Horizontal travel past the system touch slop turns the gesture into a page drag.
				if(i2 > mTouchSlop){
					mInterceptTouchEvent = true;
				}
				break;
			case 1:
				mInterceptTouchEvent = false;
				break;
			case 3:
				mInterceptTouchEvent = false;
				break;
				
			default:
				break;
			}
			if(!mInterceptTouchEvent){
				flag = false;
			}
		}
		return flag;
	}

	
	/**
	 * Lays out children side by side at their measured widths; GONE children take no space.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int i = getChildCount();
		int j = 0;
		for (int k = 0; k < i; k++) {
			View view = getChildAt(k);
			if (view.getVisibility() != View.GONE) {
				int x = view.getMeasuredWidth();
				view.layout(j, 0, j + x, view.getMeasuredHeight());
				j += x;
			}
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i ++ ) {
			// Every child gets the parent's own spec, so each page is as wide as the flipper.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		if (mOnMeasureHandler != null) {
			int h = MeasureSpec.getSize(heightMeasureSpec);
			mOnMeasureHandler.afterMeasure(w, h);
		}
		
		// Keeps the current page aligned when the width changes.
		scrollTo(mCurrentSelectedIndex * w, 0);
	}

	public boolean onTouchEvent(MotionEvent motionevent) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(motionevent);
		int i = motionevent.getAction();
		float x = motionevent.getX();
		motionevent.getY();
		switch (i) {
		case 0:
			if (!mScroller.isFinished())
				mScroller.abortAnimation();
			mStartX = x;

			break;
		case 2:
			// The content follows the finger by the distance moved since the last event.
			int i2 = (int) (mStartX - x);
			mStartX = x;
			scrollBy(i2, 0);
			break;

		case 1:
			// Velocity is in pixels per second; above 600 px/s to the right goes back one page,
			// and below -600 px/s goes forward one.
			mVelocityTracker.computeCurrentVelocity(1000);
			int j2 = (int) mVelocityTracker.getXVelocity();
			if ((j2 > 600.0F) && (mCurrentSelectedIndex > 0))
				startTo(-1 + mCurrentSelectedIndex);
			else if ((j2 < -600.0F)
					&& (mCurrentSelectedIndex < -1 + getChildCount()))
				startTo(1 + mCurrentSelectedIndex);
			else {
				int k2 = getWidth();
				// Snaps to the nearest page, e.g. width 480 and scrollX 700 give (240+700)/480 =
				// 1.95, so page 1.
				startTo((int) ((0.5F * k2 + getScrollX()) / k2));
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mInterceptTouchEvent = false;
			break;
		case 3:
			int w3 = getWidth();
			startTo((int) ((0.5F * w3 + getScrollX()) / w3));
			mInterceptTouchEvent = false;
			break;
		default:
			break;
		}
		// Always consumes the event so the whole gesture stays with the flipper.
		return true;
	}

	public static interface OnMeasureHandler {
		void afterMeasure(int w, int h);
	}
}
