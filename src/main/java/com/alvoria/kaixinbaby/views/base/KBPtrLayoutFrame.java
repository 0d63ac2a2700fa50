package com.alvoria.kaixinbaby.views.base;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Pull-to-refresh frame around one content view. When the content is at its top, dragging down
 * pulls the content and a status header above it into view; letting go past the header's height
 * keeps the header showing and calls the OnRefreshHandler, until onRefreshComplete slides it
 * away again.
 */
public abstract class KBPtrLayoutFrame extends LinearLayout {

	public interface OnRefreshHandler {
		void onRefresh();
	}

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_REFRESHING = "正在刷新...";
	private static final int SCROLL_DURATION = 250;

	private OnRefreshHandler mOnRefreshHandler;
	private View mHeaderView;
	private TextView mHeaderTextView;
	private ProgressBar mHeaderProgressBar;
	private Scroller mScroller;
	private int mTouchSlop;
	private float mDownY;
	private float mLastY;
	private boolean mIsPulling = false;
	private boolean mIsRefreshing = false;

	public KBPtrLayoutFrame(Context context, View contentView) {
		super(context);
		setOrientation(VERTICAL);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, padding, 0, padding);
		mHeaderProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgressBar.setVisibility(View.GONE);
		header.addView(mHeaderProgressBar);
		mHeaderTextView = new TextView(context);
		mHeaderTextView.setPadding(padding, 0, 0, 0);
		mHeaderTextView.setText(TEXT_PULL);
		header.addView(mHeaderTextView);
		mHeaderView = header;
		addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * True when a downward drag should pull the frame: the content shows its top.
	 */
	protected abstract Boolean contentIsEmptyOrFirstChildInView();

	/**
	 * True while an item of the content is being long pressed; no pull starts then.
	 */
	protected abstract Boolean contentItemIsLongPressing();

	public void setOnRefreshHandler(OnRefreshHandler handler) {
		mOnRefreshHandler = handler;
	}

	public void onRefreshComplete() {
		mIsRefreshing = false;
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderTextView.setText(TEXT_PULL);
		scrollToOffset(0);
	}

	/**
	 * The header sits above the content and is shown by scrolling up to the header's height;
	 * the content keeps the frame's full height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View content = getChildAt(1);
		measureChild(mHeaderView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int headerHeight = mHeaderView.getMeasuredHeight();
		mHeaderView.layout(0, -headerHeight, r - l, 0);
		getChildAt(1).layout(0, 0, r - l, b - t);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mLastY = mDownY;
			mIsPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsRefreshing && ev.getY() - mDownY > mTouchSlop && contentIsEmptyOrFirstChildInView()
					&& !contentItemIsLongPressing()) {
				mIsPulling = true;
				mLastY = ev.getY();
				mScroller.forceFinished(true);
			}
			break;
		default:
			break;
		}
		return mIsPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when the content did not take the touch.
			mDownY = ev.getY();
			mLastY = mDownY;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mIsPulling) {
				onInterceptTouchEvent(ev);
			}
			if (mIsPulling) {
				// Half the finger's way, and never above the rest position.
				int offset = Math.min(0, getScrollY() - (int) ((ev.getY() - mLastY) / 2));
				mLastY = ev.getY();
				scrollTo(0, offset);
				mHeaderTextView.setText(-offset >= mHeaderView.getHeight() ? TEXT_RELEASE : TEXT_PULL);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsPulling) {
				mIsPulling = false;
				if (-getScrollY() >= mHeaderView.getHeight()) {
					mIsRefreshing = true;
					mHeaderTextView.setText(TEXT_REFRESHING);
					mHeaderProgressBar.setVisibility(View.VISIBLE);
					scrollToOffset(mHeaderView.getHeight());
					if (mOnRefreshHandler != null) {
						mOnRefreshHandler.onRefresh();
					}
				} else {
					scrollToOffset(0);
				}
			}
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}

	/**
	 * Slides until offset pixels of the header show.
	 */
	private void scrollToOffset(int offset) {
		mScroller.forceFinished(true);
		mScroller.startScroll(0, getScrollY(), 0, -offset - getScrollY(), SCROLL_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, mScroller.getCurrY());
			postInvalidate();
		}
	}
}
