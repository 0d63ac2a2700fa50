/*
 * Base screen for picking friends from a list loaded under the "KBFriendBeWithData" category with
 * id Friend_Bewith, split into a "recent" section and a friends section. initialize builds a
 * KBListViewContainer, wires one SelectFriendListItemController as both the list's item controller
 * and its pinned-header controller, adds a pinned header view, and requests the latest data. Each
 * row is wrapped in a SelectFriendItemDataWrapper that reads its "cate" and compares it with
 * neighbouring rows to decide whether to show a section title and a separator line. Subclasses
 * change the selection behaviour by overriding createController and adding click handling after
 * super.initialize.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.views.list.KBListViewContainer;
import com.alvoria.kaixinbaby.views.list.KBPinnedHeaderListView;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.KXJson;

public class KBSelectFriendFragmentBase extends IKFragment {

	/**
	 * The pinned header is shared by the list container and the controller's createHeader;
	 * showPinnedHeader sets its text to the section title of the row at the top.
	 */
	protected ViewGroup mListViewHeader;
	protected TextView mListViewHeaderTextView;
	protected KBListViewContainer viewContainer;
	protected KBListViewManager mViewManager;

	@Override
	protected int getLayoutId() {
		return R.layout.ugc_bewith;
	}

	@Override
	protected void initialize(ViewGroup view) {

		setTitle(getString(R.string.ugcpub_bewith_pick));
		enableDefaultBackStackButton();

		// createController is called before the manager is built so that subclasses can supply
		// their own controller; the same instance serves as the item controller and the
		// pinned-header controller.
		SelectFriendListItemController controller = createController();
		viewContainer = new KBListViewContainer(getContext(), true);
		mViewManager = new KBListViewManager(viewContainer,
				"KBFriendBeWithData",
				DataIdType.Friend_Bewith, controller);

		mListViewHeader = (ViewGroup) LayoutInflater.from(getContext())
				.inflate(R.layout.friend_friend_list_listview_item_header,
						viewContainer, false);
		mListViewHeaderTextView = (TextView) mListViewHeader
				.findViewById(R.id.tv_friend_list_pinned_header);
		viewContainer.setListViewPinnedHeader(mListViewHeader);
		viewContainer.setAutoLoadMore(false);
		viewContainer.setPinnedHeaderListViewController(controller);
		viewContainer
				.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ViewGroup rootView = (ViewGroup) view
				.findViewById(R.id.home_ugc_bewith_list);
		rootView.addView(viewContainer);

		// The header starts invisible and is shown by showPinnedHeader only once the manager has
		// at least one row, so an empty list shows no title.
		mListViewHeader.setVisibility(View.INVISIBLE);
		mViewManager.requestLatestData();
	}

	@Override
	public void onDestroy() {
		mViewManager.clearObserver();
		super.onDestroy();
	}
	
	/**
	 * Hook for subclasses; the multi-select screen returns its own Controller so that its rows
	 * carry a checked flag.
	 */
	protected SelectFriendListItemController createController()
	{
		return new SelectFriendListItemController();
	}

	public class SelectFriendListItemController implements
			KBPinnedHeaderListView.PinnedHeaderListViewController, ObjectListViewController<KXJson> {

		public class SelectFriendItemDataWrapper extends
				KBListViewItemDataWrapperBase<KXJson> {
			private String mCate;
			private String mTitle;

			public SelectFriendItemDataWrapper(int pos, KXJson data) {
				super(pos, data);
			}

			/**
			 * mTitle stays null when the fragment has no context, and any cate other than "recent"
			 * gets the friends title. A row's "cate" must be present, because mCate.equals is
			 * called on it directly.
			 */
			public void preProcess() {

				mCate = getRawData().getStringForKey("cate");
				if (KBSelectFriendFragmentBase.this.getContext() != null) {
					if (mCate.equals("recent"))
						mTitle = KBSelectFriendFragmentBase.this.getContext().getString(
								R.string.ugcpub_bewith_list_header_recent);
					else {
						mTitle = KBSelectFriendFragmentBase.this.getContext().getString(
								R.string.ugcpub_bewith_list_header_friend);
					}
				}
			}

			/**
			 * A row shows a title if it is the first row or its category differs from the previous
			 * row's. For example, cates recent, recent, friend give titles at positions 0 and 2
			 * only. A missing previous row or previous cate means no title.
			 */
			public boolean needTitle() {

				boolean ret = true;
				if (position == 0)
					ret = true;
				else if (position < 0)
					ret = false;
				else {
					SelectFriendItemDataWrapper preEntity = getItem(position - 1);
					if (preEntity == null)
						ret = false;
					else {
						String preCate = preEntity.getCate();
						if (preCate == null)
							ret = false;
						else {
							if (mCate.equals(preCate)) {
								ret = false;
							} else
								ret = true;
						}
					}
				}
				return ret;
			}

			public String getCate() {
				return mCate;
			}

			public String getTitle() {
				return mTitle;
			}

			/**
			 * Returns true only when the next row exists and has a different category; the last
			 * row has no next item and returns false. This result hides the separator before a new
			 * section and pushes the pinned header up.
			 */
			public boolean nextIsOtherCate() {

				boolean ret = false;
				SelectFriendItemDataWrapper nextEntity = getItem(position + 1);
				if (nextEntity == null)
					ret = false;
				else {
					String nextCate = nextEntity.getCate();
					if (nextCate == null)
						ret = false;
					else {
						if (mCate.equals(nextCate)) {
							ret = false;
						} else
							ret = true;
					}
				}
				return ret;

			}
		}

		/**
		 * The view fields are found once in createView and reused each time showHoldingItemWrapper
		 * binds a new wrapper to the row.
		 */
		public class FriendSelectBaseItemHolder
				extends
				KBListViewItemViewHolderBase<SelectFriendItemDataWrapper> {

			protected View headerView;
			protected TextView headerTextView;
			protected Button checkButton;
			protected TextView mNickNameTextView;
			protected KBAvatarView avatarView;
			private View spLine;

			@Override
			public View createView(LayoutInflater layoutInflater,
					SelectFriendItemDataWrapper data) {
				ViewGroup initView = (ViewGroup) layoutInflater.inflate(
						R.layout.ugc_bewith_list_item, null);

				headerView = initView
						.findViewById(R.id.ly_ugc_detail_list_item_header);
				headerTextView = (TextView) initView
						.findViewById(R.id.tv_friend_list_pinned_header);
				checkButton = (Button) initView
						.findViewById(R.id.btn_ugc_bewith_list_item_select);
				mNickNameTextView = (TextView) initView
						.findViewById(R.id.tv_ugc_bewith_list_nick_name);
				avatarView = (KBAvatarView) initView
						.findViewById(R.id.logo_ugc_bewith_list_item);
				spLine = initView.findViewById(R.id.sp_ugc_bewith_item);
				return initView;
			}

			@Override
			public void showHoldingItemWrapper() {
				
				// The separator is hidden on the last row of a section, where the next row's
				// section title begins.
				if (mHoldingItemWrapper.nextIsOtherCate())
					spLine.setVisibility(View.GONE);
				else 
					spLine.setVisibility(View.VISIBLE);

				if (mHoldingItemWrapper.needTitle()) {
					headerView.setVisibility(View.VISIBLE);
					headerTextView.setText(mHoldingItemWrapper.getTitle());
				} else
					headerView.setVisibility(View.GONE);
				mNickNameTextView.setText(mHoldingItemWrapper.getRawData()
						.getStringForKey("nick_name"));
				KXJson senderInfo = mHoldingItemWrapper.getRawData();
				// The avatar receives the raw row JSON as well as the gender and a logo URL sized
				// for 36dp.
				avatarView.userJson = senderInfo;
				avatarView.setUser(
					senderInfo.getIntForKey("gender"),
					KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"),
							KBLocalDisplay.getScaledWidthPixelsByDP(36)), KBAvatarView.AvatarType.RoundRect);

			}
		}

		/**
		 * The cast assumes the manager built its rows through this controller's createItemWrapper
		 * or a subclass override; callers treat a null result as no neighbour.
		 */
		private SelectFriendItemDataWrapper getItem(int position) {
			return (SelectFriendItemDataWrapper) mViewManager.getItem(position);
		}

		public SelectFriendListItemController() {
			super();
		}

		@Override
		public View createHeader() {
			return mListViewHeader;
		}

		/**
		 * Returns Gone for an empty list or a negative position, and Visible at the top. It
		 * returns PushedUp when the row is the last of its section, so the next section's title
		 * can push the header away; otherwise the header stays Visible. For example, with recent
		 * rows at positions 0 to 2 followed by friends, position 2 gives PushedUp.
		 */
		@Override
		public KBPinnedHeaderListView.PinnedHeaderStatus getPinnedHeaderState(int position) {
			KBPinnedHeaderListView.PinnedHeaderStatus ret = KBPinnedHeaderListView.PinnedHeaderStatus.Visible;
			if (viewContainer.getListView().getCount() == 0 || position < 0) {
				ret = KBPinnedHeaderListView.PinnedHeaderStatus.Gone;
			} else if (position == 0){
				ret = KBPinnedHeaderListView.PinnedHeaderStatus.Visible;
			}
			else {
				SelectFriendItemDataWrapper entity = getItem(position);
				if (entity != null && entity.nextIsOtherCate()) {
					ret = KBPinnedHeaderListView.PinnedHeaderStatus.PushedUp;
				}
			}
			return ret;
		}

		/**
		 * Does nothing when the list is empty; otherwise it titles the header from the row at
		 * position, which must be within the manager's items.
		 */
		@Override
		public void showPinnedHeader(View pinnedHeader, int position) {

			if (mViewManager.getCount() == 0)
				return;
			mListViewHeaderTextView.setVisibility(View.VISIBLE);
			mListViewHeader.setVisibility(View.VISIBLE);
			mListViewHeaderTextView.setText(getItem(position).getTitle());
		}

		/**
		 * No action is taken when data is requested or when loading succeeds.
		 */
		@Override
		public void onRequestData(KBListDataProvider.RequestType requestType) {

		}

		@Override
		public void onRequestDataSucc() {

		}

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {

			return new FriendSelectBaseItemHolder();
		}

		/**
		 * getItem casts back the wrappers made here, so an override must return a
		 * SelectFriendItemDataWrapper or a subclass of it.
		 */
		@Override
		public KBListViewItemDataWrapperBase createItemWrapper(int position,
				KXJson data) {

			return new SelectFriendItemDataWrapper(position, data);
		}

	}

}
