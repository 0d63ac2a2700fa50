/*
 * Lays out children with a gap between each visible child and the visible child before it. It then
 * paints a divider drawable into that gap, because it draws the dividers itself instead of relying
 * on the platform LinearLayout divider support. measureChildWithMargins reserves the gap by
 * setting the child's leading margin to the divider's size. onDraw then draws the divider inside
 * that margin, and hasDividerBefore decides, for both steps, which children get one.
 * setDividerDrawable supplies the size both steps use and turns drawing on or off.
 */
package com.umeng.newxp.view.handler.ewall;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws its own divider from the style's divider attributes.
 */
class DividerLinearLayout extends LinearLayout {
    /**
     * Indices into ATTRS are used positionally below: 0 is the divider drawable, 1 is showDividers
     * and 2 is dividerPadding.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.divider, android.R.attr.showDividers, android.R.attr.dividerPadding};
    private Drawable divider;
    /**
     * Taken from the drawable's intrinsic size; dividerHeight is used in vertical layouts and
     * dividerWidth in horizontal ones. Both are 0 when there is no drawable.
     */
    private int dividerHeight;
    /**
     * Inset applied at both ends of each divider, across the layout's width or height.
     */
    private int dividerPadding;
    private int dividerWidth;
    private int showDividers;

    public DividerLinearLayout(Context context, int defStyleAttr) {
        super(context);
        // Attributes come only from the given default style, since no AttributeSet is passed.
        android.content.res.TypedArray typedArray = context.obtainStyledAttributes(null, ATTRS, defStyleAttr, 0);
        setDividerDrawable(typedArray.getDrawable(0));
        this.dividerPadding = typedArray.getDimensionPixelSize(2, 0);
        // With no showDividers value the mask is NONE, so hasDividerBefore returns false and no
        // gaps are reserved.
        this.showDividers = typedArray.getInteger(1, SHOW_DIVIDER_NONE);
        typedArray.recycle();
    }

    @Override
    public void setDividerDrawable(Drawable dividerDrawable) {
        boolean willNotDraw = false;
        // Passing the drawable already held does nothing, which avoids a needless relayout.
        if (dividerDrawable != this.divider) {
            this.divider = dividerDrawable;
            if (dividerDrawable != null) {
                this.dividerWidth = dividerDrawable.getIntrinsicWidth();
                this.dividerHeight = dividerDrawable.getIntrinsicHeight();
            } else {
                this.dividerWidth = 0;
                this.dividerHeight = 0;
            }
            // With no drawable the view skips onDraw entirely.
            if (dividerDrawable == null) {
                willNotDraw = true;
            }
            setWillNotDraw(willNotDraw);
            // A new layout is needed because the margins reserved in measureChildWithMargins
            // depend on the divider size.
            requestLayout();
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        int index = indexOfChild(child);
        int orientation = getOrientation();
        android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) child.getLayoutParams();
        // The leading margin is overwritten with the divider size on every measure. A vertical
        // layout with a 2px divider gives each child after a visible sibling a topMargin of 2.
        if (hasDividerBefore(index)) {
            if (orientation == VERTICAL) {
                params.topMargin = this.dividerHeight;
            } else {
                params.leftMargin = this.dividerWidth;
            }
        }
        int count = getChildCount();
        if (index == count - 1 && hasDividerBefore(count)) {
            if (orientation == VERTICAL) {
                params.bottomMargin = this.dividerHeight;
            } else {
                params.rightMargin = this.dividerWidth;
            }
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.divider != null) {
            if (getOrientation() == VERTICAL) {
                drawVertical(canvas);
            } else {
                drawHorizontal(canvas);
            }
        }
        // Dividers are painted before super.onDraw and before the children are drawn, so they sit
        // in the margin gaps under any child content.
        super.onDraw(canvas);
    }

    private void drawVertical(Canvas canvas) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // A divider goes in the margin gap above each visible child
            // that has a visible child before it.
            if (!(child == null || child.getVisibility() == View.GONE || !hasDividerBefore(i))) {
                android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) child.getLayoutParams();
                // The divider starts at the top of the reserved margin. With a child top of 50 and
                // topMargin 2, the divider covers 48 to 50.
                drawHorizontalDivider(canvas, child.getTop() - params.topMargin);
            }
        }
        if (hasDividerBefore(count)) {
            View lastChild = getChildAt(count - 1);
            int top;
            if (lastChild == null) {
                top = (getHeight() - getPaddingBottom()) - this.dividerHeight;
            } else {
                top = lastChild.getBottom();
            }
            drawHorizontalDivider(canvas, top);
        }
    }

    private void drawHorizontal(Canvas canvas) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!(child == null || child.getVisibility() == View.GONE || !hasDividerBefore(i))) {
                android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) child.getLayoutParams();
                // This mirrors drawVertical: the divider fills the leftMargin gap in front of the
                // child.
                drawVerticalDivider(canvas, child.getLeft() - params.leftMargin);
            }
        }
        if (hasDividerBefore(count)) {
            int left;
            View lastChild = getChildAt(count - 1);
            if (lastChild == null) {
                left = (getWidth() - getPaddingRight()) - this.dividerWidth;
            } else {
                left = lastChild.getRight();
            }
            drawVerticalDivider(canvas, left);
        }
    }

    private void drawHorizontalDivider(Canvas canvas, int top) {
        // The divider spans the padded width, inset by dividerPadding at each end, and is exactly
        // dividerHeight tall.
        this.divider.setBounds(getPaddingLeft() + this.dividerPadding, top, (getWidth() - getPaddingRight()) - this.dividerPadding, this.dividerHeight + top);
        this.divider.draw(canvas);
    }

    private void drawVerticalDivider(Canvas canvas, int left) {
        // The divider spans the padded height, inset by dividerPadding at each end, and is exactly
        // dividerWidth wide.
        this.divider.setBounds(left, getPaddingTop() + this.dividerPadding, this.dividerWidth + left, (getHeight() - getPaddingBottom()) - this.dividerPadding);
        this.divider.draw(canvas);
    }

    private boolean hasDividerBefore(int childIndex) {
        // Index 0 never gets a divider, and none are drawn unless the MIDDLE bit is set in
        // showDividers.
        if (childIndex == 0 || childIndex == getChildCount() || (this.showDividers & SHOW_DIVIDER_MIDDLE) == 0) {
            return false;
        }
        // GONE children are skipped. With children A (GONE), B and C, B gets no divider because
        // only A precedes it, while C gets one because B is visible.
        for (int i = childIndex - 1; i >= 0; i--) {
            if (getChildAt(i).getVisibility() != View.GONE) {
                return true;
            }
        }
        return false;
    }
}
