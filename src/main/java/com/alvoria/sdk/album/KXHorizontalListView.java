/*
 * Shows every adapter item as a child laid side by side from x 0 and moves the row with View
 * scrolling rather than by moving children. fillViews rebuilds all children when the adapter is
 * set or reports a change. onLayout then places them and sets mMaxScrollX, which scrollTo uses to
 * clamp each scroll, whether it comes from a drag, a fling run by mScroller through computeScroll,
 * or scroll and setSelection.
 */
package com.alvoria.sdk.album;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A one-row list that scrolls sideways. It holds a view for every item of its adapter (the lists
 * are short), rebuilt whenever the adapter's data changes; a tap on an item goes to the
 * OnItemClickListener.
 */
public class KXHorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Widest scroll offset, set in onLayout; it stays 0 until the first layout, so any scroll
	 * before then is pinned to 0.
	 */
	private int mMaxScrollX;
	private Scroller mScroller;
	private GestureDetector mGestureDetector;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}

		@Override
		public void onInvalidated() {
			fillViews();
		}
	};

	public KXHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Keeps a scrolling parent from taking over once a sideways drag starts; distanceX
				// is positive when the finger moves left, which raises scrollX.
				getParent().requestDisallowInterceptTouchEvent(true);
				scrollBy((int) distanceX, 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because a leftward fling must raise scrollX; the
				// scroller stays between 0 and mMaxScrollX.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Adds the scroll offset to turn view coordinates into content coordinates, where
				// the children sit; a tap at x 50 with scrollX 300 hits the child covering 350.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						// The child index doubles as the adapter position because fillViews adds
						// one child per item, in order.
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		fillViews();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls the item at position to the left edge.
	 */
	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			// Child lefts are content coordinates, so this puts the item at the left edge; near
			// the end of the row, scrollTo stops it at mMaxScrollX.
			scrollTo(getChildAt(position).getLeft(), 0);
		}
	}

	/**
	 * Scrolls smoothly by dx pixels (to the right for a positive dx), within the row.
	 */
	public void scroll(int dx) {
		mScroller.forceFinished(true);
		// Clamps the target first so the animation ends inside the row; scrollX 400, dx 300 and
		// mMaxScrollX 600 give 600, a 200 pixel move.
		int target = Math.max(0, Math.min(mMaxScrollX, getScrollX() + dx));
		mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
		invalidate();
	}

	private void fillViews() {
		// Views are made with no convertView, so every change recreates all children; the InLayout
		// calls skip a layout request per child, and the single requestLayout below replaces them.
		removeAllViewsInLayout();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
		int maxChildHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// A positive width or height in the params is used exactly; otherwise the child takes
			// its natural size on that axis.
			int childWidthSpec = params.width > 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidthSpec, params.height > 0
					? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : childHeightSpec);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}
		int height = heightMode == MeasureSpec.EXACTLY ? heightSize : maxChildHeight;
		if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, heightSize);
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Content width minus view width; five 200 pixel items in a 720 pixel view give 280, and a
		// row narrower than the view gives 0.
		mMaxScrollX = Math.max(0, x - getWidth());
		// Reapplies the clamp, since a rebuild or resize may have shrunk the row.
		scrollTo(getScrollX(), 0);
	}

	/**
	 * Keeps the row inside the view: from its first item at the left edge to its last at the
	 * right edge.
	 */
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(Math.max(0, Math.min(mMaxScrollX, x)), 0);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event first, even ones a child handles, so drags and taps over
		// child views still scroll and click.
		boolean handled = mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}
}
