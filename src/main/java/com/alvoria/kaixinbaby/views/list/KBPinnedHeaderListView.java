package com.alvoria.kaixinbaby.views.list;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list that draws the header of the section at its top over the rows. KBListViewContainer asks
 * the controller on every scroll which state the header has, passes it to controlPinnedHeader
 * and lets the controller fill the header view.
 */
public class KBPinnedHeaderListView extends ListView {

	public enum PinnedHeaderStatus {
		Gone, Visible, PushedUp
	}

	public interface PinnedHeaderListViewController {
		PinnedHeaderStatus getPinnedHeaderState(int position);

		void showPinnedHeader(View headerView, int position);

		View createHeader();
	}

	private View mPinnedHeader;
	private boolean mPinnedHeaderVisible = false;
	private int mPinnedHeaderTop = 0;

	public KBPinnedHeaderListView(Context context) {
		super(context);
	}

	public void setPinnedHeader(View pinnedHeader) {
		mPinnedHeader = pinnedHeader;
		requestLayout();
	}

	public View getPinnedHander() {
		return mPinnedHeader;
	}

	/**
	 * PushedUp moves the header up by as much as the first visible row, the last of its section,
	 * has left of its height, so the next section's header pushes it out.
	 */
	public void controlPinnedHeader(PinnedHeaderStatus status) {
		if (mPinnedHeader == null) {
			return;
		}
		mPinnedHeaderVisible = status != PinnedHeaderStatus.Gone;
		mPinnedHeaderTop = 0;
		if (status == PinnedHeaderStatus.PushedUp && getChildCount() > 0) {
			int bottom = getChildAt(0).getBottom();
			int headerHeight = mPinnedHeader.getHeight();
			if (bottom < headerHeight) {
				mPinnedHeaderTop = bottom - headerHeight;
			}
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mPinnedHeader != null) {
			measurePinnedHeader();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mPinnedHeader != null) {
			mPinnedHeader.layout(0, 0, mPinnedHeader.getMeasuredWidth(), mPinnedHeader.getMeasuredHeight());
		}
	}

	private void measurePinnedHeader() {
		ViewGroup.LayoutParams lp = mPinnedHeader.getLayoutParams();
		int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mPinnedHeader != null && mPinnedHeaderVisible && mPinnedHeader.getVisibility() == View.VISIBLE) {
			// The header is no child of the list, so a new text only marks it for layout.
			if (mPinnedHeader.isLayoutRequested()) {
				measurePinnedHeader();
				mPinnedHeader.layout(0, 0, mPinnedHeader.getMeasuredWidth(), mPinnedHeader.getMeasuredHeight());
			}
			canvas.save();
			canvas.translate(0, mPinnedHeaderTop);
			mPinnedHeader.draw(canvas);
			canvas.restore();
		}
	}
}
