/*
 * Retry button handler for the wall's error view: it swaps the error view for the page-loading
 * view and requests the first page again through the fragment's loader.
 */
package com.umeng.newxp.view.handler;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final UMWallFragment fragment;

    RetryClickListener(UMWallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.errorView.setVisibility(View.GONE);
        this.fragment.pageLoadingView.setVisibility(View.VISIBLE);
        this.fragment.promoterLoader.loadData(true, true);
    }

}
