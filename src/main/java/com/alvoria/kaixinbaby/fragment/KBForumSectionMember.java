/*
 * Shows the members of one forum section in a pull-to-refresh list whose title includes the
 * section's "member_num". initialize reads the section JSON handed in through mDataIn, builds the
 * list holder, and creates a KBPtrListViewManager driven by the inner Controller, then asks for
 * the latest data. The Controller adds the section's "sect_id" to each data task, makes one holder
 * and wrapper per row, and opens the tapped member's home page. mPassedJson is the state shared by
 * the title, the request arguments and the click path.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.forum.KBForumConsts;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

public class KBForumSectionMember extends IKFragment {
	
	/**
	 * Assigned near the end of initialize, so the click handler that reads it relies on initialize
	 * having completed.
	 */
	private KBPtrListViewManager mViewManager;
	private KBPtrListViewHolder mViewHolder;
	private KXJson mPassedJson;

	@Override
	protected int getLayoutId() {
		return R.layout.forum_section_member;
	}

	@Override
	protected void initialize(ViewGroup rootView) {
		
		// The passed data must be a section KXJson carrying at least "member_num" for the title
		// and "sect_id" for every request.
		mPassedJson = (KXJson) this.mDataIn;
		Controller controller = new Controller();

		mViewHolder = new KBPtrListViewHolder(this.getContext());
        // The Controller is registered here, before mViewManager exists; onItemClick reads
        // mViewManager, which is assigned a few lines below.
        mViewHolder.getListViewContainer().getListView().setOnItemClickListener(controller);
        rootView.addView(mViewHolder.getContentView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setTitle(this.getString(R.string.forum_section_member, mPassedJson.getIntForKey("member_num")));

		enableDefaultBackStackButton();

		// The same Controller is passed as list controller and also implements
		// PrepareListRequestHandler, so prepareDataTask is where request arguments are added.
		mViewManager = new KBPtrListViewManager(mViewHolder, "KBForumSectionData", DataIdType.Forum_SectionMember, controller);
		// Starts the first load at once; later pages and refreshes go through the manager.
		mViewManager.requestLatestData();
	}

	@Override
	public void onDestroy() {
		// 调用此方法让data cache let go of the reference of viewManager.
		mViewManager.clearObserver();
		super.onDestroy();
	}

	/**
	 * Bridges the list manager and the row views: supplies holders and wrappers, adds request
	 * arguments and handles row taps.
	 */
	private class Controller implements ObjectListViewController<KXJson>,
			AdapterView.OnItemClickListener, KBListViewManager.PrepareListRequestHandler {

		@Override
		public void onRequestData(KBListDataProvider.RequestType mRequestType) {
		}

		@Override
		public void onRequestDataSucc() {
			// do nothing.
		}

		//// PrepareListRequestHandler
		@Override
		public void prepareDataTask(KBListDataProvider.RequestType mReqeustType, KXDataTask task) {
			// The request type is ignored, so a refresh and a next-page request both carry the
			// same "sect_id".
			task.args.put("sect_id", mPassedJson.getStringForKey("sect_id"));
		}

		//// OnItemClickListener
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// The position is used as is because this list has no header row; the cast relies on
			// every item coming from createItemWrapper below.
			InnerItemDataWrapper dataWrapper = (InnerItemDataWrapper) mViewManager.getItem(position);
			KBUserHomeFragment.show(KBForumSectionMember.this.getContext(), dataWrapper.getRawData());
		}

        //// ObjectListViewController
		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new InnerItemHolder();
		}

		@Override
		public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int position, KXJson jsonData) {
			return new InnerItemDataWrapper(position, jsonData);
		}

		/**
		 * No preprocessing is done, so rows render straight from the raw member JSON.
		 */
		private class InnerItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson> {

			public InnerItemDataWrapper(int position, KXJson jsonData) {
				super(position, jsonData);
			}

			@Override
			public void preProcess() {
			}
		}

		/**
		 * Caches the row's child views in createView so that showHoldingItemWrapper only sets
		 * their content.
		 */
		private class InnerItemHolder extends  KBListViewItemViewHolderBase<InnerItemDataWrapper> {
			private TextView mAdminNameView;
			private TextView mTopicNumView;
			private TextView mReplyNumView;
			private TextView mAgeView;
			private ImageView mAdminStartView;
			private KBAvatarView mAvatarView;
			@Override
			public View createView(LayoutInflater layoutInflater, InnerItemDataWrapper dataWrapper) {
				ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.forum_section_member_list_item, null);
				mAvatarView = (KBAvatarView) viewGroup.findViewById(R.id.forum_section_member_left_icon);
				mAdminNameView = (TextView) viewGroup.findViewById(R.id.forum_section_member_admin);
				mAdminStartView = (ImageView) viewGroup.findViewById(R.id.forum_section_member_admin_star);
				mTopicNumView = (TextView) viewGroup.findViewById(R.id.forum_section_member_topicnum);
				mReplyNumView = (TextView) viewGroup.findViewById(R.id.forum_section_member_replynum);
				mAgeView = (TextView) viewGroup.findViewById(R.id.forum_section_member_age);
				return viewGroup;
			}

			@Override
			public void showHoldingItemWrapper() {
				KXJson rawData = mHoldingItemWrapper.getRawData();
				mAvatarView.userJson = rawData;
                // The logo URL is fitted to 36 dp converted to pixels for this screen; the gender
                // value is passed to the avatar as an int.
                mAvatarView.setUser(rawData.getIntForKey("gender"),
						KXImageManager.getUrlFit(rawData.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)),
                        KBAvatarView.AvatarType.RoundRect);
				// Managers get the star and the admin-formatted name; for other members the star
				// is INVISIBLE, so it keeps its space and names stay aligned.
				if (rawData.getIntForKey("section_role") == KBForumConsts.SectionRoleManager) {
					mAdminStartView.setVisibility(View.VISIBLE);
					mAdminNameView.setText(KBForumSectionMember.this.getString(R.string.forum_section_member_admin, rawData.getStringForKey("nick_name")));
				}
				else {
					mAdminStartView.setVisibility(View.INVISIBLE);
					mAdminNameView.setText(rawData.getStringForKey("nick_name"));
				}
				// Topic and reply counts are read as ints and formatted into their resource
				// strings.
				mTopicNumView.setText(KBForumSectionMember.this.getString(R.string.forum_section_member_topicnum, rawData.getIntForKey("topic_num")));
				mReplyNumView.setText(KBForumSectionMember.this.getString(R.string.forum_section_member_replynum, rawData.getIntForKey("reply_num")));
				KXJson babyInfo = rawData.getJsonForKey("baby");
				// When "baby" is missing or empty the age text is cleared.
				if (babyInfo != null && babyInfo.count() > 0) {
					mAgeView.setText(KBForumSectionMember.this.getString(R.string.forum_section_member_babyage, babyInfo.getStringForKey("age_str")));
				}
				else {
					mAgeView.setText("");
				}
			}
		}
	}
}
