/*
 * Callbacks for creating item view holders and data wrappers, and for being told of data requests
 * and successes.
 */
package com.alvoria.kaixinbaby.objectlist;

public interface ObjectListViewController<T> {
	KBListViewItemViewHolderBase<?> createItemHolder();
	KBListViewItemDataWrapperBase<T> createItemWrapper(int position, T obj);
	void onRequestDataSucc();
	void onRequestData(KBListDataProvider.RequestType requestType);
}
