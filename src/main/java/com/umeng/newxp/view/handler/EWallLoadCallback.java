/*
 * Applies the results of wall page loads to the shared UMWallFragment state: the fragment's
 * adapter, error view, loading views and paging flags. It is driven through the ExchangeDataLoader
 * callbacks. A first-page result either fills the wall or shows the error view. A later-page
 * result appends items or, when empty, sets the flag that stops scroll-triggered paging.
 */
package com.umeng.newxp.view.handler;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.handler.ewall.ExchangeDataLoader;

import java.util.List;

class EWallLoadCallback extends ExchangeDataLoader {
    final UMWallFragment fragment;

    EWallLoadCallback(UMWallFragment fragment, Context context, ExchangeDataService exchangeDataService) {
        super(context, exchangeDataService);
        this.fragment = fragment;
    }

    @Override
    public void onRefreshSuccess(int status, List<Promoter> promoters) {
        // Views are touched only while the host activity is still alive, so a result that arrives
        // after the activity starts finishing changes nothing on screen.
        if (this.fragment.activity != null && !this.fragment.activity.isFinishing()) {
            Log.i(UMWallFragment.TAG, this.fragment.categoryName + "  EWallFragment eWallCallbackRevicedFirstPage.");
            this.fragment.loadingMore = false;
            // An empty first page drops the adapter and shows the error view, whose retry listener
            // starts the load again.
            if (promoters == null || promoters.size() <= 0) {
                this.fragment.adapter = null;
                this.fragment.onErrorView();
            } else {
                this.fragment.updatePromoters(promoters, true);
            }
            this.fragment.pageLoadingView.setVisibility(View.GONE);
        }
        // This sits outside the activity check, so the pull-to-refresh header is always reset,
        // even for a late result.
        if (this.fragment.pullToRefreshView != null) {
            this.fragment.pullToRefreshView.onRefreshComplete();
        }
    }

    @Override
    public void onLoadMoreSuccess(int status, List<Promoter> promoters) {
        Log.i(UMWallFragment.TAG, this.fragment.categoryName + "  EWallFragment eWallCallbackRevicedChildPage.");
        if (this.fragment.activity != null && !this.fragment.activity.isFinishing()) {
            this.fragment.footView.setVisibility(View.GONE);
            this.fragment.loadingMore = false;
            if (promoters == null || promoters.size() <= 0) {
                // An empty later page sets refreshing, which makes WallScrollListener stop calling
                // loadMore until WallRefreshListener clears the flag.
                this.fragment.refreshing = true;
            } else {
                this.fragment.updatePromoters(promoters, false);
            }
        }
    }

}
