/*
 * Infers whether the soft keyboard is showing from changes in the layout's bottom edge. It keeps
 * the largest bottom seen as the full height. The first layout reports INITIAL. A bottom below the
 * largest seen reports SHOWN, and a return to the largest after that reports HIDDEN. State is
 * passed as the negative byte constants widened to int.
 */
package com.umeng.newxp.view.handler.ewall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class KeyboardListenRelativeLayout extends RelativeLayout {
    public static final byte KEYBOARD_HIDDEN = -2;
    public static final byte KEYBOARD_INITIAL = -1;
    public static final byte KEYBOARD_SHOWN = -3;
    private static final String TAG = KeyboardListenRelativeLayout.class.getSimpleName();
    private boolean initialized = false;
    private boolean keyboardShown = false;
    private int maxHeight;
    private OnKeyboardStateChangedListener stateListener;

    public interface OnKeyboardStateChangedListener {
        void onKeyboardStateChanged(int state);
    }

    public void setOnKeyboardStateChangedListener(OnKeyboardStateChangedListener stateChangedListener) {
        this .stateListener = stateChangedListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (this .initialized) {
            // maxHeight only grows, so a taller later layout, for example after rotation, becomes
            // the new full height.
            this .maxHeight = this .maxHeight < b ? b : this .maxHeight;
        } else {
            this .initialized = true;
            this .maxHeight = b;
            if (this .stateListener != null) {
                this .stateListener.onKeyboardStateChanged(KEYBOARD_INITIAL);
            }
        }
        // This is evaluated on every layout, so SHOWN is reported again on each layout pass while
        // the view stays shorter. For example, with max 1920 and b 1100, SHOWN is reported.
        if (this .initialized && this .maxHeight > b) {
            this .keyboardShown = true;
            if (this .stateListener != null) {
                this .stateListener.onKeyboardStateChanged(KEYBOARD_SHOWN);
            }
        }
        // HIDDEN is reported only after a SHOWN, when the bottom returns to the full height, for
        // example b going back to 1920.
        if (this .initialized && this .keyboardShown && this .maxHeight == b) {
            this .keyboardShown = false;
            if (this .stateListener != null) {
                this .stateListener.onKeyboardStateChanged(KEYBOARD_HIDDEN);
            }
        }
    }

    public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardListenRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KeyboardListenRelativeLayout(Context context) {
        super(context);
    }
}
