/*
 * Scales a view tree laid out for a 320dp-wide design to the current screen width. Sizes, margins,
 * padding and text sizes are all multiplied by the ratio of the screen width in dp to 320. The
 * constructor registers for the first global layout, and that callback unregisters itself and runs
 * resize(); the hasResized flag stops any later call from scaling again. The resize_child and
 * resize_font flags come from XML attributes or the setters and decide whether children are walked
 * and whether leaf text is scaled.
 */
package com.alvoria.kaixinbaby.views.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;

/**
 * 根据屏幕自动Resize大小的layout
 * view宽度超过屏幕的margin padding 字体将按比例缩小
 * 根据ui设计稿编码的时候，ui设计稿宽度为320px
 * 在更大尺寸屏幕上的时候会比较难看 根据ui设计稿可以按比例放大
 */
public class KBAutoResizeLayout extends RelativeLayout implements
        ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * When false, a view group has its own box scaled but none of its children are visited.
     */
    private boolean resize_child = true;// 是否对孩子进行resize

    /**
     * When false, leaf views keep their text size, though their size, margins and padding are
     * still scaled.
     */
    private boolean resize_font = true;// 是否对字体进行resize

    /**
     * Set by resize() before the walk, so any second call returns at once, including one from this
     * layout's own callback after a parent already scaled it.
     */
    public boolean hasResized = false;

    public KBAutoResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.AutoResizingLayout, 0, 0);
        if (arr != null) {
            // Absent attributes keep the default true.
            if (arr.hasValue(R.styleable.AutoResizingLayout_resize_child)) {
                resize_child = arr.getBoolean(R.styleable.AutoResizingLayout_resize_child, true);
            }

            if (arr.hasValue(R.styleable.AutoResizingLayout_resize_font)) {
                resize_font = arr.getBoolean(R.styleable.AutoResizingLayout_resize_font, true);
            }
        }
        arr.recycle();
        // Scaling waits for the first global layout, when the inflated children have been added.
        final ViewTreeObserver ob = getViewTreeObserver();
        ob.addOnGlobalLayoutListener(this);
    }

    public boolean getResize_child() {
        return resize_child;
    }

    public void setResize_child(boolean resize_child) {
        this.resize_child = resize_child;
    }

    public boolean getResize_font() {
        return resize_font;
    }

    public void setResize_font(boolean resize_font) {
        this.resize_font = resize_font;
    }

    @Override
    public void onGlobalLayout() {
        final ViewTreeObserver ob = getViewTreeObserver();
        // Removed before resizing because resize() resets layout params, which causes another
        // layout pass; staying registered would fire again on every later pass.
        ob.removeGlobalOnLayoutListener(this);
        resize();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public synchronized void resize() {
        if(hasResized){
            return;
        }
        hasResized = true;
        resize(this);
    }

    /**
     * Scales one view in place and recurses into view groups. Example: a 1080 px wide screen at
     * density 3.0 is 360dp, so scaleW = 360 / 320 = 1.125, and a 100 px width becomes 112 after
     * the int cast truncates 112.5.
     */
    public void resize(View view) {
        // Stays 1, leaving everything unchanged, unless both the screen width and the density are
        // positive.
        float scaleW = 1;
        // 以320dp宽的ui设计稿为基准计算缩放比例
        if (KBLocalDisplay.SCREEN_WIDTH_PIXELS > 0
                && KBLocalDisplay.SCREEN_DENSITY > 0)
            scaleW = KBLocalDisplay.SCREEN_WIDTH_PIXELS
                    / KBLocalDisplay.SCREEN_DENSITY
                    / 320.0F;

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        //重新复制view的宽高
        if (lp.width > 0) {
            lp.width = (int) (lp.width * scaleW);
        }
        if (lp.height > 0) {
            lp.height = (int) (lp.height * scaleW);
        }
        //重新复制外边距
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.leftMargin = (int) (mlp.leftMargin * scaleW);
            mlp.rightMargin = (int) (mlp.rightMargin * scaleW);
            mlp.topMargin = (int) (mlp.topMargin * scaleW);
            mlp.bottomMargin = (int) (mlp.bottomMargin * scaleW);
        }
        view.setLayoutParams(lp);
        // 重新复制内边距
        view.setPadding((int) (view.getPaddingLeft() * scaleW),
                (int) (view.getPaddingTop() * scaleW),
                (int) (view.getPaddingRight() * scaleW),
                (int) (view.getPaddingBottom() * scaleW));
        if (view instanceof ViewGroup) {
            if (resize_child) {
                final ViewGroup viewGroup = (ViewGroup) view;
                final int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = viewGroup.getChildAt(i);
                    // A nested auto-resize layout scales itself through resize(), so it applies
                    // its own flags, and its hasResized guard keeps its own layout callback from
                    // scaling it twice.
                    if (child instanceof KBAutoResizeLayout) {
                        KBAutoResizeLayout childLayout=(KBAutoResizeLayout)child;
                        childLayout.resize();
                    } else {
                        resize(child);
                    }
                }
            }
        } else {
            if (resize_font) {
                // getTextSize() returns pixels, so the product is set in COMPLEX_UNIT_PX to avoid
                // applying the density a second time.
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            ((TextView) view).getTextSize() * scaleW);
                } else if (view instanceof EditText) {
                    ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            ((EditText) view).getTextSize() * scaleW);
                } else if (view instanceof Button) {
                    ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            ((Button) view).getTextSize() * scaleW);
                } else if (view instanceof RadioButton) {
                    ((RadioButton) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            ((RadioButton) view).getTextSize() * scaleW);
                }
            }
        }
    }
}
