// Stand-in for the Umeng exchange SDK's PullToRefreshBase: a scrollable view under a header; pulling
// down from the top shows the header and asks the listener to refresh, onRefreshComplete hides it.
package com.umeng.newxp.view.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	private final TextView header;
	private final T refreshableView;
	private final int pullDistance;
	private OnRefreshListener<T> listener;
	private float downY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setText("正在刷新…");
		header.setGravity(Gravity.CENTER);
		header.setVisibility(GONE);
		addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void onRefreshComplete() {
		header.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = refreshableView.canScrollVertically(-1) ? -1 : event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// The stub starts the refresh as soon as the drag passes pullDistance, with the
				// finger still down; Android-PullToRefresh's PullToRefreshBase refreshes only when
				// the pull is released past its threshold.
				if (downY >= 0 && event.getY() - downY > pullDistance && header.getVisibility() != VISIBLE) {
					downY = -1;
					header.setVisibility(VISIBLE);
					if (listener != null) {
						listener.onRefresh(this);
					}
				}
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}
}
