/*
 * Shows a user's badges as rows of icons in a pull-to-refresh list, for the uid passed to show().
 * initialize stores the uid and builds a KBPtrListViewManager for the "KBEarningData" category,
 * whose controller adds the uid to each request. It then asks for the latest data and registers
 * for request results of the earning data category. Each raw row is a JSON array of badges, and
 * the row view is built entirely in createView with one quarter-screen-wide cell per badge.
 * Tapping a cell opens that badge's detail fragment.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.datamodel.KBEarningData;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.base.OTFragmentActivity;

public class KBEarningFragment extends KBListBaseFragment {

	/**
	 * The context must be an OTFragmentActivity or the cast throws; the uid string becomes
	 * mDataIn.
	 */
	public static void show(Context context, String uid) {
		OTFragmentActivity activity = (OTFragmentActivity) context;
		activity.pushFragmentToPushStack(KBEarningFragment.class, uid, false);
	}

	private KBEarningData mEarningData;
	private KBPtrListViewManager mListViewManager;

	private String mUid;

	@Override
	protected void initialize(ViewGroup contentView) {
		// Stored before the list manager is created and the first request is made, because
		// prepareDataTask reads it.
		mUid = (String) mDataIn;
		super.initialize(contentView);

		setTitle(getString(R.string.title_earning));

		KBEarningInnerController controller = new KBEarningInnerController();

		mListViewManager = new KBPtrListViewManager(mListViewContainer,
				"KBEarningData", DataIdType.EARNING_LIST, controller);
		// Rows are built wholly from their data in createView and showHoldingItemWrapper does
		// nothing, so a reused view would keep another row's badges; reuse is turned off.
		mListViewManager.setReUseConvertView(false);
		mListViewManager.requestLatestData(false);

		mEarningData = (KBEarningData) KXDataManager.getInstance()
				.getDataForCategory("KBEarningData");
		KXRequestManager.getInstance().registerRequestObserver(this,
				mEarningData.getDataCategory());
	}

	@Override
	public void onDestroy() {
		mListViewManager.clearObserver();
		super.onDestroy();
	}

	private class KBEarningInnerController implements
			ObjectListViewController<KXJson>, KBListViewManager.PrepareListRequestHandler {

		@Override
		public void onRequestData(
				KBListDataProvider.RequestType mRequestType) {
			// The loading indicator is shown for every request type.
			mListViewContainer.getListViewContainer().showLoadingData();
		}

		@Override
		public void onRequestDataSucc() {

		}

		@Override
		public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(
				int position, KXJson rawData) {
			return new KBEarningItemDataWrapper(position, rawData);
		}

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new KBEarningItemViewHolder();
		}

		@Override
		public void prepareDataTask(KBListDataProvider.RequestType mRequestType, KXDataTask dataTask) {
			// Every list request carries the user's uid under the "uid" key.
			dataTask.args.put("uid", mUid);
		}

		private class KBEarningItemDataWrapper extends
				KBListViewItemDataWrapperBase<KXJson> {

			public KBEarningItemDataWrapper(int position, KXJson rawData) {
				super(position, rawData);
			}

			@Override
			public void preProcess() {

			}

		}

		private class KBEarningItemViewHolder extends
				KBListViewItemViewHolderBase<KBEarningItemDataWrapper> {

			@Override
			public View createView(LayoutInflater mLayoutInflater,
					KBEarningItemDataWrapper dataWrapper) {

				// 一行徽章图标的容器
				LinearLayout bottomLayout = (LinearLayout) mLayoutInflater
						.inflate(R.layout.setting_earning_line, null);
				
				// The row's raw data is a badge array; a count of zero yields an empty row.
				int badgeCount = dataWrapper.getRawData().count();
				
				for (int i = 0; i < badgeCount; i++ ){
					
					final KXJson badge = dataWrapper.getRawData()
							.getJsonForIndex(i);

					View insiniaItem = mLayoutInflater.inflate(
							R.layout.setting_insignia_big_item, null);
					// The badge JSON is kept in the tag so the one shared click listener can open
					// the right detail.
					insiniaItem.setTag(badge);
					
					ImageView badgeImageView = (ImageView) insiniaItem.findViewById(R.id.setting_insignia_imageview);
					TextView badgeNameTextView = (TextView) insiniaItem.findViewById(R.id.tv_insignia_name);
					badgeNameTextView.setText(badge
							.getStringForKey("badge_name"));
					
					insiniaItem.setOnClickListener(clickListener);
					
					// A "flag" of "1" shows the colored big icon; any other value shows the gray
					// one.
					if (badge.getStringForKey("flag").equals("1")) {
						// 已经解锁的
						ImageLoader.getInstance()
							.displayImage(badge.getStringForKey("icon_big"), badgeImageView);	
					} else {
						// 尚未解锁的
						ImageLoader.getInstance()
								.displayImage(badge.getStringForKey("icon_big_gray"), badgeImageView);
					}
					
					// Each cell is a quarter of the screen width, e.g. 270 px on a 1080 px screen.
					LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(KBLocalDisplay.SCREEN_WIDTH_PIXELS/4, LinearLayout.LayoutParams.WRAP_CONTENT);
					bottomLayout.addView(insiniaItem, lyp);
					
				}
				
				
				return bottomLayout;
			}

			@Override
			public void showHoldingItemWrapper() {

			}

		}

		/**
		 * One listener serves every badge cell and reads the badge JSON from the clicked view's
		 * tag.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KBInsigniaDetailFragment.show(getContext(),(KXJson) v.getTag());
			}
		};

	}
}
