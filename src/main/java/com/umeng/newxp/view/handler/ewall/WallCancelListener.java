/*
 * Sends a click on the searchable title's back button to the wall's back handling.
 */
package com.umeng.newxp.view.handler.ewall;

import android.view.View;

class WallCancelListener implements View.OnClickListener {
    final WallView owner;

    WallCancelListener(WallView wallView) {
        this.owner = wallView;
    }

    @Override
    public void onClick(View v) {
        owner.onBackPressed();
    }
}
