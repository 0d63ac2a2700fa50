/*
 * Shows and hides a view by animating its width or height between a minimum, default 0, and a
 * captured maximum, then setting its visibility. The constructor takes the maximum from the
 * current size if the view is visible and laid out, waits for a global layout if it is not yet
 * sized, or measures it if hidden. Unless initialVisible is set, a visible target is then
 * collapsed and made GONE. show snaps the size at once. showWithAnimate posts a KBValueAnimation
 * from the current size to the goal on a Handler, and the inner listener applies each value to the
 * layout params, sets visibility and forwards events to an outer listener.
 */
package com.alvoria.kaixinbaby.views.animation;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.alvoria.kaixinbaby.util.KBViewUtils;
import com.alvoria.kaixinbaby.views.animation.KBValueAnimation.KXAnimationListener;
import com.alvoria.kaixinbaby.views.animation.KBValueAnimation.SimpleKXAnimationListener;

public class KBAnimatorLayouter {
	/**
	 * Default for mDuration; setDuration overrides it per instance.
	 */
	private static final int LOCAL_ANIMATION_DURATION = 250;
	
	private View mTarget;
	private KBValueAnimation mRunnable;
	private LayoutAnimationListener mListener;
	private AnimateType mType;
	private int mMaxValue;
	private int mMinValue=0;
	private int mDuration=LOCAL_ANIMATION_DURATION;
	/**
	 * Bound to the constructing thread's Looper, so build instances on the UI thread.
	 */
	private Handler handler = new Handler();
	private KXAnimationListener outerListener;

	public enum AnimateType{
		width,
		height
	}
	
public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		this.mDuration = duration;
	}

/**
 * Affects only later show calls; the constructor has already collapsed the target to the earlier
 * minimum.
 */
public void setMinValue(int minValue) {
		this.mMinValue = minValue;
	}

public static KBAnimatorLayouter makeWidthAnimation(View target){
		return new KBAnimatorLayouter(target, AnimateType.width);
	}
	
public static KBAnimatorLayouter makeHeightAnimation(View target){
	return new KBAnimatorLayouter(target, AnimateType.height);
}
	
	public KBAnimatorLayouter(View target, AnimateType type){
		// initialVisible false: a visible target is collapsed and hidden as soon as its size is
		// known.
		this(target,type,false);
	}
	
	public void setAnimationListener(KXAnimationListener l){
		outerListener = l;
	}
	
	private int measureTarget(View target, AnimateType type){
		KBViewUtils.measureView(target);
		return type==AnimateType.width?target.getMeasuredWidth():target.getMeasuredHeight();
	}
	
	/**
	 * Sets height to wrap content whatever mType is, then remeasures into mMaxValue; call after
	 * the content changes size.
	 */
	public void measureAgain(){
		if(mTarget!=null){
			ViewGroup.LayoutParams p = mTarget.getLayoutParams();
			if(p==null){
				p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
						,ViewGroup.LayoutParams.WRAP_CONTENT);
				mTarget.setLayoutParams(p);
			}else{
				p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			mMaxValue = measureTarget(mTarget, mType);
			// Re-applying the params makes the view request a new layout with the changed height.
			mTarget.setLayoutParams(p);
		}
	}
	
	public KBAnimatorLayouter(final View target, final AnimateType type, final boolean initialVisible){
		mTarget = target;
		mType = type;
		if(mTarget.getVisibility()==View.VISIBLE){
			// Already laid out with a positive size, so the maximum is known now.
			if(getMaxValue(mTarget, mType)){
				if(!initialVisible){
					setTargetLayoutParams(mTarget, type, mMinValue);
					mTarget.setVisibility(View.GONE);
				}
			}else{
				ViewTreeObserver vto = target.getViewTreeObserver();
				// wait for the first layout that gives the target a real size
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Stays registered through layouts of zero size and is removed after the
						// first positive one, so the collapse runs once.
						if(getMaxValue(mTarget, mType)){
							mTarget.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							if(!initialVisible){
								setTargetLayoutParams(mTarget, type, mMinValue);
								mTarget.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		}else{
			// A hidden view has no laid-out size, so it is measured instead.
			mMaxValue = measureTarget(mTarget, mType);
		}
	}

	/**
	 * Ignores its arguments and reads the fields; stores the size in mMaxValue as a side effect
	 * and returns false for zero.
	 */
	private boolean getMaxValue(View target, AnimateType type){
		if(mType==AnimateType.width){
			mMaxValue = mTarget.getWidth();
		}else if(mType==AnimateType.height){
			mMaxValue = mTarget.getHeight();
		}
		return mMaxValue>0;
	}
	
	public int getMaxValue(){
		return mMaxValue;
	}
	
	private int getCurrentValue(View target, AnimateType type){
		int value = -1;
		// A GONE view reports mMinValue rather than a stale size, so expanding starts from the
		// minimum.
		if(target.getVisibility()==View.GONE){
			value = mMinValue;
		}else{
			if(mType==AnimateType.width){
				value = mTarget.getWidth();
			}else if(mType==AnimateType.height){
				value = mTarget.getHeight();
			}
		}
		return value;
	}
	
	public void cancelAnimation(boolean gotoEnd){
		if(mRunnable!=null)
			mRunnable.stop(gotoEnd);
	}
	
	public void show(boolean show){
		show(show, false);
	}
	
	public void showWithAnimate(boolean show){
		show(show, true, 0);
	}
	
	public void showWithAnimate(boolean show, int startDelay){
		show(show, true, startDelay);
	}

	private void show(boolean show, boolean animate){
		show(show, animate, 0);
	}
	
	/**
	 * The direct path leaves mListener untouched, so isShowing keeps reporting the last animated
	 * request.
	 */
	private void show(boolean show, boolean animate, int startDelay){
		if(animate){
			showLayoutWithAnimate(show, mMinValue, mMaxValue, mRunnable, mListener, startDelay);
		}else{
			mTarget.setVisibility(show?View.VISIBLE:View.GONE);
			setTargetLayoutParams(mTarget, mType, show?mMaxValue:mMinValue);
		}
	}
	
	public boolean isShowing(){
		// False until the first animated show or hide.
		return mListener==null?false:mListener.isShow;
	}
	
	private void showLayoutWithAnimate(boolean show, int minValue, int maxValue, 
			KBValueAnimation oldRnbl, LayoutAnimationListener listener, int startDelay){
		KBValueAnimation r;
		// A running animation is stopped without jumping to its end, and the new one starts from
		// the current size: collapsing at 120 of 240 and then showing runs 120 to 240.
		if(oldRnbl!=null&&oldRnbl.isRunning()){
			oldRnbl.stop(false);
		}
		// One listener is reused across calls, and only its direction flag changes.
		if(listener==null)
			listener = new LayoutAnimationListener(show);
		else
			listener.isShow = show;
			int current = getCurrentValue(mTarget, mType);
			if(show){
				r = new KBValueAnimation(current, maxValue, mDuration, listener);
			}else{
				r = new KBValueAnimation(current, minValue, mDuration, listener);
			}
		mListener = listener;
		mRunnable = r;
		// postDelayed takes the delay in milliseconds; zero or less posts at once.
		if(startDelay>0)
			handler.postDelayed(r, startDelay);
		else
			handler.post(r);
	}
	
	/**
	 * Expects the target to already have layout params.
	 */
	private static void setTargetLayoutParams(View target, AnimateType type, int values){
		ViewGroup.LayoutParams p = target.getLayoutParams();
		if(type==AnimateType.width){
			p.width = values;
		}else if(type==AnimateType.height){
			p.height = values;
		}
		target.setLayoutParams(p);
	}
	
	private class LayoutAnimationListener extends SimpleKXAnimationListener{
		boolean isShow = true;
		LayoutAnimationListener(boolean isSHow){
			isShow = isSHow;
		}
		
		@Override
		public void onComplete() {
			super.onComplete();
			// The final visibility follows the direction of the last request.
			mTarget.setVisibility(isShow?View.VISIBLE:View.GONE);
			if(outerListener!=null)
				outerListener.onComplete();
		}
		
		@Override
		public void onStart(int fromValue, int toValue){
			super.onStart(fromValue, toValue);
			if(outerListener!=null)
				outerListener.onStart(fromValue, toValue);
			// Made VISIBLE even when hiding, so the collapse is seen; onComplete then sets the
			// final state.
			mTarget.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onUpdate(int currentValue) {
			// Each animation value is written straight into the width or height.
			setTargetLayoutParams(mTarget, mType, currentValue);
			if(outerListener!=null)
				outerListener.onUpdate(currentValue);
		}
	}
	
}
