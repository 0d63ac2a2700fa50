/*
 * Runs a WallView search when the search, go or IME_NULL editor action fires on the search field.
 */
package com.umeng.newxp.view.handler.ewall;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final WallView owner;

    SearchEditorActionListener(WallView wallView) {
        this.owner = wallView;
    }

    @Override
    public boolean onEditorAction(TextView editText, int actionId, KeyEvent keyEvent) {
        boolean consumed = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
            String query = owner.searchEdit.getText().toString().trim();
            // The text is trimmed first, so input of only spaces shows a short toast instead of
            // searching. In both cases the action is consumed.
            if (!TextUtils.isEmpty(query)) {
                owner.search(query);
            } else {
                Toast.makeText(owner.activity, "请正确输入搜索内容哦，亲～", Toast.LENGTH_SHORT).show();
            }
            consumed = true;
        }
        return consumed;
    }
}
