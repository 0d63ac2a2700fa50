/*
 * A page-change listener tied to a ViewPager: it is bound to a pager, optionally at a starting
 * position, and can be told to refresh or move to an item.
 */
package com.umeng.newxp.view.handler.ewall;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void notifyDataSetChanged();

    void setCurrentItem(int position);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener);

    void setViewPager(ViewPager viewPager);

    void setViewPager(ViewPager viewPager, int position);
}
