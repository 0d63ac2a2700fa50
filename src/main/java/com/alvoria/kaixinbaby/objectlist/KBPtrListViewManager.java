/*
 * Adds pull-to-refresh to the list manager: the content view's refresh gesture requests the latest
 * data, and the refresh indicator is closed once latest data arrives.
 */
package com.alvoria.kaixinbaby.objectlist;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.views.base.KBPtrLayoutFrame;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.utils.LogUtil;

public class KBPtrListViewManager extends KBListViewManager implements
		KBPtrLayoutFrame.OnRefreshHandler {

	protected KBPtrListViewHolder mPtrListViewHolder;

	public KBPtrListViewManager(KBPtrListViewHolder listViewContainer,
			String dataCategory, DataIdType dataId,
			ObjectListViewController viewController) {
		super(listViewContainer.getListViewContainer(), dataCategory, dataId,
				viewController);
		mPtrListViewHolder = listViewContainer;
		// Registering this manager as the handler is what routes the view's refresh gesture to
		// onRefresh.
		mPtrListViewHolder.getContentView().setOnRefreshHandler(this);
	}

	@Override
	public void onRefresh() {
		LogUtil.i("list_view",
				String.format("KBPtrListViewManager %s", "onRefresh"));
		requestLatestData();
	}

	@Override
	protected void notifyRequestDataSucc(KBListDataWrapper listData) {
		// Only a latest-data response completes the refresh; other data types leave the indicator
		// unchanged, and the base class handles the data in every case.
		if (listData.dataType == KBListDataProvider.ListDataType.latest) {
			mPtrListViewHolder.getContentView().onRefreshComplete();
		}
		super.notifyRequestDataSucc(listData);
	}

}
