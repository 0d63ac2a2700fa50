/*
 * Lists the rows of a KXJson array, with an optional check-in row added in front. refresh and
 * loadMore replace the whole list and then tell the TreeDataSetObserver, and the view is built
 * elsewhere because getView returns null.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.sdk.utils.KXJson;

import java.util.HashMap;

public class KBTreeAdapter extends BaseAdapter {
	private KXJson mData;
	private boolean _checkIn = false;
	private TreeDataSetObserver mObserver;
	
	public interface TreeDataSetObserver {
		public void onRefresh();
		public void onLoadMore();
	}	
	
	public KBTreeAdapter(Context context) {
	}	

	@Override
	public int getCount() {
		// Example: 5 entries with check-in on gives 6 rows. refresh or loadMore must have set
		// mData before this is called.
		int num = mData.count();
		num += _checkIn ? 1 : 0;
		return num;
	}

	@Override
	public Object getItem(int position) {
		KXJson action = null;
		// Row 0 is built on demand as {action: {type: checkIn}}, and later rows shift down, so
		// position 3 reads entry 2.
		if (_checkIn && position == 0) { // show check-in view
			HashMap<String, Integer> checkInAction = new HashMap<String, Integer>();
			checkInAction.put("type", UGCType.checkIn);
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("action", checkInAction);
			action = KXJson.createJson(item);
		} else {
			action = mData.getJsonForIndex(position - (_checkIn ? 1 : 0));
		}
		return action;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	public void setDataSetObserver(TreeDataSetObserver observer) {
		mObserver = observer;
	}
	
	public void refresh(KXJson data, boolean checkin) {
		_checkIn = checkin;
		mData = data;
		
		if (null != mObserver && null != mData) {
			mObserver.onRefresh();
		}
	}
	
	/**
	 * Replaces mData instead of appending, so the caller passes the full list. The check-in flag
	 * set by refresh is kept.
	 */
	public void loadMore(KXJson data) {
		mData = data;
		
		if (null != mObserver && null != mData) {
			mObserver.onLoadMore();
		}
	}

}
