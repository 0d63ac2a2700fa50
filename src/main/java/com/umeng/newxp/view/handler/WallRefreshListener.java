/*
 * Pull-to-refresh handler that resets the wall's paging flags and reloads from the first page.
 */
package com.umeng.newxp.view.handler;

import android.widget.GridView;

import com.umeng.newxp.view.widget.pulltorefresh.PullToRefreshBase;

class WallRefreshListener implements PullToRefreshBase.OnRefreshListener<GridView> {
    final UMWallFragment fragment;

    WallRefreshListener(UMWallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {
        // Clearing refreshing re-enables scroll paging after an earlier empty page, and clearing
        // resumed lets the fill-first-page check run once more.
        this.fragment.refreshing = false;
        this.fragment.resumed = false;
        // Setting loadingMore blocks scroll-triggered loads until onRefreshSuccess clears it.
        this.fragment.loadingMore = true;
        this.fragment.promoterLoader.loadData(true, true);
    }

}
