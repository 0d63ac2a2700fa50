/*
 * Spins a refresh button endlessly and stops it only at the end of a full turn. onDoRefresh starts
 * the spin unless mIsBusy is set. onRefreshComplte and stopAni only flag the stop.
 * onAnimationRepeat runs after each turn; it clears mIsBusy, and if a stop was flagged it cancels
 * the animation.
 */
package com.alvoria.kaixinbaby.views.refresh;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * 刷新按钮处理类
 */
public class RefreshHandlerBase implements RefreshHandler,
		Animation.AnimationListener{
	private boolean mWaitToStop = false;
	private boolean mIsBusy = false;
	private View mRefreshImageButton;
	private RotateAnimation mFlipAnimation;

	public RefreshHandlerBase(View refreshImageButton) {

		mRefreshImageButton = refreshImageButton;

		mFlipAnimation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		// One full turn every 750 ms, repeating until onAnimationRepeat cancels it.
		mFlipAnimation.setDuration(750);
		mFlipAnimation.setRepeatCount(Animation.INFINITE);
		mFlipAnimation.setFillAfter(true);		
		mFlipAnimation.setAnimationListener(this);
	}

	/**
	 * 启动刷新动画
	 */
	public void onDoRefresh() {
		if(!mIsBusy){
			mIsBusy = true;
			mRefreshImageButton.clearAnimation();
			mRefreshImageButton.startAnimation(mFlipAnimation);	
			mWaitToStop = false;
		}	
	}

	/**
	 * 数据刷新已完成，停止动画
	 */
	public void onRefreshComplte() {		
		mWaitToStop = true;
	}

	
	public void onAnimationStart(Animation animation) {}

	
	public void onAnimationEnd(Animation animation) {}

	
	public void stopAni(){
		mWaitToStop = true;
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		mIsBusy = false;
		if(mWaitToStop){
			animation.cancel();
			mRefreshImageButton.clearAnimation();
		}
	}

}
