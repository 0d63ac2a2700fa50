/*
 * A title search click shows the search helper in the content container, then switches the title
 * to its focused search field.
 */
package com.umeng.newxp.view.handler.ewall;

import android.view.View;

class SearchTitleClickListener implements View.OnClickListener {
    final WallView owner;

    SearchTitleClickListener(WallView wallView) {
        this.owner = wallView;
    }

    @Override
    public void onClick(View v) {
        owner.searchHelper.show(owner.contentContainer, null);
        owner.setSearchMode(false);
    }
}
