/*
 * Banner carousel: ShowData turns a JSON array of banners into ViewPager pages, sizes them to a
 * 640:160 ratio of the screen width, and links a DotView to the pager in both directions. With
 * more than one banner it starts a Handler loop that moves forward one page every five seconds,
 * wrapping to the first page after the last. Tapping a banner image opens its target through
 * ClickThroughMan. A missing or empty banner list hides the whole view.
 */
package com.alvoria.kaixinbaby.customview;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.bizman.ClickThroughMan;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.views.base.DotView;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PromotionView extends RelativeLayout {

	private ViewPager mViewPager;
	private DotView  mDotView;
	private Handler  mHandler;
	private BannerAdapter mAdapter;
	/**
	 * Reposts itself after each slide, so once started it keeps running until setAutoSlie removes
	 * it.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			slideNext();
			mHandler.postDelayed(this, 5 * 1000);
		}
	};

	/**
	 * Pages are built up front in ShowData, and the adapter only adds and removes them. The view
	 * itself serves as the page key, which is why isViewFromObject compares identity.
	 */
	private class BannerAdapter extends PagerAdapter {
		private ArrayList<View> mList = null;

		public BannerAdapter(ArrayList<View> list) {
			this.mList = list;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(this.mList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(this.mList.get(position));
			return this.mList.get(position);
		}

		@Override
		public int getCount() {
			return this.mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	public PromotionView(Context context) {
		super(context);
		initialize();
	}

	public PromotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PromotionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void slideNext() {
		int total = this.mAdapter.getCount();
		int current = this.mViewPager.getCurrentItem();
		// The modulo wraps the last page to the first: on page 2 of 3, (2 + 1) % 3 = 0.
		int next = (current + 1) % total;
		this.mViewPager.setCurrentItem(next, true);
	}

	public void setAutoSlie(boolean isAuto) {
		// Pending callbacks are removed first, so repeated calls never stack several five-second
		// loops.
		this.mHandler.removeCallbacks(this.mRunnable);
		if(isAuto)
			this.mHandler.postDelayed(this.mRunnable, 5 * 1000);
	}


	private void initialize() {
		this.mHandler = new Handler();
		inflate(getContext(), R.layout.promotion_layout, this);
		this.mViewPager = (ViewPager) this.findViewById(R.id.promotion_viewpager);
		this.mDotView = (DotView) this.findViewById(R.id.promotion_dotview);
	}

	public void ShowData(KXJson bannerJson) {
		int visibility = View.GONE;
		// Null or empty input skips all setup and leaves the visibility at GONE.
		if(bannerJson != null && bannerJson.count() > 0) {
			visibility = View.VISIBLE;
			this.mDotView.init(bannerJson.count());
			this.mDotView.setOnDotClickHandler(new DotView.OnDotClickHandler() {
				@Override
				public void onDotClick(int index) {
					PromotionView.this.mViewPager.setCurrentItem(index);
				}
			});
			this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					PromotionView.this.mDotView.setSelected(position);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			this.mViewPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int act = event.getAction();
					// Asks the parent not to intercept while the finger is down, moving or
					// lifting, so an enclosing scroll container does not take horizontal swipes.
					// Returning false still lets the pager handle the event.
					if (act == MotionEvent.ACTION_DOWN
							|| act == MotionEvent.ACTION_MOVE
							|| act == MotionEvent.ACTION_UP) {
						((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
					}
					return false;
				}
			});
			ArrayList<View>  views = new ArrayList<View>();
			 int height = calHeight();
			for(int i = 0 ;i < bannerJson.count(); i++){

				// Declared final so the click listener below can read this banner's access_type
				// and access_uri when it is tapped.
				final KXJson banner= bannerJson.getJsonForIndex(i);
				String url = banner.getStringForKey("pic_url");
				RelativeLayout layout=(RelativeLayout) inflate(getContext(), R.layout.promotion_item_banner, null);
				ImageView imageView = (ImageView) layout.findViewById(R.id.home_header_banner_item_image);
				ImageLoader.getInstance().displayImage(url, imageView);
				ViewGroup.LayoutParams  lyp= imageView.getLayoutParams();
				lyp.height = height;
				imageView.setLayoutParams(lyp);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ClickThroughMan.getInstance().onClick(KBMainViewActivity.INSTANCE,banner.getIntForKey("access_type"),banner.getStringForKey("access_uri"), "");
					}
				});


				views.add(layout);
			}

			mAdapter = new BannerAdapter(views);
			this.mViewPager.setAdapter(mAdapter);
			RelativeLayout.LayoutParams lyp = (RelativeLayout.LayoutParams) this.mViewPager.getLayoutParams();
			lyp.height = height;
			this.mViewPager.setLayoutParams(lyp);
			this.mViewPager.setCurrentItem(0);
			// A single banner gets no dots and no auto-slide. INVISIBLE keeps the dot row's space
			// in the layout.
			if (mAdapter.getCount() > 1) {
				this.mDotView.setVisibility(View.VISIBLE);
				this.setAutoSlie(true);
			} else {
				this.mDotView.setVisibility(View.INVISIBLE);
			}
		}
		setVisibility(visibility);
	}

	private int calHeight()
	{
		int picBaseWidth = 640;
		int picBaseHeight = 160;
		// Scales the 640x160 base image to the screen width. For example, a 1080-pixel screen
		// gives factor 0.593 and height round(160 / 0.593) = 270.
		float factor = picBaseWidth/ (float)KBLocalDisplay.SCREEN_WIDTH_PIXELS;
		return Math.round(picBaseHeight / factor);
	}
}
