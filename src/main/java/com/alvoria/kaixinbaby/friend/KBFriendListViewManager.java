/*
 * Builds the friend list from two sources. One is the inherited provider's friend list, which
 * arrives in onRequestSucc; the other is a second provider's request list, which arrives in
 * FriendRequestListDataHandler. loadContent starts both. Each accepted response stores its wrapper
 * and calls sendDataReady. Once both sources have answered, sendDataReady counts friends, fills
 * the amount row, adds or drops the request row, and passes the merged wrapper to the superclass.
 * Cached responses count only until the first merge.
 */
package com.alvoria.kaixinbaby.friend;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListDataWrapper;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.LogUtil;

import java.util.HashMap;

public class KBFriendListViewManager extends KBPtrListViewManager {

	/**
	 * These counters are reset by loadContent and raised on each accepted response. sendDataReady
	 * merges only when both are nonzero.
	 */
	private int mFriendListDataReady = 0;
	private int mFriendRequestDataReady = 0;
	/**
	 * True until the first merge; it selects cache-or-latest requests in loadContent and lets
	 * cache responses be accepted.
	 */
	private boolean firstInit = true;
	/**
	 * The last accepted data of each source, kept across refreshes and reused when only the other
	 * source answers again.
	 */
	private KBListDataWrapper mTempFriendRequestListDataWrapper;
	private KBListDataWrapper mTempFriendListDataWrapper;
	private KBListDataProvider mFriendRequestDataProvider;
	private FriendRequestListDataHandler mFriendRequestListDataHandler;

	public KBFriendListViewManager(KBPtrListViewHolder ptrListViewHolder,
			String listCateInCounttingProvider, DataIdType dataIdType,
			ObjectListViewController objectListViewController) {
		super(ptrListViewHolder, listCateInCounttingProvider, dataIdType,
				objectListViewController);
	}

	@Override
	public void onRefresh() {
		loadContent();
	}

	public void loadContent() {
		LogUtil.i(this, "loadContent");
		// The handler and provider are created on the first call only and reused on every refresh.
		if (mFriendRequestListDataHandler == null) {
			mFriendRequestListDataHandler = new FriendRequestListDataHandler();
		}
		if (mFriendRequestDataProvider == null) {
			mFriendRequestDataProvider = new KBListDataProvider(
					"KBFriendCommonListData", DataIdType.Friend_RequestList);
			mFriendRequestDataProvider
					.setRequestDataHandler(mFriendRequestListDataHandler);
		}

		mFriendRequestDataReady = 0;
		mFriendListDataReady = 0;
		if (firstInit) {
			requestCacheOrLatestData();
			mFriendRequestDataProvider.requestCacheDataOrLatestData(true);
		} else {
			requestLatestData();
			mFriendRequestDataProvider.requestLatestData(true);
		}
	}

	@Override
	public void onRequestSucc(KBListDataProvider.ListDataType dataType,
			KBListDataWrapper listData, Boolean usingHolder) {
		LogUtil.i("list_view", String.format("list onRequestSucc %s", dataType));
		// Once firstInit is false, cache responses are dropped, so later merges use only latest
		// data.
		if (dataType != KBListDataProvider.ListDataType.cache || firstInit) {
			mTempFriendListDataWrapper = listData;
			mFriendListDataReady++;
			sendDataReady();
		}
	}

	public void updateRequestList() {
		// Resends the last friend wrapper to the superclass without counting or merging it again.
		super.onRequestSucc(KBListDataProvider.ListDataType.latest, mTempFriendListDataWrapper,
				true);
	}

	private void sendDataReady() {
		// Example: friends 1, requests 0 waits; then requests 1 merges. Any later accepted
		// response, such as 2/1, merges again with the other list's last data. Both wrappers are
		// non-null here because each counter rises only after its wrapper is set.
		if (mFriendListDataReady != 0 && mFriendRequestDataReady != 0) {
			mPtrListViewHolder.getContentView().onRefreshComplete();
			LogUtil.i("list_view", String.format("sendDataReady"));
			if (firstInit) {
				firstInit = false;
			}

			HashMap<String, Object> amountMap = null;
			HashMap<String, Object> requestListMap = null;
			// A cate of "amount" is the amount row and "request_list" is the request row; any other
			// cate counts as a friend. Entries without cate are not counted.
			int count = mTempFriendListDataWrapper.dataList.size();
			int friendCount = 0;
			for (int i = 0; i < count; i++) {
				HashMap<String, Object> dataMap = (HashMap<String, Object>) mTempFriendListDataWrapper.dataList
						.get(i);
				if (dataMap != null && dataMap.containsKey("cate")) {
					String cate = (String) dataMap.get("cate");
					if (cate.equals("amount")) {
						amountMap = dataMap;
					} else if (cate.equals("request_list")) {
						requestListMap = dataMap;
					} else {
						friendCount++;
					}
				}

			}

			LogUtil.i("kb_detail", String.format("sendDataReady %s", friendCount));

			// Example: rows "amount", "request_list" and 3 friends give amount 3. A missing amount row
			// is appended at the end.
			if (amountMap == null) {
				amountMap = new HashMap<String, Object>();
				amountMap.put("cate", "amount");
				// Added rows keep their cate, so a later merge of the same wrapper finds and
				// updates them instead of adding another.
				mTempFriendListDataWrapper.dataList.add(amountMap);
			}
			amountMap.put("amount", friendCount);

			int requestCount = mTempFriendRequestListDataWrapper.dataList.size();
			if (requestCount != 0) {
				if (requestListMap == null) {
					requestListMap = new HashMap<String, Object>();
					requestListMap.put("cate", "request_list");
					// Example: with 2 pending requests and no request row, a row is inserted at
					// index 0. Its list is the request wrapper's own list object, not a copy.
					mTempFriendListDataWrapper.dataList.add(0, requestListMap);
				}
				requestListMap.put("list",
						mTempFriendRequestListDataWrapper.dataList);
			} else {
				if (requestListMap != null) {
					// With no pending requests, a request row left by an earlier merge is removed.
					mTempFriendListDataWrapper.dataList.remove(requestListMap);
				}
			}

			// Always reported as latest with usingHolder true, whatever type the triggering
			// response had.
			super.onRequestSucc(KBListDataProvider.ListDataType.latest,
					mTempFriendListDataWrapper, true);
		}
	}

	private class FriendRequestListDataHandler implements KBListDataProvider.RequestDataHandler {

		@Override
		public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask) {

		}

		@Override
		public void onRequestSucc(KBListDataProvider.ListDataType dataType,
				KBListDataWrapper listData, Boolean usingHolder) {
			LogUtil.i("list_view",
					String.format("request list onRequestSucc %s", dataType));

			// Same acceptance rule as the friend list, sharing the outer firstInit flag and
			// sendDataReady.
			if (dataType != KBListDataProvider.ListDataType.cache || firstInit) {
				mTempFriendRequestListDataWrapper = listData;
				mFriendRequestDataReady++;
				sendDataReady();
			}
		}

	}

}
