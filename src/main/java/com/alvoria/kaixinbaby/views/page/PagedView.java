/*
 * Pages an adapter's views horizontally. setAdapter and data changes only set a flag and request
 * layout; the next onMeasure asks the adapter for every page. onLayout places page i at i times
 * the view's width, so showing page n means scrollX equals n times the width. dispatchTouchEvent
 * feeds a tap detector and a velocity tracker. onInterceptTouchEvent and onTouchEvent start a drag
 * past the touch slop and move the pages with the finger. On release, snapToPage picks a page by
 * position or fling and a Scroller slides there through computeScroll.
 */
package com.alvoria.kaixinbaby.views.page;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontally paging view: the adapter's views sit side by side, one page wide each, and a
 * swipe or fling moves to the neighbouring page. A tap reports the page to the
 * PageItemClickListener.
 */
public class PagedView extends ViewGroup {

	/**
	 * Called for a single tap confirmed not to be half of a double tap; x and y are in this view's
	 * coordinates, and view is null when there are no pages.
	 */
	public interface PageItemClickListener {
		void onPageItemClicked(PagedView pagedView, View view, int page, int x, int y);
	}

	/**
	 * onStartTracking fires when a drag begins, including catching a sliding page; onStopTracking
	 * fires on release after the snap starts; onPageChanged fires only when the index really
	 * differs.
	 */
	public interface OnPagedViewChangeListener {
		void onStartTracking(PagedView pagedView);

		void onStopTracking(PagedView pagedView);

		void onPageChanged(PagedView pagedView, int previousPage, int newPage);
	}

	private static final int SNAP_DURATION = 300;

	private PagedAdapter mAdapter;
	private PageItemClickListener mOnItemClickListener;
	private OnPagedViewChangeListener mOnPageChangeListener;
	/**
	 * Changed when a snap starts, so during the slide it already names the target page.
	 */
	private int mCurrentPage = 0;
	private Scroller mScroller;
	/**
	 * Lives only from the first touch event to the next up or cancel.
	 */
	private VelocityTracker mVelocityTracker;
	private GestureDetector mTapDetector;
	private int mTouchSlop;
	private int mMinFlingVelocity;
	private boolean mIsBeingDragged = false;
	private float mDownX;
	private float mDownY;
	private float mLastMotionX;
	/** Set when the adapter or its data changed; the pages are asked for at the next measure. */
	private boolean mPopulatePending = false;

	/**
	 * Both callbacks just rebuild the pages at the next measure.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			schedulePopulate();
		}

		@Override
		public void onInvalidated() {
			schedulePopulate();
		}
	};

	public PagedView(Context context) {
		this(context, null);
	}

	public PagedView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		// A tap that is not half of a double tap, so subclasses can use double taps.
		mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onPageItemClicked(PagedView.this, getCurrentView(), mCurrentPage,
							(int) e.getX(), (int) e.getY());
				}
				return true;
			}
		});
	}

	public void setAdapter(PagedAdapter adapter) {
		// Unregistering stops the old adapter's later changes from rebuilding this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// A null adapter also schedules a populate, which removes every page.
		schedulePopulate();
	}

	public PagedAdapter getAdapter() {
		return mAdapter;
	}

	public void setOnItemClickListener(PageItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	/**
	 * Jumps to the page without sliding.
	 */
	public void setCurrentPage(int page) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// With 5 pages, 9 becomes 4; with no adapter or no pages, count - 1 is -1 and the page
		// becomes 0.
		page = Math.max(0, Math.min(page, count - 1));
		mScroller.forceFinished(true);
		// Before the first layout the width is 0, so this scrolls to 0; onLayout later aligns to
		// mCurrentPage anyway.
		scrollTo(page * getWidth(), 0);
		changePage(page);
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	/**
	 * The view of a page, or null if there is no such page (or the pages are not made yet).
	 */
	public View getView(int page) {
		// Children are kept in adapter order, so the child index equals the page.
		return page >= 0 && page < getChildCount() ? getChildAt(page) : null;
	}

	protected View getCurrentView() {
		return getView(mCurrentPage);
	}

	/**
	 * True while the pages stand off the current page's place.
	 */
	protected boolean thisPageHasMoved() {
		// With width 480 on page 2, any scrollX other than 960 counts as moved.
		return getScrollX() != mCurrentPage * getWidth();
	}

	/**
	 * Starts dragging the pages from the finger at x.
	 */
	protected void performStartTracking(int x) {
		mIsBeingDragged = true;
		mLastMotionX = x;
		if (getParent() != null) {
			// Stops ancestors such as a scrolling list from taking the gesture once paging has
			// started.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onStartTracking(this);
		}
	}

	/**
	 * Like a list view, the pages are not made at once but when this view is next measured, so
	 * the adapter may rely on what its owner sets up after setAdapter.
	 */
	private void schedulePopulate() {
		mPopulatePending = true;
		requestLayout();
	}

	/**
	 * Asks the adapter for every page again, offering each page's old view for reuse.
	 */
	private void populate() {
		// Old views are collected before removal so the adapter can get back the view that held
		// the same position.
		ArrayList<View> oldViews = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			oldViews.add(getChildAt(i));
		}
		// The InLayout variants avoid requesting another layout while measure is running.
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View view = mAdapter.getView(i, i < oldViews.size() ? oldViews.get(i) : null, this);
			// A view that still has a parent would make the add throw, so it is detached first.
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			LayoutParams lp = view.getLayoutParams();
			addViewInLayout(view, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
		}
		// Keeps the current page in range when data shrinks: with 3 pages, page 5 becomes 2; with
		// none it becomes 0.
		if (mCurrentPage >= count) {
			mCurrentPage = Math.max(0, count - 1);
		}
	}

	private void changePage(int page) {
		int previousPage = mCurrentPage;
		mCurrentPage = page;
		if (previousPage != page && mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageChanged(this, previousPage, page);
		}
	}

	private void snapToPage(int page) {
		// Clamps to the last page; with no children, max(0, -1) targets page 0.
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		mScroller.forceFinished(true);
		// dx is the distance left to travel: with width 480, scrollX 700 and page 1, dx is -220.
		mScroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0, SNAP_DURATION);
		invalidate();
		// The page counts as changed at the start of the slide, not when the slide ends.
		changePage(page);
	}

	@Override
	public void computeScroll() {
		// Each frame moves one animation step, and postInvalidate keeps frames coming until the
		// scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Every page is as wide as this view; the height is the tallest page's unless fixed.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mPopulatePending) {
			mPopulatePending = false;
			populate();
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int pageWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			child.measure(getChildMeasureSpec(pageWidthSpec, 0, lp.width),
					getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height));
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// With pages 300 and 420 tall, 10 pixels of padding above and below and an AT_MOST 600
		// spec, the height is 440.
		setMeasuredDimension(width, resolveSize(maxHeight + verticalPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A narrower page is centred in its slot: width 480, child 400, page 1 gives left 520.
			int left = i * width + (width - child.getMeasuredWidth()) / 2;
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
		}
		// Realigns to the current page after a size change, unless a slide or a drag is in
		// progress.
		if (mScroller.isFinished() && !mIsBeingDragged) {
			scrollTo(mCurrentPage * width, 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event, including those a child consumes, so taps on page
		// contents are still reported.
		mTapDetector.onTouchEvent(ev);
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		boolean handled = super.dispatchTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// This recycle runs after super, so onTouchEvent has already read the release
			// velocity.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastMotionX = mDownX;
			if (!mScroller.isFinished()) {
				// Catching a sliding page drags it on from where it is.
				mScroller.forceFinished(true);
				performStartTracking((int) mDownX);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// Horizontal travel must beat both the slop and the vertical travel, so vertical
			// gestures stay with children or ancestors.
			if (!mIsBeingDragged && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				performStartTracking((int) ev.getX());
			}
			break;
		default:
			break;
		}
		// True takes the rest of the gesture away from the child.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = ev.getY();
			mLastMotionX = x;
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
				performStartTracking((int) x);
			}
			// Claiming the down keeps later events of a touch that no child took.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
				performStartTracking((int) x);
			}
			if (mIsBeingDragged) {
				int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
				// When the finger moves right, x grows and scrollX shrinks, so the pages follow
				// the finger one to one.
				int scrollX = (int) (getScrollX() + mLastMotionX - x);
				mLastMotionX = x;
				// With 3 pages of 480, scrolling stays within 0..960.
				scrollTo(Math.max(0, Math.min(scrollX, maxScrollX)), 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// max(1, …) avoids dividing by zero before the first layout.
				int width = Math.max(1, getWidth());
				// Rounds to the nearest page: (700 + 240) / 480 gives page 1.
				int page = (getScrollX() + width / 2) / width;
				if (mVelocityTracker != null) {
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocity = mVelocityTracker.getXVelocity();
					if (Math.abs(velocity) > mMinFlingVelocity) {
						// A positive velocity means the finger moved right, so it goes to the
						// previous page; a fling moves one page from the current one, however far
						// the drag went, and snapToPage clamps it.
						page = velocity > 0 ? mCurrentPage - 1 : mCurrentPage + 1;
					}
				}
				snapToPage(page);
				if (mOnPageChangeListener != null) {
					mOnPageChangeListener.onStopTracking(this);
				}
			}
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}
}
