/*
 * Clears a SearchHelper's results on click: every view in its result container is removed first,
 * then the helper is reset.
 */
package com.umeng.newxp.view.handler.ewall;

import android.view.View;

class SearchClearListener implements View.OnClickListener {
    final SearchHelper owner;

    SearchClearListener(SearchHelper searchHelper) {
        this.owner = searchHelper;
    }

    @Override
    public void onClick(View v) {
        owner.resultContainer.removeAllViews();
        owner.reset();
    }
}
