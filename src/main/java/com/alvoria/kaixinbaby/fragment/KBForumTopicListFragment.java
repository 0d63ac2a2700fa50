/*
 * Shows the topics of one forum section, with a section header row, a pull-to-refresh list and a
 * drop-down menu that picks the sort order. Topics reach the list in two ways: the list manager's
 * own requests, to which Controller.prepareDataTask adds "order_type" and "sect_id", and
 * onDropDownMenuSelected, which fetches through KBForumTopicData.getSectionInfo and hands the
 * "topic_list" part of the reply to the manager's showData. Pull-to-refresh is routed into that
 * same method by InnerListViewManager, so mOrderType is the shared state that keeps both paths on
 * one order. Returning with result code 100 reloads the current order after 800 ms; onDestroy
 * drops that pending reload and detaches the manager.
 */
package com.alvoria.kaixinbaby.fragment;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.datamodel.KBForumTopicData;
import com.alvoria.kaixinbaby.forum.KBDropDownMenu;
import com.alvoria.kaixinbaby.forum.KBForumConsts;
import com.alvoria.kaixinbaby.forum.KBForumMan;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.ui.SimpleButton;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.base.OTFragment;
import com.overtake.base.OTFragmentActivity;

import java.util.ArrayList;

public class KBForumTopicListFragment extends IKFragment 
							implements KBDropDownMenu.OnDropDownMenuListener {
	/**
	 * Inflated in initialize, filled once by showHeader and added as the ListView's first row.
	 */
	private ViewGroup mHeaderViewGroup;
	private KBDropDownMenu mDropDownMenu;
	private KBPtrListViewHolder mListViewHolder;
	private KBPtrListViewManager mListViewManager;
	private KXJson mPassedJson;
	/**
	 * Index of the chosen drop-down entry, sent as a string in both request paths; starts at 0,
	 * matching the entry selected at the end of initialize.
	 */
	private int mOrderType = 0;

	/**
	 * Pushes this fragment through the main activity's shared INSTANCE; the data becomes mDataIn
	 * and must be a section KXJson.
	 */
	public static void show(Object data) {
		KBMainViewActivity.INSTANCE.pushFragmentToPushStack(
				KBForumTopicListFragment.class, data, Boolean.valueOf(true));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.forum_topic_list;
	}

	@Override
	protected void initialize(ViewGroup rootView) {
		mPassedJson = (KXJson) this.mDataIn;
		// The right navigation button opens topic creation with the same section JSON.
		setBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				KBForumTopicListFragment.this.getContext().pushFragmentToPushStack(KBForumCreateFragment.class, mPassedJson, Boolean.valueOf(true));
			}
		}, R.drawable.btn_forum_new, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);
		
		Controller controller = new Controller();

		mListViewHolder = new KBPtrListViewHolder(this.getContext());
		mHeaderViewGroup = (ViewGroup) LayoutInflater.from(this.getContext()).inflate(R.layout.forum_topic_list_header,null);
		// The header becomes row 0 of the ListView, which is why onItemClick subtracts one from
		// the position.
		mListViewHolder.getListViewContainer().getListView().addHeaderView(mHeaderViewGroup);
		mListViewHolder.getListViewContainer().getListView().setOnItemClickListener(controller);
		// Uses the subclass so that pull-to-refresh reloads through onDropDownMenuSelected with
		// the current order.
		mListViewManager = new InnerListViewManager(mListViewHolder, "KBForumTopicData", DataIdType.Forum_TopicList, controller);
		
		// The header is filled once from the passed JSON; later list loads do not update it.
		showHeader(mPassedJson);
		
		RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams( 
				RelativeLayout.LayoutParams.MATCH_PARENT,  
				RelativeLayout.LayoutParams.MATCH_PARENT
		);
		// Places the list under the common_title view of the layout.
		lp.addRule(RelativeLayout.BELOW,R.id.common_title);
		
		rootView.addView(mListViewHolder.getContentView(), lp);
		
		
		// Menu labels come from a string array; the chosen entry's index becomes mOrderType.
		mDropDownMenu = new KBDropDownMenu(
				this.getContext(), 
				this.getResources().getStringArray(R.array.forum_topic_list_dropdown));
		mDropDownMenu.setOnDropDownMenuListener(this);

		
		RelativeLayout.LayoutParams lyp =new RelativeLayout.LayoutParams( 
				RelativeLayout.LayoutParams.MATCH_PARENT,  
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		lyp.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Added after the list, so RelativeLayout draws it above the list, centred in the parent.
		rootView.addView(mDropDownMenu, lyp);

		enableDefaultBackStackButton();
		// Selects the first order, the same value as mOrderType's initial 0.
		mDropDownMenu.setCurrentIndex(0);
	}
	
	/**
	 * Created with the fragment, so posted reloads run on the thread that built it; onDestroy
	 * removes anything still pending.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		if (protocol != null){
			// Only result code 100 triggers the reload; any other code, or a null packet, leaves
			// the list as it is.
			if (protocol.code == 100) {	
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						// Reuses the stored order, so the reload keeps the sort the user last
						// picked.
						KBForumTopicListFragment.this.onDropDownMenuSelected(mOrderType);
					}
				}, 800);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Drops a reload that is still waiting, so it cannot run after the fragment is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		// 调用此方法让data cache let go of the reference of viewManager.
		mListViewManager.clearObserver();
		super.onDestroy();
	}

	/**
	 * Replaces the manager's refresh with a reload through onDropDownMenuSelected, using
	 * getSectionInfo and the current order instead of the manager's own request.
	 */
	private class InnerListViewManager extends KBPtrListViewManager {

		public InnerListViewManager(KBPtrListViewHolder listViewContainer,
				String dataCategoryName,
				DataIdType dataId,
				ObjectListViewController viewControler) {
			super(listViewContainer, dataCategoryName, dataId, viewControler);
		}

		@Override
		public void onRefresh() {
			KBForumTopicListFragment.this.onDropDownMenuSelected(mOrderType);
		}
	}
	
	@Override
	public void onDropDownMenuSelected(int index) {

		// Stored before the request so that later next-page tasks built in prepareDataTask use the
		// same order.
		this.mOrderType = index;
		AfterRequestHandler delegate = new AfterRequestHandler() {
			@Override
			public void afterRequest(Boolean bSucc, KXJson retRawData) {
				// A failed or null result returns early and leaves the list unchanged.
				if (!Boolean.TRUE.equals(bSucc))
					return;
				// The expected reply shape is data.topic_list, holding a "data" array and a
				// "has_more" flag.
				KXJson listJson = retRawData.getJsonForKey("data").getJsonForKey("topic_list");
				ArrayList<?> list = (ArrayList<?>) listJson.getJsonForKey("data").json;
				// Only the value 1 means more pages are available; 0 or any other value ends
				// paging.
				boolean hasMoreData = listJson.getIntForKey("has_more") == 1;
				mListViewManager.showData(list, hasMoreData);
			}
		};
		// The order is sent as its decimal string, for example index 2 becomes "2".
		KBForumTopicData.getSectionInfo(mPassedJson.getStringForKey("sect_id"), String.valueOf(mOrderType), delegate);
	}

	private class Controller implements ObjectListViewController<KXJson>
				, KBListViewManager.PrepareListRequestHandler
				, AdapterView.OnItemClickListener {
		@Override
		public void prepareDataTask(KBListDataProvider.RequestType mReqeustType, KXDataTask task) {
			// prepare args
			task.args.put("order_type", String.valueOf(mOrderType));
			task.args.put("sect_id", mPassedJson.getStringForKey("sect_id"));
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Position 1, the first topic row, maps to item 0; the following check skips opening
			// anything when no wrapper comes back or the context is gone.
			InnerItemDataWrapper dataWrapper = (InnerItemDataWrapper) mListViewManager.getItem(position - 1);  // client should skip the header
			if (KBForumTopicListFragment.this.getContext() != null && dataWrapper != null) {
				KBForumTopicDetailFragment.show(KBForumTopicListFragment.this.getContext(), dataWrapper.getRawData());
			}
		}

		@Override
		public void onRequestData(KBListDataProvider.RequestType mRequestType) {
		}

		@Override
		public void onRequestDataSucc() {
            // do nothing.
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
		 * No preprocessing is done, so rows render straight from the raw topic JSON.
		 */
		private class InnerItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson> {

			public InnerItemDataWrapper(int position, KXJson data) {
				super(position, data);
			}

			@Override
			public void preProcess() {
			}
		}

		/**
		 * ItemHolder get data binding
		 */
		private class InnerItemHolder extends  KBListViewItemViewHolderBase<InnerItemDataWrapper> {
			private TextView mTitleTextView;
			private TextView mNameTextView;
			private TextView mReplyNumTextView;
			private TextView mAgeTextView;
			private TextView mCtimeTextView;
			private ImageView mBannerView;
			private ImageView mHasPhotoView;
			private ImageView mTopicTypeView;
			private KBAvatarView mAvatarView;
			@Override
			public View createView(LayoutInflater layoutInflater, InnerItemDataWrapper dataWrapper) {
				ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.forum_topic_list_item, null);
				mAvatarView = (KBAvatarView) viewGroup.findViewById(R.id.forum_topic_list_left_icon);
				mTitleTextView = (TextView) viewGroup.findViewById(R.id.forum_topic_list_text_title);
				mNameTextView = (TextView) viewGroup.findViewById(R.id.forum_topic_list_text_name);
				mAgeTextView = (TextView) viewGroup.findViewById(R.id.forum_topic_list_text_age);
				mCtimeTextView = (TextView) viewGroup.findViewById(R.id.forum_topic_list_text_ctime);
				mBannerView = (ImageView) viewGroup.findViewById(R.id.forum_topic_list_item_banner);
				mReplyNumTextView = (TextView) viewGroup.findViewById(R.id.forum_topic_list_text_item_replynum);
				mHasPhotoView = (ImageView) viewGroup.findViewById(R.id.forum_topic_list_item_hasphoto);
				mTopicTypeView = (ImageView) viewGroup.findViewById(R.id.forum_topic_list_item_type);
				return viewGroup;
			}

			@Override
			public void showHoldingItemWrapper() {
				KXJson rawData = mHoldingItemWrapper.getRawData();
				// Avatar, age and name below all come from this nested object, so each topic must
				// carry "sender_info".
				KXJson senderInfo = rawData.getJsonForKey("sender_info");
				
				
                mAvatarView.userJson = senderInfo;
                mAvatarView.setUser(senderInfo.getIntForKey("gender"),
						KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(37)),
                        KBAvatarView.AvatarType.RoundRect);
                // When "baby" is empty the age text is cleared.
                if (senderInfo.getJsonForKey("baby").count() > 0)
					mAgeTextView.setText(senderInfo.getJsonForKey("baby").getStringForKey("age_str"));
				else
					mAgeTextView.setText("");
				// 匿名
				if (rawData.getIntForKey("anonymous") == 1) {
					// For anonymous topics the avatar stops reacting to touch and the age is
					// hidden but keeps its space; the age text is still set above.
					mAvatarView.setTouchEnable(false);
					mAgeTextView.setVisibility(View.INVISIBLE);
				}
				else {					
					mAvatarView.setTouchEnable(true);
					mAgeTextView.setVisibility(View.VISIBLE);
				}
    			// The title is stored as a JSON string and is rendered as rich text into the title
    			// view.
    			RichTextViewHolder holder = RichTextViewHolder.createFromJSONString(rawData.getStringForKey("title"));
    			holder.renderTextView(mTitleTextView);
				mNameTextView.setText(senderInfo.getStringForKey("nick_name"));
				// ctime is in seconds and is multiplied by 1000 for a millisecond timestamp, so 90
				// becomes 90000.
				mCtimeTextView.setText(KXTextUtil.formatTimestamp(rawData.getLongForKey("ctime") * 1000));
				// calTopicBanner returns a drawable id, or -1 for none; the null bitmap clears an
				// image left over from an earlier row.
				int banner = KBForumMan.calTopicBanner(rawData);
				if (banner != -1)
					mBannerView.setImageResource(banner);
				else
					mBannerView.setImageBitmap(null);
				KXJson picInfo = rawData.getJsonForKey("pic_info");
				// The photo marker is shown only when "pic_info" is present and non-empty;
				// otherwise it is GONE and frees its space.
				if (picInfo != null && picInfo.count() > 0)
					mHasPhotoView.setVisibility(View.VISIBLE);
				else
					mHasPhotoView.setVisibility(View.GONE);
				int topicType = rawData.getIntForKey("topic_type");
				// Only help and share topics get a type icon; every other type hides it.
				if (topicType == KBForumConsts.TopicTypeHelp) {
					mTopicTypeView.setImageResource(R.drawable.icon_forum_topic_type_help);
					mTopicTypeView.setVisibility(View.VISIBLE);
				}
				else if (topicType == KBForumConsts.TopicTypeShare) {
					mTopicTypeView.setImageResource(R.drawable.icon_forum_topic_type_share);
					mTopicTypeView.setVisibility(View.VISIBLE);
				}
				else
					mTopicTypeView.setVisibility(View.GONE);
				// reply_num is read as a string here and inserted into the resource text
				// unchanged.
				mReplyNumTextView.setText(KBForumTopicListFragment.this.getString(R.string.forum_topic_list_replynum, rawData.getStringForKey("reply_num")));
			}
		}
	}
	
	/**
	 * Fills the header row from section JSON, looking up its views inside mHeaderViewGroup.
	 */
	private void showHeader(KXJson jsonSectionData) {

		ImageView leftImageView = (ImageView) mHeaderViewGroup.findViewById(R.id.forum_section_left_icon);
		TextView titleTextView = (TextView) mHeaderViewGroup.findViewById(R.id.forum_topic_list_text_title);
		TextView adminTextView = (TextView) mHeaderViewGroup.findViewById(R.id.forum_topic_list_text_admin);
		TextView topicNumTextView = (TextView) mHeaderViewGroup.findViewById(R.id.forum_topic_list_text_topicnum);
		TextView replyNumTextView = (TextView) mHeaderViewGroup.findViewById(R.id.forum_topic_list_text_replynum);
		
		// The section icon URL is loaded asynchronously by Universal Image Loader.
		ImageLoader.getInstance().displayImage(
				jsonSectionData.getStringForKey("icon"), leftImageView);
		titleTextView.setText(jsonSectionData.getStringForKey("name"));
		topicNumTextView.setText(this.getString(R.string.forum_index_topicnum, jsonSectionData.getStringForKey("topic_num")));
		replyNumTextView.setText(this.getString(R.string.forum_index_replynum, jsonSectionData.getStringForKey("reply_num")));
		
		KXJson managersInfo = jsonSectionData.getJsonForKey("managers");
		// Only the first manager's nick name is shown; with no managers the admin text keeps the
		// layout's default.
		if (managersInfo.count() > 0)
			adminTextView.setText(this.getString(R.string.forum_index_admin, managersInfo.getJsonForIndex(0).getStringForKey("nick_name")));
		
		TextView memberTextView = (TextView) mHeaderViewGroup.findViewById(R.id.forum_topic_list_header_text_member);
		TextView photoTextView = (TextView) mHeaderViewGroup.findViewById(R.id.forum_topic_list_header_text_photo);
		memberTextView.setText(jsonSectionData.getStringForKey("member_num"));
		photoTextView.setText(jsonSectionData.getStringForKey("pic_num"));
		
		// Opens the member list with the same section JSON, which supplies that screen's
		// "member_num" and "sect_id".
		SimpleButton memberButton = (SimpleButton) mHeaderViewGroup.findViewById(R.id.forum_topic_list_head_btn_member);
		memberButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				KBForumTopicListFragment.this.pushFragmentToPushStack(KBForumSectionMember.class, mPassedJson, Boolean.valueOf(true));
			}});
	}
}
