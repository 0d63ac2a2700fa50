/*
 * Draws a centred horizontal row of small round dots sized in density-independent units. init
 * rebuilds the row and clears the selection, and setSelected repaints every dot. Each dot's click
 * listener passes its own fixed index to whatever handler is set when the tap happens.
 */
package com.alvoria.kaixinbaby.views.base;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of page dots; the dot of the current page is dark. Tapping a dot reports its index.
 */
public class DotView extends LinearLayout {

	/**
	 * Receives the zero-based position of the tapped dot, counting from the left.
	 */
	public interface OnDotClickHandler {
		void onDotClick(int index);
	}

	/**
	 * ARGB colours with full alpha; the selected dot is the darker grey.
	 */
	private static final int COLOR_SELECTED = 0xFF888888;
	private static final int COLOR_NORMAL = 0xFFDDDDDD;

	private OnDotClickHandler mOnDotClickHandler;

	public DotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setOnDotClickHandler(OnDotClickHandler handler) {
		mOnDotClickHandler = handler;
	}

	/**
	 * Shows count dots, none of them selected.
	 */
	public void init(int count) {
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		// At density 2.0 each dot is 12 pixels square with 6 pixels of margin on every side, so
		// neighbouring dots stand 12 pixels apart; the int cast drops fractional pixels.
		int size = (int) (6 * density);
		int margin = (int) (3 * density);
		for (int i = 0; i < count; i++) {
			// A final copy is needed so each anonymous listener keeps its own index instead of the
			// loop variable.
			final int index = i;
			View dot = new View(getContext());
			LayoutParams lp = new LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			dot.setLayoutParams(lp);
			dot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The handler is read at tap time, so a handler set after init still works;
					// with none set, taps do nothing.
					if (mOnDotClickHandler != null) {
						mOnDotClickHandler.onDotClick(index);
					}
				}
			});
			addView(dot);
		}
		// -1 matches no child, so all dots get the normal colour, and this is also where each new
		// dot first gets its oval background.
		setSelected(-1);
	}

	/**
	 * Any index outside 0..count-1, such as -1, leaves every dot unselected; each call makes a
	 * fresh drawable per dot.
	 */
	public void setSelected(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.OVAL);
			drawable.setColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
			getChildAt(i).setBackgroundDrawable(drawable);
		}
	}
}
