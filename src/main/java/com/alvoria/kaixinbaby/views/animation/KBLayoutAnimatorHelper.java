/*
 * Grows and shrinks a view by animating its layout width or height between a floor (mMinValue, 0
 * by default) and a ceiling (mMaxValue) captured when the helper is built. A visible view supplies
 * the ceiling from its laid-out size, waiting for a layout pass if that size is still 0, while a
 * view that is not visible is measured instead. Each animated show or hide builds a
 * KBValueAnimation from the view's current size to the target and posts it on a Handler. A reused
 * LayoutAnimationListener writes every value into the layout params and sets visibility at the
 * end.
 */
package com.alvoria.kaixinbaby.views.animation;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.alvoria.kaixinbaby.util.KBViewUtils;

public class KBLayoutAnimatorHelper {
	
	public enum AnimateType {
		width,height
	}
	
	private View mTarget;
	private AnimateType mType;
	private int mMaxValue;
	private int mMinValue = 0;
	private static final int LOCAL_ANIMATION_DURATION = 300;
	private int mDuration = LOCAL_ANIMATION_DURATION;
	private KBValueAnimation mRunnable;
	private LayoutAnimationListener mListener;
	/**
	 * Created without a looper argument, so it is bound to the looper of the thread that
	 * constructs the helper, and animations are posted there.
	 */
	private Handler handler = new Handler();
	
	
	/**
	 * 构造器
	 * @param target 控制的View
	 * @param type 控制View的layout_width或者 layout_height
	 * @param initialVisiable 目标view在初始化时的可现状态
	 */
	public KBLayoutAnimatorHelper(final View target,AnimateType type,final boolean initialVisiable) {
		mTarget = target;
		mType = type;
		// When initialVisiable is false, a visible view is collapsed to mMinValue and set GONE, at
		// once if its size is already known or else after the first layout pass that yields a
		// positive size.
		if(mTarget.getVisibility() == View.VISIBLE) {
			if(!getMaxValue(mTarget, mType)) {
				// not laid out yet: wait for the first layout pass to read the size
				ViewTreeObserver vto = target.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (getMaxValue(mTarget,mType)) {
							mTarget.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							if(!initialVisiable) {
								setTargetLayoutParams(mTarget, mType, mMinValue);
								mTarget.setVisibility(View.GONE);
							}
						}
					}
				});
			}else{
				if(!initialVisiable){
					setTargetLayoutParams(mTarget, mType, mMinValue);
					mTarget.setVisibility(View.GONE);
				}
			}
		}else{
			// A hidden view has no laid-out size, so its measured width or height becomes the
			// ceiling, and its visibility is left unchanged.
			mMaxValue = measureTarget(mTarget, mType);
		}
	}
	
	public int getDuration() {
		return mDuration;
	}
	
	public void setDuration(int duration) {
		this.mDuration = duration;
	}
	
	/**
	 * A collapse the constructor already made used the old floor; only a collapse still deferred
	 * to the first layout pass picks up the new value.
	 */
	public void setMinValue(int min) {
		mMinValue = min;
	}
	
	/**
	 * create width animator helper
	 */
	public static KBLayoutAnimatorHelper makeWidthAnimation(View target) {
		// Uses initialVisiable false, so a visible target ends up collapsed and GONE.
		return new KBLayoutAnimatorHelper(target, AnimateType.width);
	}
	
	/**
	 * create height animator helper
	 */
	
	public static KBLayoutAnimatorHelper makeHeightAnimation(View target) {
		return new KBLayoutAnimatorHelper(target, AnimateType.height);
	}
	
	public KBLayoutAnimatorHelper(View target,AnimateType type) {
		this(target,type,false);
	}
	
	private KBValueAnimation.KXAnimationListener outerListener;
	public void setAnimationListener(KBValueAnimation.KXAnimationListener listener) {
		outerListener = listener;
	}
	
	private int measureTarget(View target,AnimateType type) {
		KBViewUtils.measureView(target);
		return type == AnimateType.width?target.getMeasuredWidth():target.getMeasuredHeight();
	}
	
	/**
	 * Refreshes the ceiling after content changes: the height is set to WRAP_CONTENT, or
	 * MATCH_PARENT/WRAP_CONTENT params are installed when none exist, before remeasuring, and the
	 * params are set back afterwards.
	 */
	public void measureAgain() {
		if(mTarget!=null){
			ViewGroup.LayoutParams p = mTarget.getLayoutParams();
			if(p == null) {
				p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mTarget.setLayoutParams(p);
			}else{
				p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			mMaxValue = measureTarget(mTarget, mType);
			mTarget.setLayoutParams(p);
		}
	}
	
	/**
	 * Stores the laid-out size into mMaxValue as a side effect and ignores both arguments in
	 * favour of the fields; false means no positive size has been laid out yet.
	 */
	private boolean getMaxValue(View target,AnimateType type) {
		if(mType == AnimateType.width) {
			mMaxValue = mTarget.getWidth();
		}else if(mType == AnimateType.height) {
			mMaxValue = mTarget.getHeight();
		}
		return mMaxValue > 0;
	}
	
	public int getMaxValue() {
		return mMaxValue;
	}
	
	/**
	 * A GONE view reports mMinValue rather than its stale size, so showing from hidden starts at
	 * the floor.
	 */
	private int getCurrentValue(View target,AnimateType type) {
		int value = -1;
		if(target.getVisibility() == View.GONE) {
			value = mMinValue;
		}else{
			if(mType == AnimateType.width) {
				value = mTarget.getWidth();
			}else if(mType == AnimateType.height) {
				value = mTarget.getHeight();
			}
		}
		return value;
	}
	
	public void cancelAnimation(boolean toEndImmediately) {
		if(mRunnable!=null){
			mRunnable.stop(toEndImmediately);
		}
	}
	
	public void show(boolean toShow) {
		show(toShow,false);
	}
	
	public void showWithAnimate(boolean toShow) {
		show(toShow,true,0);
	}
	
	public void showWithAnimate(boolean toShow,int delay) {
		show(toShow,true,delay);
	}
	
	private void show(boolean toShow,boolean animate) {
		show(toShow,animate,0);
	}
	
	/**
	 * Without animation, visibility and size change at once; with it, the current mRunnable and
	 * mListener are handed over so a running animation can be stopped and the listener reused.
	 */
	private void show(boolean toShow,boolean animate,int delay) {
        if(animate) {
			showLayoutWithAnimate(toShow,mMinValue, mMaxValue,mRunnable,mListener,delay);
		}else{
			mTarget.setVisibility(toShow?View.VISIBLE:View.GONE);
			setTargetLayoutParams(mTarget, mType, toShow?mMaxValue:mMinValue);
		}
	}
	
	/**
	 * Reflects only the direction of the latest animated call; it stays false until one is made,
	 * even after show(true).
	 */
	public boolean isShowing() {
		if(mListener == null) return false;
		return mListener.isShow;
	}
	
	private void showLayoutWithAnimate(boolean toShow,int minValue,int maxValue,KBValueAnimation runnable,LayoutAnimationListener listener,int delay) {
		// A running animation is stopped with false, the value cancelAnimation passes as
		// toEndImmediately, and the new one starts from whatever size the view has now.
		if(runnable != null && runnable.isRunning()){
			runnable.stop(false);
		}
		if(listener == null) {
			listener = new LayoutAnimationListener(toShow);
		}else{
			listener.isShow = toShow;
		}
		mListener = listener;
		int from = getCurrentValue(mTarget, mType);
		Log.d("kxanimation","from:"+from+" minValue:"+minValue+" maxValue:"+maxValue);
		// For example, showing from GONE with a floor of 0 and a ceiling of 300 animates 0 to 300
		// over mDuration; hiding a view 120 px tall animates 120 to the floor.
		if(toShow) {
			runnable = new KBValueAnimation(from, maxValue, mDuration, listener);
		}else{
			runnable = new KBValueAnimation(from, minValue, mDuration, listener);
		}
		mRunnable = runnable;
		if(delay > 0){
			handler.postDelayed(runnable, delay);
		}else{
			handler.post(runnable);
		}
		
	}
	
	/**
	 * Applies each step to the target and forwards every callback to outerListener when one is
	 * set; isShow is updated on the same instance for each new call.
	 */
	private class LayoutAnimationListener extends KBValueAnimation.SimpleKXAnimationListener{
		boolean isShow = true;
		
		LayoutAnimationListener(boolean toShow) {
			isShow = toShow;
		}
		
		@Override
		public void onComplete() {
			Log.d("kxanimation","onComplete");
			super.onComplete();
			mTarget.setVisibility(isShow?View.VISIBLE:View.GONE);
			if(outerListener!=null){
				outerListener.onComplete();
			}
		}
		
		@Override
		public void onStart(int from, int to) {
			Log.d("kxanimation","onStart:"+mTarget.getId()+mTarget);
			super.onStart(from, to);
			if(outerListener!=null){
				outerListener.onStart(from, to);
			}
			// The view is visible while animating in either direction; only onComplete hides it
			// again when hiding.
			mTarget.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onUpdate(int value) {
			Log.d("kxanimation","onUpdate:"+mTarget.getId()+mTarget);
			setTargetLayoutParams(mTarget, mType, value);
			if(outerListener!=null){
				outerListener.onUpdate(value);
			}
		}
		
	}
	
	/**
	 * Expects the view to already have layout params; setting them back requests a new layout pass
	 * with the changed size.
	 */
	private static void setTargetLayoutParams(View target,AnimateType type,int values) {
		ViewGroup.LayoutParams params = target.getLayoutParams();
		if(type == AnimateType.width) {
			params.width = values;
		} else if(type == AnimateType.height) {
			params.height = values;
		}
		target.setLayoutParams(params);
	}
	
}
