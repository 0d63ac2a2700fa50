package com.alvoria.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener of every scroll and of reaching the top or the bottom.
 */
public class KXScrollView extends ScrollView {

	public interface OnScrollerListener {
		public void onScrollChanged(KXScrollView scrollView, int x, int y, int oldx, int oldy);

		public void onTop();

		public void onBottom();
	}

	private OnScrollerListener mListener;

	public KXScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Also reports the edges when a touch starts, so a view that has not scrolled yet (or cannot
	 * scroll) is known to be at the top before the first drag.
	 */
	public void setup() {
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					reportEdges();
				}
				return false;
			}
		});
	}

	public void setOnScrollListener(OnScrollerListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null) {
			mListener.onScrollChanged(this, l, t, oldl, oldt);
			reportEdges();
		}
	}

	private void reportEdges() {
		if (mListener == null) {
			return;
		}
		if (getScrollY() <= 0) {
			mListener.onTop();
		}
		View content = getChildAt(0);
		if (content != null && getScrollY() + getHeight() >= content.getHeight()) {
			mListener.onBottom();
		}
	}
}
