package com.alvoria.kaixinbaby.objectlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.views.list.KBListViewContainer;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows one KBListDataProvider list in the list view of a KBListViewContainer: it is the list's
 * adapter, builds one item wrapper per row through the controller, and loads the next page when
 * the container reaches the end.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class KBListViewManager extends BaseAdapter implements KBListDataProvider.RequestDataHandler,
		KBListViewContainer.OnLoadMoreListener {

	public interface PrepareListRequestHandler {
		void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask);
	}

	protected ArrayList<KBListViewItemDataWrapperBase> mItemWrapperList = new ArrayList<KBListViewItemDataWrapperBase>();

	private KBListViewContainer mListViewContainer;
	private ObjectListViewController mViewController;
	private PrepareListRequestHandler mPrepareRequestHandler;
	private KBListDataProvider mDataProvider;
	private LayoutInflater mInflater;
	private boolean mReUseConvertView = true;
	private boolean mHasMore = false;
	private boolean mIsLoadingMore = false;

	/**
	 * A controller that also implements PrepareListRequestHandler prepares the requests without
	 * setPrepareRequestHandler being called.
	 */
	public KBListViewManager(KBListViewContainer listViewContainer, String dataCategory,
			DataIdType dataIdType, ObjectListViewController viewController) {
		mListViewContainer = listViewContainer;
		mViewController = viewController;
		if (viewController instanceof PrepareListRequestHandler) {
			mPrepareRequestHandler = (PrepareListRequestHandler) viewController;
		}
		mInflater = LayoutInflater.from(listViewContainer.getContext());
		mDataProvider = new KBListDataProvider(dataCategory, dataIdType);
		mDataProvider.setRequestDataHandler(this);
		listViewContainer.setLoadMoreHandler(this);
		listViewContainer.getListView().setAdapter(this);
	}

	public void setPrepareRequestHandler(PrepareListRequestHandler handler) {
		mPrepareRequestHandler = handler;
	}

	/**
	 * With false every row gets a new view from its holder, so holders that only fill a view
	 * in createView stay right.
	 */
	public void setReUseConvertView(boolean reUseConvertView) {
		mReUseConvertView = reUseConvertView;
	}

	public KBListDataProvider getDataProvider() {
		return mDataProvider;
	}

	public void requestLatestData() {
		requestLatestData(true);
	}

	public void requestLatestData(boolean usingHolder) {
		mViewController.onRequestData(KBListDataProvider.RequestType.latest);
		mDataProvider.requestLatestData(usingHolder);
	}

	public void requestCacheOrLatestData() {
		mViewController.onRequestData(KBListDataProvider.RequestType.cache);
		mDataProvider.requestCacheDataOrLatestData(true);
	}

	/**
	 * Asks for the next page only when the last reply said there is one and no page is on its
	 * way.
	 */
	public void requestMoreData() {
		if (!mHasMore || mIsLoadingMore) {
			return;
		}
		mIsLoadingMore = true;
		mListViewContainer.showLoadingData();
		mViewController.onRequestData(KBListDataProvider.RequestType.more);
		mDataProvider.requestMoreData(true);
	}

	@Override
	public void onLoadMore() {
		requestMoreData();
	}

	public void clearData() {
		mDataProvider.clearData();
		mItemWrapperList = new ArrayList<KBListViewItemDataWrapperBase>();
		mHasMore = false;
		notifyDataSetChanged();
	}

	public void clearObserver() {
		mDataProvider.clearObserver();
	}

	/**
	 * Shows rows got elsewhere as the first page.
	 */
	public void showData(ArrayList<?> dataList, boolean hasMore) {
		mDataProvider.initByDataList(dataList, hasMore);
	}

	/**
	 * Appends one row (a server row or the caller's own object) to the list.
	 */
	public void addRawData(Object rawData) {
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(rawData);
		mDataProvider.addData(mDataProvider.getListData().dataList.size(), list, mHasMore);
	}

	/**
	 * Adds a wrapper of the caller's own at the end, once; it is not part of the data.
	 */
	public void addItem(KBListViewItemDataWrapperBase itemWrapper) {
		if (!mItemWrapperList.contains(itemWrapper)) {
			mItemWrapperList.add(itemWrapper);
			renumber();
			notifyDataSetChanged();
		}
	}

	public void removeItem(KBListViewItemDataWrapperBase itemWrapper) {
		removeItem(itemWrapper, true);
	}

	/**
	 * Takes the row out of the view and of the data; notify false leaves redrawing to the next
	 * change.
	 */
	public void removeItem(KBListViewItemDataWrapperBase itemWrapper, boolean notify) {
		if (mItemWrapperList.remove(itemWrapper)) {
			Object rawData = itemWrapper.getRawData();
			mDataProvider.removeData(rawData instanceof KXJson ? ((KXJson) rawData).json : rawData);
			renumber();
			if (notify) {
				notifyDataSetChanged();
			}
		}
	}

	private void renumber() {
		int total = mItemWrapperList.size();
		for (int i = 0; i < total; i++) {
			mItemWrapperList.get(i).position = i;
			mItemWrapperList.get(i).total = total;
		}
	}

	@Override
	public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask) {
		if (mPrepareRequestHandler != null) {
			mPrepareRequestHandler.prepareDataTask(requestType, dataTask);
		}
	}

	/**
	 * Builds a wrapper for every row (map and array rows wrapped as KXJson), preprocesses them and
	 * shows the new list.
	 */
	@Override
	public void onRequestSucc(KBListDataProvider.ListDataType dataType, KBListDataWrapper listData,
			Boolean usingHolder) {
		if (dataType == KBListDataProvider.ListDataType.more) {
			mIsLoadingMore = false;
		}
		ArrayList<KBListViewItemDataWrapperBase> newItemWrapperList = new ArrayList<KBListViewItemDataWrapperBase>();
		int total = listData.dataList.size();
		for (int i = 0; i < total; i++) {
			Object rawData = listData.dataList.get(i);
			if (rawData instanceof Map || rawData instanceof List) {
				rawData = KXJson.createJson(rawData);
			}
			KBListViewItemDataWrapperBase itemWrapper = mViewController.createItemWrapper(i, rawData);
			itemWrapper.position = i;
			itemWrapper.total = total;
			itemWrapper.preProcess();
			newItemWrapperList.add(itemWrapper);
		}
		afterPreProcess(listData, newItemWrapperList);
		notifyRequestDataSucc(listData);
	}

	protected void afterPreProcess(KBListDataWrapper dataWrapper,
			ArrayList<KBListViewItemDataWrapperBase> newItemWrapperList) {
		mItemWrapperList = newItemWrapperList;
	}

	protected void notifyRequestDataSucc(KBListDataWrapper listData) {
		mHasMore = listData.hasMore;
		mListViewContainer.onLoadDataComplete(listData.hasMore);
		notifyDataSetChanged();
		mViewController.onRequestDataSucc();
	}

	@Override
	public int getCount() {
		return mItemWrapperList.size();
	}

	/**
	 * Null when position is out of range.
	 */
	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= mItemWrapperList.size()) {
			return null;
		}
		return mItemWrapperList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KBListViewItemDataWrapperBase itemWrapper = mItemWrapperList.get(position);
		KBListViewItemViewHolderBase holder;
		if (convertView == null || !mReUseConvertView) {
			holder = mViewController.createItemHolder();
			convertView = holder.createView(mInflater, itemWrapper);
			convertView.setTag(holder);
		} else {
			holder = (KBListViewItemViewHolderBase) convertView.getTag();
		}
		holder.setHoldingItemWrapper(itemWrapper);
		holder.showHoldingItemWrapper();
		return convertView;
	}
}
