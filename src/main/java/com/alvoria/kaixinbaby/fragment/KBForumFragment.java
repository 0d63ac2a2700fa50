/*
 * Builds a pull-to-refresh list whose manager loads Forum_CateList under the cache name
 * "KBForumCateData". The inner Controller wraps, shows and handles taps on its rows. The first
 * load runs on the first onStart. Each later onBack fetches the latest data again, so the unread
 * badges stay current. Each row is marked in preProcess as a section or as the user's block. The
 * holder switches between the two halves of one layout by that mark. RelatedListFragment shows the
 * user's topics and replies as two swappable list contents under a two-tab title.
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
import com.alvoria.kaixinbaby.bizman.PromotionMan;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.PromotionView;
import com.alvoria.kaixinbaby.forum.KBTabContentRelatedBase;
import com.alvoria.kaixinbaby.forum.KBTabContentRelatedForumCreate;
import com.alvoria.kaixinbaby.forum.KBTabContentRelatedForumReplied;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBUtils;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.kaixinbaby.views.tab.KBPairTabHost;
import com.alvoria.kaixinbaby.views.tab.KBTabChangeListener;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.base.OTFragmentActivity;

import java.util.ArrayList;

/**
 * Forum tab: the sections of bbs/index.json, each opening its topic list, and at the end the
 * user's own block (the row with showtype -1, carrying unread_data as "unread"), which leads to
 * the favourites and to the user's topics and replies.
 */
public class KBForumFragment extends IKFragment implements KBFragmentActivity.ITabFragment {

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
		setTitle(R.string.title_forum);

		Controller controller = new Controller();
		mListViewHolder = new KBPtrListViewHolder(getContext());
		// The index comes in one piece: no paging.
		mListViewHolder.getListViewContainer().setAutoLoadMore(false);
		// No footer view, which fits with load-more being off.
		mListViewHolder.getListViewContainer().setNoFootView();
		mListViewHolder.getListViewContainer().getListView().setOnItemClickListener(controller);
		// The manager feeds the list through the controller's wrapper and holder factories.
		mListViewManager = new KBPtrListViewManager(mListViewHolder, "KBForumCateData", DataIdType.Forum_CateList, controller);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Keeps the list below the title bar.
		lp.addRule(RelativeLayout.BELOW, R.id.common_title);
		viewGroup.addView(mListViewHolder.getContentView(), lp);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Guards so the promotion view is added and the first load is started only once, on the
		// first onStart.
		if (!mStarted) {
			mStarted = true;
			// The promotion view, if any, is kept so onLeave and onBack can pause and resume its
			// sliding.
			mPromotionView = PromotionMan.getInstance().tryShow(getContext(),
					mListViewHolder.getListViewContainer().getListView(), PromotionMan.ShowTypeForumCategoryView);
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

	@Override
	public OTFragmentActivity.CommunicationPacket onLeave() {
		if (mPromotionView != null) {
			mPromotionView.setAutoSlie(false);
		}
		return null;
	}

	/**
	 * Also runs when the tab is chosen again or a pushed screen closes: the unread numbers of the
	 * user's block are fetched again.
	 */
	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		if (mPromotionView != null) {
			mPromotionView.setAutoSlie(true);
		}
		// Until the first onStart the initial load has not been started, so no separate refresh is
		// asked for ahead of it.
		if (mStarted) {
			mListViewManager.requestLatestData();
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
			// Header and footer rows report id -1; the user's block handles its own taps.
			if (id >= 0) {
				// Positions include header rows such as the promotion view, so those are
				// subtracted. With one header, position 4 is item 3.
				int headerCount = ((ListView) parent).getHeaderViewsCount();
				InnerItemDataWrapper wrapper = (InnerItemDataWrapper) mListViewManager.getItem(position - headerCount);
				// Taps on the user's block are ignored here, because that block's three buttons
				// carry their own listeners.
				if (wrapper != null && !wrapper.isMine) {
					// The section's raw JSON is handed to the topic list as it is.
					KBForumTopicListFragment.show(wrapper.getRawData());
				}
			}
		}

		private class InnerItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson> {
			public boolean isMine;

			public InnerItemDataWrapper(int position, KXJson rawData) {
				super(position, rawData);
			}

			@Override
			public void preProcess() {
				// The mark is worked out once per wrapper and then read by both the holder and the
				// click handler.
				isMine = getRawData().getIntForKey("showtype") == -1;
			}
		}

		/**
		 * The row layout holds both a section row and the user's block; one of them shows.
		 */
		private class InnerItemHolder extends KBListViewItemViewHolderBase<InnerItemDataWrapper> {
			private View mSectionContainer;
			private ImageView mSectionIcon;
			private TextView mSectionName;
			private TextView mSectionTopicNum;
			private TextView mSectionReplyNum;

			private View mMineContainer;
			private TextView mFavUnread;
			private TextView mTopicUnread;
			private TextView mRepliedUnread;

			@Override
			public View createView(LayoutInflater inflater, InnerItemDataWrapper dataWrapper) {
				ViewGroup view = (ViewGroup) inflater.inflate(R.layout.forum_index_list_item, null);
				mSectionContainer = view.findViewById(R.id.forum_index_section_container);
				mSectionIcon = (ImageView) view.findViewById(R.id.forum_index_section_icon);
				mSectionName = (TextView) view.findViewById(R.id.forum_index_section_name);
				mSectionTopicNum = (TextView) view.findViewById(R.id.forum_index_section_topicnum);
				mSectionReplyNum = (TextView) view.findViewById(R.id.forum_index_section_replynum);

				mMineContainer = view.findViewById(R.id.forum_index_mine_container);
				mFavUnread = (TextView) view.findViewById(R.id.forum_index_mine_fav_unread);
				mTopicUnread = (TextView) view.findViewById(R.id.forum_index_mine_topic_unread);
				mRepliedUnread = (TextView) view.findViewById(R.id.forum_index_mine_replied_unread);
				// These listeners do not depend on row data. They are set once when the view is
				// created and stay in place when it is reused for another row.
				view.findViewById(R.id.forum_index_mine_fav).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pushFragmentToPushStack(KBForumFavFragment.class, null, true);
					}
				});
				view.findViewById(R.id.forum_index_mine_topic).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The Integer data picks RelatedListFragment's first tab: 0 for the user's
						// topics.
						pushFragmentToPushStack(RelatedListFragment.class, 0, true);
					}
				});
				view.findViewById(R.id.forum_index_mine_replied).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Data 1 opens RelatedListFragment on the replies tab.
						pushFragmentToPushStack(RelatedListFragment.class, 1, true);
					}
				});
				return view;
			}

			@Override
			public void showHoldingItemWrapper() {
				KXJson json = mHoldingItemWrapper.getRawData();
				// Both containers are set every time because a recycled view may last have shown
				// the other kind of row.
				if (mHoldingItemWrapper.isMine) {
					mSectionContainer.setVisibility(View.GONE);
					mMineContainer.setVisibility(View.VISIBLE);
					// The unread object gives the counts for favourites (fav), topics (topic) and
					// replies (reply).
					KXJson unread = json.getJsonForKey("unread");
					showUnread(mFavUnread, unread.getIntForKey("fav"));
					showUnread(mTopicUnread, unread.getIntForKey("topic"));
					showUnread(mRepliedUnread, unread.getIntForKey("reply"));
				} else {
					mMineContainer.setVisibility(View.GONE);
					mSectionContainer.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(json.getStringForKey("icon"), mSectionIcon);
					mSectionName.setText(json.getStringForKey("name"));
					// topic_num and reply_num are read as strings and placed into the format
					// strings.
					mSectionTopicNum.setText(getString(R.string.forum_index_topicnum, json.getStringForKey("topic_num")));
					mSectionReplyNum.setText(getString(R.string.forum_index_replynum, json.getStringForKey("reply_num")));
				}
			}

			private void showUnread(TextView textView, int num) {
				// A count of zero or less hides the badge, so stale numbers from a recycled row do
				// not stay.
				if (num > 0) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(KBUtils.formatNoticeNum(num));
				} else {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The user's topics (tab 0) and replies (tab 1), opened on the tab given as data.
	 */
	public static class RelatedListFragment extends IKFragment {

		/**
		 * The order matches the tab indices: 0 is created topics and 1 is replied.
		 */
		private ArrayList<KBTabContentRelatedBase> mContentList;
		private KBTabContentRelatedBase mCurrentContent;

		@Override
		protected int getLayoutId() {
			return R.layout.common_listview;
		}

		@Override
		protected void initialize(ViewGroup viewGroup) {
			enableDefaultBackStackButton();

			mContentList = new ArrayList<KBTabContentRelatedBase>();
			mContentList.add(new KBTabContentRelatedForumCreate(getContext()));
			mContentList.add(new KBTabContentRelatedForumReplied(getContext()));

			KBPairTabHost tabHost = new KBPairTabHost(getContext(), R.string.forum_index_mytopic, R.string.forum_index_myreplied);
			// Anything that is not an Integer, such as null, opens tab 0. The value must be 0 or
			// 1, since it indexes mContentList.
			int tab = mDataIn instanceof Integer ? (Integer) mDataIn : 0;
			tabHost.setCurrentTab(tab);
			// The listener is registered after setCurrentTab, so the first content is shown
			// directly below instead.
			tabHost.setOnTabChangeListener(new KBTabChangeListener() {
				@Override
				public void beforeTabChanged(int lastTabIndex) {
				}

				@Override
				public void onTabChanged(int curSelected) {
					showContent(curSelected);
				}
			});
			RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lyp.addRule(RelativeLayout.CENTER_IN_PARENT);
			// The tab host replaces the plain title, centred in the title bar.
			setCustomTitleView(tabHost.getContentView(), lyp);

			showContent(tab);
		}

		/**
		 * Only one content view is attached at a time. The previous one is removed before the next
		 * is added below the title, and onShow runs after the view is in place.
		 */
		private void showContent(int index) {
			if (mCurrentContent != null) {
				mViewGroup.removeView(mCurrentContent.getContentView());
			}
			mCurrentContent = mContentList.get(index);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.BELOW, R.id.common_title);
			mViewGroup.addView(mCurrentContent.getContentView(), lp);
			mCurrentContent.onShow();
		}

		@Override
		public void onDestroy() {
			if (mContentList != null) {
				for (KBTabContentRelatedBase content : mContentList) {
					// Every content is cleared, including one that was never shown.
					content.onClear();
				}
			}
			super.onDestroy();
		}
	}
}
