/*
 * Pager control that turns a page number, or an item position, into a "current/total" label and
 * four navigation buttons, and reports changes to one PagingViewListener. Clicks on the inflated
 * buttons go through onClick to head, tail, prev or next, which all call setCurrentPage. That
 * method range-checks the page, stores it, redraws through refreshView and then notifies the
 * listener. The total must be set before paging: mTotalPage starts at 0, and every page is
 * rejected until a total is set.
 */
package com.alvoria.kaixinbaby.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.sdk.ui.SimpleButton;

public class PagingView extends RelativeLayout implements View.OnClickListener {

	public interface PagingViewListener {
		void onSwitchToPage(int currentPage, int lastPage);
		void onSwitchToPosition(int currentPage, int lastPage, int positon);
		void onPagingClick(int currentPage, int totalPage);
	}
	private RelativeLayout mViewContainer;
	private TextView mPagingView;
	private SimpleButton mPrevButton;
	private SimpleButton mNextButton;
	private SimpleButton mHeadButton;
	private SimpleButton mTailButton;
	/**
	 * -1 means no page has been chosen yet. refreshView is only reached after a valid page has
	 * been stored here.
	 */
	private int mCurrentPage = -1;
	private int mTotalPage;
	private int mPageSize = 20;
	private PagingViewListener mListener;

	public PagingView(Context context) {
		super(context);
		initialize();
	}

	public PagingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PagingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public void setPagingListener(PagingViewListener listener) {
		this.mListener = listener;
	}

	public void setCurrentPosition(int position, boolean needNotfiy) {
		// Gives the zero-based page that holds the item. For example, position 45 with page size
		// 20 gives floor(2.25) = 2, the third page.
		int pg = (int) Math.floor((float)position / this.mPageSize);
		// With needNotfiy set, an unchanged page is still redrawn and reported again. Without it,
		// only a real change redraws, and no callback fires. Pages outside the range are ignored
		// either way.
		if ((needNotfiy || pg != this.mCurrentPage)
				&& pg >= 0 && pg < this.mTotalPage) {
			int lastPage = this.mCurrentPage;
			this.mCurrentPage = pg;
			refreshView();
			if (needNotfiy && this.mListener != null)
				this.mListener.onSwitchToPosition(this.mCurrentPage, lastPage, position);
		}
	}

	public void setCurrentPage(int current) {
		// Rejects the current page and anything outside 0..mTotalPage-1. So prev on the first
		// page, or next on the last, does nothing and fires no callback.
		if (current != this.mCurrentPage
				&& current >= 0 && current < this.mTotalPage) {
			int lastPage = this.mCurrentPage;
			this.mCurrentPage = current;
			refreshView();
			if (this.mListener != null)
				this.mListener.onSwitchToPage(this.mCurrentPage, lastPage);
		}
	}

	public void setTotalNum(int num) {
		// Rounds up so a partial last page counts: 41 items at 20 per page give 3 pages. Zero
		// items still yield one page. Neither total setter redraws the label.
		this.mTotalPage = (int) Math.ceil((float)num / this.mPageSize);
		this.mTotalPage = (this.mTotalPage == 0)? 1: this.mTotalPage;
	}

	public void setTotalPage(int total) {
		this.mTotalPage = (total == 0)? 1 : total;
	}

	public void setPageSize(int pageSize) {
		this.mPageSize = pageSize;
	}

	// slide to prev screen
	public void prev() {
		int current = this.mCurrentPage - 1;
		setCurrentPage(current);
	}

	// slide to next screen
	public void next() {
		int current = this.mCurrentPage + 1;
		setCurrentPage(current);
	}

	// slide to head screen
	public void head() {
		int current = 0;
		setCurrentPage(current);
	}

	// slide to tail screen
	public void tail() {
		int current = this.mTotalPage - 1;
		setCurrentPage(current);
	}

	public int getPageSize() {
		return this.mPageSize;
	}

	public int getTotalPage() {
		return this.mTotalPage;
	}

	public int getCurrentPage() {
		return this.mCurrentPage;
	}


	private void refreshView() {
		this.mPagingView.setText(String.format("%d/%d", this.mCurrentPage + 1, this.mTotalPage));
		// Head and prev are disabled on the first page, tail and next on the last. With a single
		// page, all four are disabled.
		boolean validFlag = (this.mCurrentPage != 0);
		this.mHeadButton.setEnabled(validFlag);
		this.mPrevButton.setEnabled(validFlag);
		validFlag = (this.mCurrentPage != this.mTotalPage - 1);
		this.mTailButton.setEnabled(validFlag);
		this.mNextButton.setEnabled(validFlag);
	}

	private void initialize() {
		// Inflates paging_layout into this view itself, so the lookups below search the inflated
		// tree.
		mViewContainer = (RelativeLayout) inflate(getContext(), R.layout.paging_layout, this);
		mPagingView =  (TextView) mViewContainer.findViewById(R.id.paging_text_middle);
		mPagingView.setOnClickListener(this);
		mHeadButton = (SimpleButton) mViewContainer.findViewById(R.id.paging_button_head);
		mHeadButton.setOnClickListener(this);
		mTailButton = (SimpleButton) mViewContainer.findViewById(R.id.paging_button_tail);
		mTailButton.setOnClickListener(this);
		mPrevButton = (SimpleButton) mViewContainer.findViewById(R.id.paging_button_prev);
		mPrevButton.setOnClickListener(this);
		mNextButton = (SimpleButton) mViewContainer.findViewById(R.id.paging_button_next);
		mNextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Matching is by the exact view instances found in initialize. A click on the label only
		// reports to the listener and changes no page.
		if (v.equals(mPagingView)) {
			if (this.mListener != null) {
				this.mListener.onPagingClick(this.mCurrentPage, this.mTotalPage);
			}
		} else if (v.equals(mHeadButton)) {
			this.head();
		} else if (v.equals(mTailButton)) {
			this.tail();
		} else if (v.equals(mPrevButton)) {
			this.prev();
		} else if (v.equals(mNextButton)) {
			this.next();
		}
	}

}
