package com.umeng.newxp.view.handler.ewall;

import android.util.Log;

/**
 * Stores each keyboard state so WallView can test it against KEYBOARD_SHOWN.
 */
class KeyboardStateListener implements KeyboardListenRelativeLayout.OnKeyboardStateChangedListener {
    final WallView owner;

    KeyboardStateListener(WallView wallView) {
        this.owner = wallView;
    }

    @Override
    public void onKeyboardStateChanged(int state) {
        Log.i(WallView.TAG, "the keyboard state has changed " + state);
        owner.keyboardState = state;
    }
}
