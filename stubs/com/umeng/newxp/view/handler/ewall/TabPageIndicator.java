// Stand-in for the Umeng exchange SDK's TabPageIndicator: one tab per page of its ViewPager, titled
// by the pager adapter; a tap switches the page.
package com.umeng.newxp.view.handler.ewall;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	ViewPager viewPager;
	OnTabReselectedListener tabReselectedListener;

	private final DividerLinearLayout tabLayout;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private int tabBackground;
	private int textColor;
	private int colorSelected;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new DividerLinearLayout(context, 0);
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setTabBackground(int resId) {
		tabBackground = resId;
		styleTabs();
	}

	public void setTextColor(int color) {
		textColor = color;
		styleTabs();
	}

	public void setColorSelected(int color) {
		colorSelected = color;
		styleTabs();
	}

	/**
	 * A pager without an adapter gets a NullPointerException in notifyDataSetChanged here, where
	 * ViewPagerIndicator's TabPageIndicator throws IllegalStateException; that class also returns
	 * early when given the same pager again, while this stub rebuilds the tabs.
	 */
	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		pager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setViewPager(ViewPager pager, int position) {
		setViewPager(pager);
		setCurrentItem(position);
	}

	public void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TabView tab = new TabView(getContext(), i);
			tab.setText(adapter.getPageTitle(i));
			tab.setOnClickListener(new TabClickListener(this));
			tabLayout.addView(tab);
		}
		styleTabs();
	}

	/**
	 * Unlike ViewPagerIndicator's TabPageIndicator, the stub does not scroll the selected tab into
	 * view.
	 */
	public void setCurrentItem(int position) {
		viewPager.setCurrentItem(position);
		styleTabs();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	public void onPageSelected(int position) {
		styleTabs();
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(position);
		}
	}

	public void onPageScrollStateChanged(int state) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}

	private void styleTabs() {
		int selected = viewPager == null ? -1 : viewPager.getCurrentItem();
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			TabView tab = (TabView) tabLayout.getChildAt(i);
			if (tabBackground != 0) {
				tab.setBackgroundResource(tabBackground);
			}
			tab.setSelected(i == selected);
			tab.setTextColor(i == selected ? colorSelected : textColor);
		}
	}

	public interface OnTabReselectedListener {
		void onTabReselected(int position);
	}

	public static class TabView extends TextView {

		private final int index;

		TabView(Context context, int index) {
			super(context);
			this.index = index;
			setGravity(Gravity.CENTER);
			int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
			setPadding(padding, padding / 2, padding, padding / 2);
		}

		public int getIndex() {
			return index;
		}
	}
}
