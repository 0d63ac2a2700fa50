/*
 * Pull-to-refresh frame for a list container. It supplies the check that decides when a downward
 * drag may start pulling, and it never blocks a pull for long presses.
 */
package com.alvoria.kaixinbaby.views.list;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.alvoria.kaixinbaby.views.base.KBPtrLayoutFrame;

/**
 * Pull-to-refresh frame around a KBListViewContainer: pulling starts when the list shows its
 * first row at the top.
 */
public class KBPtrListView extends KBPtrLayoutFrame {

	private KBListViewContainer mListViewContainer;

	public KBPtrListView(Context context, KBListViewContainer listViewContainer) {
		super(context, listViewContainer);
		mListViewContainer = listViewContainer;
	}

	@Override
	protected Boolean contentIsEmptyOrFirstChildInView() {
		ListView listView = mListViewContainer.getListView();
		// An empty list counts as being at its top, so it can still be pulled to refresh.
		if (listView.getChildCount() == 0) {
			return true;
		}
		View firstChild = listView.getChildAt(0);
		// Both tests are needed: row 0 must be showing, and its top must not have scrolled even
		// one pixel under the list's top padding.
		return listView.getFirstVisiblePosition() == 0 && firstChild.getTop() >= listView.getPaddingTop();
	}

	@Override
	protected Boolean contentItemIsLongPressing() {
		return false;
	}
}
