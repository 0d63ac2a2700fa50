/*
 * Drives wall paging and image loading from grid scroll events, reading and setting the fragment's
 * loadingMore, refreshing and resumed flags.
 */
package com.umeng.newxp.view.handler;

import android.util.Log;
import android.widget.AbsListView;

class WallScrollListener implements AbsListView.OnScrollListener {
    final UMWallFragment fragment;

    WallScrollListener(UMWallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image work is paused only during a fling and resumes on any other scroll state.
        if (scrollState == SCROLL_STATE_FLING) {
            this.fragment.imageFetcher.setPauseWork(true);
        } else {
            this.fragment.imageFetcher.setPauseWork(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This catches the last item coming into view after scrolling. For example, first 10,
        // visible 5 and total 15 gives 10 + 5 == 15, so the next page is requested.
        if (firstVisibleItem > 0 && !this.fragment.loadingMore && !this.fragment.refreshing && firstVisibleItem + visibleItemCount == totalItemCount) {
            this.fragment.loadMore();
        }
        // This catches a first page too short to scroll, for example 4 items that are all visible
        // (first 0, total 4 == 4 - 0). resumed makes it fire only once until the next refresh.
        if (!this.fragment.resumed && !this.fragment.loadingMore && !this.fragment.refreshing && visibleItemCount > 0 && firstVisibleItem == 0 && totalItemCount == visibleItemCount - firstVisibleItem) {
            this.fragment.loadMore();
            this.fragment.resumed = true;
            Log.i(UMWallFragment.TAG, "fill first page.");
        }
    }

}
