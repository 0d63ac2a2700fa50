// Stand-in for the Umeng exchange SDK's wall activity UMWall: shows the categories its host gives it
// in zygote, one tab and one UMWallFragment each, under WallView's title with search.
package com.umeng.newxp.view.handler;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.AdCategory;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.handler.ewall.IDMapper;
import com.umeng.newxp.view.handler.ewall.KeyboardListenRelativeLayout;
import com.umeng.newxp.view.handler.ewall.TabPageIndicator;
import com.umeng.newxp.view.handler.ewall.WallView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class UMWall extends FragmentActivity {

	/** Set by the host before it starts the wall. */
	public static ServiceZygote zygote;

	private WallView wallView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KeyboardListenRelativeLayout root = new KeyboardListenRelativeLayout(this);
		FrameLayout title = new FrameLayout(this);
		title.setId(IDMapper.umeng_xp_ew_title_layout(this));
		root.addView(title, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout content = new FrameLayout(this);
		content.setId(IDMapper.umeng_xp_content(this));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, title.getId());
		root.addView(content, params);
		setContentView(root);

		wallView = new WallView(root, this, WallView.WallStyle.ELECTRICITY_WALL);
		wallView.setService(zygote);
		wallView.buildTitle();
		wallView.buildBody();

		final List<AdCategory> categories = new ArrayList<AdCategory>(zygote.promoters.keySet());
		ViewPager pager = (ViewPager) findViewById(getResources().getIdentifier("umeng_xp_ew_pager", "id",
				getPackageName()));
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				AdCategory category = categories.get(position);
				return UMWallFragment.newInstance(zygote.fork(1, category), category);
			}

			@Override
			public int getCount() {
				return categories.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return categories.get(position).name;
			}
		});
		((TabPageIndicator) findViewById(IDMapper.umeng_xp_ew_pageIndicator(this))).setViewPager(pager);
	}

	@Override
	public void onBackPressed() {
		wallView.onBackPressed();
	}

	/** The wall's promoters by category, from which each tab's or search's data service is made. */
	public static class ServiceZygote {

		final LinkedHashMap<AdCategory, List<Promoter>> promoters;
		final int pageSize;

		public ServiceZygote(LinkedHashMap<AdCategory, List<Promoter>> promoters, int pageSize) {
			this.promoters = promoters;
			this.pageSize = pageSize;
		}

		/**
		 * Type 2 is a keyword search (the category is named by the keyword): the wall's promoters whose
		 * title holds it. Otherwise the category's own promoters.
		 */
		public ExchangeDataService fork(int type, AdCategory category) {
			List<Promoter> list = promoters.get(category);
			if (type == 2) {
				list = new ArrayList<Promoter>();
				for (List<Promoter> tab : promoters.values()) {
					for (Promoter p : tab) {
						if (p.title != null && p.title.contains(category.name)) {
							list.add(p);
						}
					}
				}
			}
			return new ExchangeDataService(category.name, list, pageSize);
		}
	}
}
