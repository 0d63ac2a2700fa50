/*
 * Collects a free-text note for a post and blocks submission while it is empty. The EditText
 * reports focus to KBUgcWidgetMan and turns the send fragment's tick on or off as text appears or
 * is cleared. It hides the keyboard on Enter or when another widget shows. getValue sends the text
 * under "word".
 */
package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.fragment.KBUgcSendFragment;

import java.util.HashMap;

public class KBUgcWidgetNote extends KBUgcWidget {

    private EditText editText;

    public KBUgcWidgetNote(Context context) {
        super(context);
    }

    public KBUgcWidgetNote(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KBUgcWidgetNote(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    int getContainerId() {
        return R.layout.ugc_widget_word;
    }

    @Override
    public boolean blockSubmit() {

        // Blocks submit until at least one character is typed; whitespace alone counts as text.
        return editText.getText() == null
                || editText.getText().toString().length() == 0;
    }

    @Override
    void onInit() {

        editText = (EditText) container.findViewById(R.id.home_text_note);
        // use 'enter' key to close the keyboard
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true on Enter key-down hides the keyboard and keeps that event from
                // the EditText; all other events fall through.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    KBMainViewActivity.INSTANCE.hideKeyboardForCurrentFocus();
                    return true;
                }
                return false;
            }

        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Tells the manager this widget is active, as the milestone panel does when it
                    // opens.
                    KBUgcWidgetMan.getInstance().onFocus(KBUgcWidgetNote.this);
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The tick follows the current length, so clearing the text turns it back off.
                KBUgcSendFragment.INSTANCE.setTick(s.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onSiblingShow() {
        // close the soft keyboard if it was opened
        if (editText.hasFocus()) {
            KBMainViewActivity.INSTANCE.hideKeyboardForCurrentFocus();
        }
    }

    @Override
    public Object getValue() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // Sends the raw text, untrimmed, under "word".
        hashMap.put("word", editText.getText().toString());
        return hashMap;
    }

    @Override
    public String getKey() {
        return SUBMIT_KEY_CONTENT;
    }


}
