// Stand-in for the Umeng exchange SDK's PromoterMerger: joins promoter lists without repeats.
package com.umeng.newxp.common;

import android.content.Context;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeDataService;

import java.util.ArrayList;
import java.util.List;

public class PromoterMerger {

	/** For reports: whether the service holds preloaded promoters to merge with what it delivers. */
	public static boolean merge(Context context, ExchangeDataService service) {
		return !service.getPreloadData().isEmpty();
	}

	public static List<Promoter> merge(List<Promoter> shown, List<Promoter> received) {
		List<Promoter> list = new ArrayList<Promoter>();
		if (shown != null) {
			list.addAll(shown);
		}
		if (received != null) {
			list.addAll(filterDuplicates(list, received));
		}
		return list;
	}

	/** The received promoters that are not shown yet. */
	public static List<Promoter> filterDuplicates(List<Promoter> shown, List<Promoter> received) {
		List<Promoter> list = new ArrayList<Promoter>();
		for (Promoter p : received) {
			if (!shown.contains(p) && !list.contains(p)) {
				list.add(p);
			}
		}
		return list;
	}
}
