/*
 * Sends a click on the default title's back button to the wall's back handling.
 */
package com.umeng.newxp.view.handler.ewall;

import android.view.View;

class WallBackListener implements View.OnClickListener {
    final WallView owner;

    WallBackListener(WallView wallView) {
        this.owner = wallView;
    }

    @Override
    public void onClick(View v) {
        owner.onBackPressed();
    }
}
