package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.KBUtils;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;

/**
 * 我的收藏页
 */
public class KBForumFavFragment extends IKFragment {
	/**
	 * Pull-to-refresh list of favourite topics. Clicking a row opens the topic detail.
	 */
	private KBPtrListViewHolder mListViewHolder;
	private KBPtrListViewManager mListViewManager;

	@Override
	protected void initialize(ViewGroup layoutView) {
		mListViewHolder = new KBPtrListViewHolder(getContext());
		layoutView.addView(mListViewHolder.getContentView(),
				new ViewGroup.MarginLayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		setTitle(getString(R.string.forum_index_myfav));
		enableDefaultBackStackButton();

		Controller controller = new Controller();
		mListViewHolder.getListViewContainer().getListView()
				.setOnItemClickListener(controller);
		mListViewManager = new KBPtrListViewManager(mListViewHolder,
				"KBForumCateData", DataIdType.Forum_FavList, controller);
		// Loads the first page as soon as the screen is built.
		mListViewManager.requestLatestData();

	}

	@Override
	public void onDestroy() {
		// The observer is cleared before super.onDestroy so the manager stops delivering data to
		// this fragment.
		mListViewManager.clearObserver();
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.forum_fav;
	}

	private class Controller implements
			ObjectListViewController<KXJson>,
			AdapterView.OnItemClickListener,
			KBListViewManager.PrepareListRequestHandler {

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new InnerItemHolder();
		}

		@Override
		public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int pos,
				KXJson data) {
			return new InnerItemDataWrapper(pos, data);
		}

		private class InnerItemHolder extends
				KBListViewItemViewHolderBase<InnerItemDataWrapper> {

			private KBAvatarView mAvatarView;
			private TextView mTitleTextView;
			private TextView mNameTextView;
			private TextView mAgeTextView;
			private TextView mCtimeTextView;
			private TextView mUnreadNumTextView;

			@Override
			public View createView(LayoutInflater inflater,
					InnerItemDataWrapper dataObj) {
				ViewGroup layoutView = (ViewGroup) inflater.inflate(
						R.layout.forum_fav_list_item, null);
				mAvatarView = (KBAvatarView) layoutView
						.findViewById(R.id.forum_fav_left_icon);
				mTitleTextView = (TextView) layoutView
						.findViewById(R.id.forum_fav_text_title);
				mNameTextView = (TextView) layoutView
						.findViewById(R.id.forum_fav_text_name);
				mAgeTextView = (TextView) layoutView
						.findViewById(R.id.forum_fav_text_age);
				mCtimeTextView = (TextView) layoutView
						.findViewById(R.id.forum_fav_text_ctime);
				mUnreadNumTextView = (TextView) layoutView
						.findViewById(R.id.forum_fav_text_unread);
				return layoutView;
			}

			@Override
			public void showHoldingItemWrapper() {
				KXJson data = mHoldingItemWrapper.getRawData();
				// Every row is expected to carry "sender_info", since it is dereferenced without a
				// null check.
				KXJson senderJson = data.getJsonForKey("sender_info");

				mAvatarView.userJson = senderJson;
				// Requests an avatar URL sized to 36 dp converted to pixels for this screen.
				mAvatarView
						.setUser(senderJson.getIntForKey("gender"),
								KXImageManager
										.getUrlFit(
												senderJson
														.getStringForKey("logo"),
												KBLocalDisplay
														.getScaledWidthPixelsByDP(36)),
								KBAvatarView.AvatarType.RoundRect);

				// Both branches set touch and age visibility, so the result never depends on what
				// the views showed for an earlier row.
				if (data.getIntForKey("anonymous") == 1) {
					mAvatarView.setTouchEnable(false);
					mAgeTextView.setVisibility(View.INVISIBLE);
				} else {
					mAvatarView.setTouchEnable(true);
					mAgeTextView.setVisibility(View.VISIBLE);
				}

				RichTextViewHolder rtvh = RichTextViewHolder
						.createFromJSONString(data.getStringForKey("title"));
				rtvh.renderTextView(mTitleTextView);

				mNameTextView.setText(senderJson.getStringForKey("nick_name"));

				// When "baby" is empty the age text is cleared.
				if (senderJson.getJsonForKey("baby").count() > 0) {
					mAgeTextView.setText(senderJson.getJsonForKey("baby")
							.getStringForKey("age_str"));
				} else {
					mAgeTextView.setText("");
				}
				// ctime is in seconds and is scaled to milliseconds; for example 1400000000
				// becomes 1400000000000.
				mCtimeTextView.setText(KXTextUtil.formatTimestamp(data
						.getLongForKey("ctime")
						* (long) 1000));

				int unreadNum = data.getIntForKey("unread_reply");

				// Zero or negative counts hide the badge with GONE, so it takes no space.
				if (unreadNum > 0) {
					mUnreadNumTextView.setVisibility(View.VISIBLE);
					mUnreadNumTextView.setText(KBUtils
							.formatNoticeNum(unreadNum));
				} else {
					mUnreadNumTextView.setVisibility(View.GONE);
				}

			}

		}

		private class InnerItemDataWrapper extends
				KBListViewItemDataWrapperBase<KXJson> {

			public InnerItemDataWrapper(int pos, KXJson data) {
				super(pos, data);
			}

			@Override
			public void preProcess() {

			}

		}

		@Override
		public void onRequestData(KBListDataProvider.RequestType mRequestType) {
			// The loading indicator is shown for every request type, refreshes and later pages
			// alike.
			mListViewHolder.getListViewContainer().showLoadingData();
		}

		@Override
		public void onRequestDataSucc() {

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// getItem can return null, and such clicks are ignored.
			InnerItemDataWrapper item = (InnerItemDataWrapper) mListViewManager
					.getItem(position);

			if (item != null) {
				// The unread count in the row's own data is set to zero before the detail opens.
				item.getRawData().putForKey("unread_reply", "0");

				KBForumTopicDetailFragment.show(getContext(), item.getRawData());
			}

		}

		@Override
		public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask) {

		}
	}
}
