/*
 * Shows a category's promoters as an image list or grid, paging them in through an
 * ExchangeDataLoader and loading thumbnails through an ImageFetcher. newInstance must set the data
 * service and category before onCreate builds the loader and fetcher from them, and onCreateView
 * then picks the layout and wires its listeners. updatePromoters takes each batch, creating the
 * adapter on the first non-empty one and appending later ones. Because the instance is retained, a
 * recreated activity rebinds the kept adapter instead of reloading.
 */
package com.umeng.newxp.view.handler;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.ViewConfig;
import com.umeng.newxp.common.AdCategory;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.handler.ewall.EWallViewFactory;
import com.umeng.newxp.view.handler.ewall.ExchangeDataLoader;
import com.umeng.newxp.view.handler.ewall.IDMapper;
import com.umeng.newxp.view.handler.ewall.ImageAdapter;
import com.umeng.newxp.view.handler.ewall.utils.ImageCache;
import com.umeng.newxp.view.handler.ewall.utils.ImageFetcher;
import com.umeng.newxp.view.widget.pulltorefresh.PullToRefreshBase;

import java.util.List;

public class UMWallFragment extends Fragment {

	static final String TAG = UMWallFragment.class.getCanonicalName();
	ImageFetcher imageFetcher;

	AbsListView listView;
	PullToRefreshBase pullToRefreshView;
	View footView;
	View pageLoadingView;
	View rootView;
	View errorView;

	ImageAdapter adapter;

	FragmentActivity activity;
	AdCategory category;
	String categoryName;
	ExchangeDataService dataService;
	ExchangeDataLoader promoterLoader;

	volatile boolean loadingMore;
	volatile boolean refreshing;
	/**
	 * Kept across activity recreation along with the retained instance, so onActivityCreated
	 * starts the first load only once.
	 */
	volatile boolean initialized;
	volatile boolean resumed;

	/**
	 * Sets dataService and category directly, so the fragment must be built through this method;
	 * onCreate and getColumnCount read both fields. Neither fits in a Bundle, so the instance is
	 * kept when its activity is recreated.
	 */
	public static UMWallFragment newInstance(ExchangeDataService dataService, AdCategory category) {
		UMWallFragment fragment = new UMWallFragment();
		fragment.setRetainInstance(true);
		fragment.dataService = dataService;
		fragment.category = category;
		fragment.categoryName = category.name;
		Log.i(TAG, dataService.getKeywords() + "  EWallFragment newInstance " + dataService.getKeywords());
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, categoryName + "  EWallFragment onCreate.");
		activity = getActivity();
		// The loader and the fetcher both need activity, so they are built only after it is read;
		// the loader is also handed this fragment.
		promoterLoader = new EWallLoadCallback(this, activity, dataService);
		imageFetcher = new ImageFetcher(activity, getColumnCount());
		ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(activity, "thumbs");
		imageCacheParams.setMemCacheSizePercent(0.15f);
		imageFetcher.addImageCache(activity.getSupportFragmentManager(), imageCacheParams);
	}

	/**
	 * Returns a pixel width, not a count: half the display width for the TB_ITEM template (a 1080
	 * pixel display gives 540) and 0 for any other template. It reads activity, so it can run only
	 * after onCreate sets that field.
	 */
	private int getColumnCount() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return (ViewConfig.TB_ITEM == category.template) ? displayMetrics.widthPixels / 2 : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, categoryName + "  EWallFragment onCreateView.");

		FragmentActivity context = activity;

		View view = inflater.inflate(IDMapper.layout_umeng_xp_ew_fragment(context), container, false);

		ViewGroup rootContent = (ViewGroup) view.findViewById(IDMapper.umeng_xp_ew_content_frame(context));
		View layoutView = EWallViewFactory.createView(activity, category.layoutType);
		rootContent.addView(layoutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// A pull-to-refresh wrapper holds the real list as its refreshable view. Otherwise the
		// factory's view is cast directly and must itself be an AbsListView, or a
		// ClassCastException is thrown.
		if (layoutView instanceof PullToRefreshBase) {
			pullToRefreshView = (PullToRefreshBase) layoutView;
			listView = (AbsListView) pullToRefreshView.getRefreshableView();
			pullToRefreshView.setOnRefreshListener(new WallRefreshListener(this));
		} else {
			listView = (AbsListView) layoutView;
		}

		footView = view.findViewById(IDMapper.umeng_xp_ew_footview(context));
		pageLoadingView = view.findViewById(IDMapper.umeng_xp_ew_page_loading(context));
		rootView = view.findViewById(IDMapper.umeng_xp_ew_root(context));
		errorView = view.findViewById(IDMapper.umeng_xp_ew_error(context));
		errorView.setOnClickListener(new RetryClickListener(this));
		listView.setOnScrollListener(new WallScrollListener(this));

		return view;
	}

	/**
	 * Shows the footer view while the next page is requested with loadData(false, true), as
	 * opposed to the initial loadData(true, false) in onActivityCreated.
	 */
	protected void loadMore() {
		loadingMore = true;
		footView.setVisibility(View.VISIBLE);
		promoterLoader.loadData(false, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, categoryName + "  EWallFragment onActivityCreated.");
		if (!initialized) {
			pageLoadingView.setVisibility(View.VISIBLE);
			promoterLoader.loadData(true, false);
			initialized = true;
		} else {
			pageLoadingView.setVisibility(View.GONE);
			bindAdapter(adapter);
			updatePromoters(null, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, categoryName + "  EWallFragment onResume.");
		imageFetcher.setExitTasksEarly(false);
	}

	/**
	 * Only ListView and GridView receive the adapter; any other AbsListView is left without one.
	 */
	private void bindAdapter(ListAdapter adapter) {
		if (listView instanceof ListView) {
			((ListView) listView).setAdapter(adapter);
		} else if (listView instanceof GridView) {
			((GridView) listView).setAdapter(adapter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Exit-early is switched on here and back off in onResume, the fetcher is unpaused, and
		// its cache is flushed.
		imageFetcher.setPauseWork(false);
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, categoryName + "  EWallFragment onDestroy.");
		imageFetcher.closeCache();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i(TAG, categoryName + "  EWallFragment onDestroyView.");
	}

	/**
	 * A non-empty batch either creates and binds the adapter or, once one exists, is appended with
	 * hasMore and announced through notifyDataSetChanged. Null or empty data leaves shown items
	 * alone and shows the error view only when there is no adapter or it has zero items.
	 */
	final void updatePromoters(List<Promoter> data, boolean hasMore) {
		Log.i(TAG, categoryName + "  EWallFragment adapterChanged " + (adapter == null ? 0 : adapter.getCount()));
		try {
			if (data != null && data.size() > 0) {
				if (adapter == null) {
					adapter = new ImageAdapter(activity, data, imageFetcher);
					adapter.setCategory(category);
					adapter.setExchangeDataService(dataService);
					bindAdapter(adapter);
				} else {
					adapter.addPromoters(data, hasMore);
					adapter.notifyDataSetChanged();
				}
			} else if (adapter == null || adapter.getCount() == 0) {
				adapter = null;
				onErrorView();
			}
		} catch (Exception e) {
			com.umeng.common.ufp.Log.e(TAG, "", e);
			adapter = null;
			onErrorView();
		}
	}

	public void onErrorView() {
		if (null != getActivity()) {
			errorView.setVisibility(View.VISIBLE);
		}
	}
}
