// Stand-in for the Umeng exchange SDK's SearchHelper: shows a keyword search's promoters in a panel
// over the wall; a tap on the panel or reset clears it. Voice search is not part of the stand-in.
package com.umeng.newxp.view.handler.ewall;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.umeng.newxp.LayoutStyle;
import com.umeng.newxp.ViewConfig;
import com.umeng.newxp.common.AdCategory;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.handler.UMWallFragment;

public class SearchHelper {

	final ViewGroup resultContainer;

	private final FragmentActivity activity;
	private UMWallFragment results;

	public SearchHelper(FragmentActivity activity) {
		this.activity = activity;
		resultContainer = new FrameLayout(activity);
		resultContainer.setId(View.generateViewId());
		resultContainer.setBackgroundColor(Color.WHITE);
	}

	public boolean isVoiceAvailable() {
		return false;
	}

	public void startVoiceSearch() {
	}

	/** Puts the result panel over parent; onClear (default: clear the results) takes taps on it. */
	public void show(ViewGroup parent, View.OnClickListener onClear) {
		resultContainer.setOnClickListener(onClear != null ? onClear : new SearchClearListener(this));
		if (resultContainer.getParent() == null) {
			parent.addView(resultContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void search(String keyword, FragmentManager fragmentManager, ExchangeDataService service) {
		AdCategory category = new AdCategory(keyword, keyword, -1, ViewConfig.TB_ITEM, LayoutStyle.WATERFALL);
		results = UMWallFragment.newInstance(service, category);
		fragmentManager.beginTransaction().replace(resultContainer.getId(), results).commitAllowingStateLoss();
	}

	public boolean hasResults() {
		return results != null;
	}

	public void reset() {
		if (results != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(results).commitAllowingStateLoss();
			results = null;
		}
		if (resultContainer.getParent() != null) {
			((ViewGroup) resultContainer.getParent()).removeView(resultContainer);
		}
	}
}
