/*
 * Creates a full-size list container, with pinned headers if requested, inside a pull-to-refresh
 * frame. The frame from getContentView() goes into the layout, while paging and footer calls go to
 * the container.
 */
package com.alvoria.kaixinbaby.views.list;

import android.content.Context;
import android.view.ViewGroup;

import com.alvoria.kaixinbaby.views.base.KBPtrLayoutFrame;

public class KBPtrListViewHolder {
	private KBPtrLayoutFrame mPtrFrame;
	private KBListViewContainer mListViewContainer;
	
	public KBPtrListViewHolder(Context context) {
		this(context, false);
	}
	
	public KBPtrListViewHolder(Context context, Boolean usePinnedHeader) {
		mListViewContainer = new KBListViewContainer(context, usePinnedHeader);
		mListViewContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The frame wraps the container created just above, so both refer to the same list.
        mPtrFrame = new KBPtrListView(context, mListViewContainer);
        mPtrFrame.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	public KBPtrLayoutFrame getContentView() {
		return mPtrFrame;
	}
	
	public KBListViewContainer getListViewContainer() {
		return mListViewContainer;
	}
}
