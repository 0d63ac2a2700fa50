/*
 * Builds a pull-to-refresh list whose manager loads the Baoku_List data under the cache name
 * "KBBaokuData". The inner Controller wraps rows, builds their views and handles taps. The first
 * load happens on the first onStart, and later reloads come through update. Each row's conf.type
 * is read once in preProcess, and both the holder and the click handler use that value. The
 * promotion view's sliding is paused by onLeave and resumed by onBack.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.activity.KBFragmentActivity;
import com.alvoria.kaixinbaby.bizman.ClickThroughMan;
import com.alvoria.kaixinbaby.bizman.PromotionMan;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.PromotionView;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.base.OTFragmentActivity;

/**
 * Baoku tab: the user's apps from baoku/userapplist.json, then the "add" row (conf.type -1) that
 * opens the app list to add or remove from. An app opens through ClickThroughMan by its conf:
 * {type, url, apkurl}, url being what the type opens and apkurl the Android package to offer
 * when a native app is missing.
 */
public class KBBaokuFragment extends IKFragment implements KBFragmentActivity.ITabFragment {

	/**
	 * The most recently initialized instance; the add screen asks it to reload.
	 */
	public static KBBaokuFragment instance;

	private KBPtrListViewHolder mListViewHolder;
	private KBPtrListViewManager mListViewManager;
	private PromotionView mPromotionView;
	private boolean mStarted = false;

	@Override
	protected int getLayoutId() {
		return R.layout.common_listview;
	}

	@Override
	protected void initialize(ViewGroup viewGroup) {
		// Set on every initialize, so the static field points at the latest instance.
		instance = this;
		setTitle(R.string.title_baoku_tab);

		Controller controller = new Controller();
		mListViewHolder = new KBPtrListViewHolder(getContext());
		// The list arrives in one piece, so there is no load-more and no footer.
		mListViewHolder.getListViewContainer().setAutoLoadMore(false);
		mListViewHolder.getListViewContainer().setNoFootView();
		mListViewHolder.getListViewContainer().getListView().setOnItemClickListener(controller);
		// The manager links the holder, the cache name and the data id to the controller. It calls
		// createItemWrapper and createItemHolder for each row.
		mListViewManager = new KBPtrListViewManager(mListViewHolder, "KBBaokuData", DataIdType.Baoku_List, controller);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Places the list under the title bar of common_listview.
		lp.addRule(RelativeLayout.BELOW, R.id.common_title);
		viewGroup.addView(mListViewHolder.getContentView(), lp);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Guards so that onStart on returning from a pushed screen neither reloads nor shows the
		// promotion again.
		if (!mStarted) {
			mStarted = true;
			// The returned view, if there is one, is kept so that onLeave and onBack can pause and
			// resume its sliding.
			mPromotionView = PromotionMan.getInstance().tryShow(getContext(),
					mListViewHolder.getListViewContainer().getListView(), PromotionMan.ShowTypeBaokuListView);
			mListViewHolder.getListViewContainer().showLoadingData();
			mListViewManager.requestCacheOrLatestData();
		}
	}

	@Override
	public void onDestroy() {
		// The null check covers a fragment destroyed before initialize created the manager.
		if (mListViewManager != null) {
			mListViewManager.clearObserver();
		}
		super.onDestroy();
	}

	/**
	 * Reloads the user's apps, after one was added or removed.
	 */
	public void update() {
		if (mListViewManager != null) {
			// Goes straight to the network rather than the cache, so a change made on the add
			// screen shows up.
			mListViewManager.requestLatestData();
		}
	}

	@Override
	public OTFragmentActivity.CommunicationPacket onLeave() {
		if (mPromotionView != null) {
			mPromotionView.setAutoSlie(false);
		}
		return null;
	}

	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		if (mPromotionView != null) {
			mPromotionView.setAutoSlie(true);
		}
	}

	@Override
	public void onTabEnter() {

	}

	@Override
	public void onTabLeave() {

	}

	private class Controller implements ObjectListViewController<KXJson>, AdapterView.OnItemClickListener {

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new InnerItemHolder();
		}

		@Override
		public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int position, KXJson rawData) {
			return new InnerItemDataWrapper(position, rawData);
		}

		@Override
		public void onRequestData(KBListDataProvider.RequestType requestType) {
		}

		@Override
		public void onRequestDataSucc() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header and footer rows report id -1.
			if (id >= 0) {
				// The promotion view can be a list header. Positions count header rows, so they
				// are subtracted: with one header, a tap at position 3 is item 2.
				int headerCount = ((ListView) parent).getHeaderViewsCount();
				InnerItemDataWrapper wrapper = (InnerItemDataWrapper) mListViewManager.getItem(position - headerCount);
				if (wrapper == null) {
					return;
				}
				KXJson conf = wrapper.getRawData().getJsonForKey("conf");
				// The add row is recognised by the type read in preProcess, not by its position.
				if (wrapper.type == -1) {
					pushFragmentToPushStack(KBBaokuAddFragment.class, null, true);
				} else {
					ClickThroughMan.getInstance().onClick(getContext(), wrapper.type,
							conf.getStringForKey("url"), conf.getStringForKey("apkurl"));
				}
			}
		}

		private class InnerItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson> {
			public int type;

			public InnerItemDataWrapper(int position, KXJson rawData) {
				super(position, rawData);
			}

			@Override
			public void preProcess() {
				// Done once per wrapper, so binding and tapping do not parse conf again.
				type = getRawData().getJsonForKey("conf").getIntForKey("type");
			}
		}

		/**
		 * Uses the add screen's row layout without its button.
		 */
		private class InnerItemHolder extends KBListViewItemViewHolderBase<InnerItemDataWrapper> {
			private ImageView icon;
			private TextView title;
			private TextView description;

			@Override
			public View createView(LayoutInflater inflater, InnerItemDataWrapper dataWrapper) {
				ViewGroup view = (ViewGroup) inflater.inflate(R.layout.baobu_app_list_item, null);
				icon = (ImageView) view.findViewById(R.id.icon_baoku_app_list_item);
				title = (TextView) view.findViewById(R.id.tv_baoku_app_list_title);
				description = (TextView) view.findViewById(R.id.tv_baoku_app_list_description);
				// Hides the add screen's loading indicator and action button, which this tab does
				// not use.
				view.findViewById(R.id.loading_baoku_list_add_app).setVisibility(View.GONE);
				view.findViewById(R.id.btn_baoku_app_list_act).setVisibility(View.GONE);
				return view;
			}

			@Override
			public void showHoldingItemWrapper() {
				KXJson json = mHoldingItemWrapper.getRawData();
				if (mHoldingItemWrapper.type == -1) {
					// Cancels any icon load still pending for this recycled ImageView, so it
					// cannot replace the add icon when it finishes.
					ImageLoader.getInstance().cancelDisplayTask(icon);
					icon.setImageResource(R.drawable.icon_global_add);
					title.setText(R.string.baoku_add_app);
					// Clears any description a recycled row may still hold.
					description.setText("");
				} else {
					ImageLoader.getInstance().displayImage(json.getStringForKey("icon"), icon);
					title.setText(json.getStringForKey("name"));
					description.setText(json.getStringForKey("description"));
				}
			}
		}
	}
}
