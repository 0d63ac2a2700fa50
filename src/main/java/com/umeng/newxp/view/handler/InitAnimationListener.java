/*
 * Ties data loading to an ExchangeView's entry animation. Unless the view's initState is 1, the
 * loading view appears when the animation starts, and an asynchronous server request for the
 * view's category and request key begins once it ends. Repeats are ignored.
 */
package com.umeng.newxp.view.handler;

import android.view.animation.Animation;

import com.umeng.common.ufp.Log;
import com.umeng.newxp.common.ExchangeConstants;

class InitAnimationListener implements Animation.AnimationListener {

    final ExchangeView owner;

    InitAnimationListener(ExchangeView owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (owner.initState != 1) {
            owner.loadingView.show();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (owner.initState != 1) {
            owner.dataService.requestDataAsyn(owner.category, owner.requestKey, true);
            Log.debug(ExchangeConstants.LOG_TAG, "init view use server data.... ");
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
