/*
 * Moves a TabPageIndicator's pager to the clicked tab and reports a click on the tab that is
 * already current.
 */
package com.umeng.newxp.view.handler.ewall;

import android.view.View;

class TabClickListener implements View.OnClickListener {

    final TabPageIndicator indicator;

    TabClickListener(TabPageIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void onClick(View v) {

        TabPageIndicator.TabView tabView = (TabPageIndicator.TabView) v;

        // The current item is read before setCurrentItem. With tab 2 showing, clicking tab 2 calls
        // onTabReselected(2), while clicking tab 3 only changes the page.
        final int oldSelected = indicator.viewPager.getCurrentItem();

        final int newSelected = tabView.getIndex();

        indicator.viewPager.setCurrentItem(newSelected);

        // Clicking the already selected tab notifies the reselect listener
        if (oldSelected == newSelected && indicator.tabReselectedListener != null) {

            indicator.tabReselectedListener.onTabReselected(newSelected);
        }
    }
}
