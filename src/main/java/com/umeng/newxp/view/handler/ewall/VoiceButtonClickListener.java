/*
 * Handles the voice button. When voice is available it starts voice search; otherwise it clears
 * the search field and runs the wall's back handling.
 */
package com.umeng.newxp.view.handler.ewall;

import android.view.View;

class VoiceButtonClickListener implements View.OnClickListener {
    final WallView owner;
    final boolean isVoiceMode;

    VoiceButtonClickListener(WallView wallView, boolean voiceMode) {
        this.isVoiceMode = voiceMode;
        this.owner = wallView;
    }

    @Override
    public void onClick(View v) {
        if (isVoiceMode) {
            owner.searchHelper.startVoiceSearch();
        } else {
            owner.searchEdit.setText("");
            owner.onBackPressed();
        }
    }
}
