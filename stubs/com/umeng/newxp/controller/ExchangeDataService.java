// Stand-in for the Umeng exchange SDK's ExchangeDataService: instead of asking the ad server it hands
// out the promoters its caller gave it, a page at a time; nothing is sent.
package com.umeng.newxp.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.AdCategory;

import java.util.ArrayList;
import java.util.List;

public class ExchangeDataService {

	public String sessionId = "";
	public String psid = "";
	public String slot_id = "";
	public int layoutType;

	private final String keywords;
	private final List<Promoter> promoters;
	private final int pageSize;
	private final List<Promoter> preloadData = new ArrayList<Promoter>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int offset;
	private long timeConsuming;

	public ExchangeDataService(String keywords, List<Promoter> promoters, int pageSize) {
		this.keywords = keywords;
		this.promoters = promoters;
		this.pageSize = pageSize;
	}

	public String getKeywords() {
		return keywords;
	}

	public List<Promoter> getPreloadData() {
		return preloadData;
	}

	public long getTimeConsuming() {
		return timeConsuming;
	}

	/**
	 * A refresh starts again at the first page, otherwise the next page follows. The page comes to
	 * the listener later on the main thread; all the stand-in's promoters are of the asked type.
	 */
	public void requestDataAsyn(Context context, final XpListenersCenter.ExchangeDataRequestListener listener,
			boolean refresh, Class<? extends Promoter> type) {
		final long start = SystemClock.uptimeMillis();
		final List<Promoter> page = nextPage(refresh);
		handler.post(new Runnable() {
			public void run() {
				timeConsuming = SystemClock.uptimeMillis() - start;
				listener.dataReceived(page.isEmpty() ? 0 : 1, page);
			}
		});
	}

	/** Without a listener the page is kept as preload data. */
	public void requestDataAsyn(AdCategory category, String requestKey, boolean refresh) {
		preloadData.addAll(nextPage(refresh));
	}

	private List<Promoter> nextPage(boolean refresh) {
		if (refresh) {
			offset = 0;
		}
		int end = Math.min(offset + pageSize, promoters.size());
		List<Promoter> page = new ArrayList<Promoter>(promoters.subList(Math.min(offset, end), end));
		offset = end;
		return page;
	}
}
