/*
 * Asks for the soft keyboard on the wall's search field. WallView posts this task 300 ms after
 * focusing that field.
 */
package com.umeng.newxp.view.handler.ewall;

import android.view.inputmethod.InputMethodManager;

class ShowKeyboardTask implements Runnable {
    final WallView owner;

    ShowKeyboardTask(WallView wallView) {
        this.owner = wallView;
    }

    @Override
    public void run() {
        owner.inputMethodManager.showSoftInput(owner.searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }
}
