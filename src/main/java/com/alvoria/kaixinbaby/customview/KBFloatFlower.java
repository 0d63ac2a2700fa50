/*
 * Shows a floating flower with a "+num" label over an activity, one at a time, through a single
 * shared instance. show queues the number, and tryToShow takes the oldest entry whenever no
 * overlay is active, attaching one reused content view centred on the activity's content. Each run
 * spins the flower once, then fades the whole view while moving it up. The translate's end
 * callback detaches the view, clears the busy flag and starts the next queued entry; the busy flag
 * and the queue are the shared state that keeps overlays from overlapping.
 */
package com.alvoria.kaixinbaby.customview;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;

import java.util.ArrayList;

public class KBFloatFlower {
    private static KBFloatFlower instance;

    private View mContentView;
    private ImageView mFlower = null;
    private TextView mTextView = null;

    /**
     * Activity from the most recent show call; every queued number is displayed over this one.
     */
    private Activity mParentActivity;
    private RotateAnimation mRotatAnimation;
    private AlphaAnimation mAlphaAnimation;
    private TranslateAnimation mTranslateAnimation;
    private AnimationSet mAnimationSet;

    /**
     * Guards the single shared content view. It is cleared when the fade-and-rise ends or the
     * host window goes away.
     */
    private boolean mIsBusy = false;
    private ArrayList<String> mToShowList = new ArrayList<String>();

    private KBFloatFlower() {
        // One full turn about the view's centre in 500 ms; its end callback starts the
        // fade-and-rise, so the two phases run in sequence.
        mRotatAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotatAnimation.setInterpolator(new LinearInterpolator());
        mRotatAnimation.setDuration(500);
        mRotatAnimation.setFillAfter(true);
        mRotatAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFlower.clearAnimation();
                // Clearing first drops any end state held by fillAfter, so the set starts from
                // full opacity and the original position.
                mContentView.clearAnimation();
                mContentView.startAnimation(mAnimationSet);
            }
        });

        mAlphaAnimation = new AlphaAnimation(1f, 0.0f);
        mAlphaAnimation.setInterpolator(new LinearInterpolator());
        mAlphaAnimation.setDuration(1000);
        mAlphaAnimation.setFillAfter(true);

        // Moves the view up 250 pixels over the same second as the fade; this constructor form
        // uses absolute units.
        mTranslateAnimation = new TranslateAnimation(0, 0, 0, -250);
        mTranslateAnimation.setInterpolator(new LinearInterpolator());
        mTranslateAnimation.setDuration(1000);
        mTranslateAnimation.setFillAfter(true);
        mTranslateAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mContentView.clearAnimation();
                ((ViewGroup)mContentView.getParent()).removeView(mContentView);
                mIsBusy = false;
                tryToShow();
            }
        });

        // Passing false lets each child keep its own linear interpolator instead of sharing the
        // set's.
        mAnimationSet = new AnimationSet(false);
        mAnimationSet.addAnimation(mAlphaAnimation);
        mAnimationSet.addAnimation(mTranslateAnimation);
    }

    public static KBFloatFlower theOnlyOne() {
        if (instance == null) {
            instance = new KBFloatFlower();
        }
        return instance;
    }

    private void ensureUI(Context context) {
        // Inflated only once, with the context of the first activity shown; later activities reuse
        // the same views.
        if (mFlower == null) {
            ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.compose_float_flower, null);
            mFlower = (ImageView) view.findViewById(R.id.iv_float_flower);
            mTextView = (TextView) view.findViewById(R.id.tv_float_flower);
            mContentView = view;
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // The host window went away before the overlay finished.
                    if (mIsBusy) {
                        // Resets the busy flag so a later show can run; queued entries wait until
                        // then, because tryToShow is not called here.
                        mFlower.clearAnimation();
                        mContentView.clearAnimation();
                        mIsBusy = false;
                    }
                }
            });
        }
    }

    public void show(Activity parent, String num) {
        mParentActivity = parent;
        mToShowList.add(num);
        tryToShow();
    }

    private void tryToShow() {
        // While busy it returns at once, so the new entry stays queued until the current run's end
        // callback tries again.
        if (mToShowList.size() == 0 || mIsBusy) {
            return;
        }
        mIsBusy = true;
        String num = mToShowList.get(0);
        // The entry is removed before display, so each number is taken once even if the run is
        // interrupted.
        mToShowList.remove(0);

        // show ui
        ensureUI(mParentActivity);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // A view can have only one parent, so any leftover attachment is removed first;
        // addContentView would otherwise throw.
        if (mContentView.getParent() != null) {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }
        mParentActivity.addContentView(mContentView, layoutParams);
        mTextView.setText("+" + num);
        // Clearing first restarts the rotation from zero even if a previous spin is still being
        // held.
        mFlower.clearAnimation();
        mFlower.startAnimation(mRotatAnimation);
    }
}
