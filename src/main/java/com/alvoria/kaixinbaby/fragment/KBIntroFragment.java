/*
 * Shows a first-run intro as a swipeable pager of three image pages and a last page with a start
 * button. show pushes it only while the stored intro flag is still true, defaulting to true when
 * unset, and a static flag blocks a second push until mark runs. Pressing start saves the flag as
 * false, closes the intro and starts the app's initializer.
 */
package com.alvoria.kaixinbaby.fragment;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.common.Initializer;
import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.sdk.sharedata.SharedDataUtil;
import com.alvoria.sdk.ui.SimpleButton;

import java.util.ArrayList;

public class KBIntroFragment extends IKFragment {

    private ViewPager viewPager;
    private IntroPageViewAdapter pagerAdapter;
    /**
     * Static so it spans every instance: set when the intro is pushed, cleared by mark.
     */
    private static Boolean isShowing = false;

    /**
     * Returns whether the intro is due: on a fresh install with no stored flag it pushes the intro
     * and returns true, while a call made before mark returns false and pushes nothing.
     */
    public static boolean show() {
        if (isShowing) {
            return false;
        }
        boolean isFirsRun = SharedDataUtil
                .getInstance().getBoolean(KBPreference.KEY_USER_INTRO, true);
        if (isFirsRun) {
            KBMainViewActivity.INSTANCE.pushFragmentToPushStack(KBIntroFragment.class, null, true);
            isShowing = true;
        }
        return isFirsRun;
    }

    public static void mark(boolean isFirsRun) {
        SharedDataUtil.getInstance()
                .getSharedDataEditor()
                .putBoolean(KBPreference.KEY_USER_INTRO, isFirsRun)
                .commit();
        isShowing = false;
    }

    @Override
    protected void initialize(ViewGroup contentView) {
        // Gives the root full-size layout params when the container supplied none.
        if (contentView.getLayoutParams() == null) {
            contentView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        viewPager = (ViewPager) contentView.findViewById(R.id.intro_container_pager);
        pagerAdapter = new IntroPageViewAdapter(getViews(LayoutInflater.from(getContext())));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    @Override
    protected boolean hasCustomNavigation() {
        return true;
    }

    /**
     * The list order is the page order; the start page is last, so it is reached only after
     * swiping through all three images.
     */
    private ArrayList<View> getViews(final LayoutInflater inflater) {
        ArrayList<View> views = new ArrayList<View>();

        ImageView bg_intro_0 = new ImageView(KBMainViewActivity.INSTANCE);
        bg_intro_0.setBackgroundResource(R.drawable.bg_intro_0);

        ImageView bg_intro_1 = new ImageView(KBMainViewActivity.INSTANCE);
        bg_intro_1.setBackgroundResource(R.drawable.bg_intro_1);

        ImageView bg_intro_2 = new ImageView(KBMainViewActivity.INSTANCE);
        bg_intro_2.setBackgroundResource(R.drawable.bg_intro_2);

        views.add(bg_intro_0);
        views.add(bg_intro_1);
        views.add(bg_intro_2);

        RelativeLayout container = (RelativeLayout) inflater.inflate(R.layout.intro_views, null);
        SimpleButton start = (SimpleButton) container.findViewById(R.id.intro_view_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved first so the intro is not shown again, then the intro is
                // popped before the initializer starts.
                mark(false);
                popTopFragment();
                Initializer.getInstance().start();
            }
        });
        views.add(container);
        return views;
    }

    /**
     * Holds prebuilt pages and attaches or detaches them as the pager asks; because
     * instantiateItem returns the view itself, isViewFromObject can compare by identity.
     */
    private static class IntroPageViewAdapter extends PagerAdapter {

        private ArrayList<View> mViewList;

        public IntroPageViewAdapter(ArrayList<View> mViewList) {
            this.mViewList = mViewList;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.intro_fragment;
    }
}
