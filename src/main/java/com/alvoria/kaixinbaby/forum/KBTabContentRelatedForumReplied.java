package com.alvoria.kaixinbaby.forum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.fragment.KBForumTopicDetailFragment;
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

public class KBTabContentRelatedForumReplied extends KBTabContentRelatedBase {

	private KBPtrListViewManager mListViewManager;
	private KBPtrListViewHolder mListViewHolder;
	
	public KBTabContentRelatedForumReplied(Context context){
		super(context);
	}

	@Override
	protected View createContentView(Context context) {
		KBPtrListViewHolder holder = mListViewHolder = new KBPtrListViewHolder(getContext());
		
		Controller controller = new Controller();
		holder.getListViewContainer().getListView().setOnItemClickListener(controller);
		mListViewManager = new KBPtrListViewManager(holder, "KBForumCateData", DataIdType.Forum_RepliedList, controller);
		return holder.getContentView();
	}

	@Override
	public void onShow() {
		mListViewManager.requestLatestData();
	}

	@Override
	public void onClear() {
		mListViewManager.clearObserver();
	}
	
	private class Controller implements ObjectListViewController<KXJson>, AdapterView.OnItemClickListener, KBListViewManager.PrepareListRequestHandler 
	{

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new InnerItemHolder();
		}
	
		@Override
		public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int position, KXJson data) {
			
			
			return new InnerItemDataWrapper(position, data);
		}
	
		@Override
		public void onRequestData(com.alvoria.kaixinbaby.objectlist.KBListDataProvider.RequestType requestType) {
		}

		@Override
		public void onRequestDataSucc() {

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			InnerItemDataWrapper itemDataWrapper = (InnerItemDataWrapper) mListViewManager.getItem(position);
			if (itemDataWrapper != null) {
				itemDataWrapper.getRawData().putForKey("unread_reply", "0");
				KBForumTopicDetailFragment.show(KBMainViewActivity.INSTANCE, itemDataWrapper.getRawData());
			}
		}

		@Override
		public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask) {
			
		}
		
		private class InnerItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson>
		{
			public InnerItemDataWrapper(int position, KXJson data) {
				super(position, data);
			}
	
			@Override
			public void preProcess() {
	
			}
			
		}
		
		private class InnerItemHolder extends KBListViewItemViewHolderBase<InnerItemDataWrapper>
		{
	
			private KBAvatarView	mAvatarView;
			private TextView		mTitleTextView;
			private TextView		mNameTextView;
			private TextView		mAgeTextView;
			private TextView		mCtimeTextView;
			private TextView 		mUnreadNumTextView;
			
			@Override
			public View createView(LayoutInflater inflater, InnerItemDataWrapper holdingItem) {
				ViewGroup	viewGroup = (ViewGroup) inflater.inflate(R.layout.forum_related_list_item_replied, null);
	
				this.mAvatarView = (KBAvatarView) viewGroup.findViewById(R.id.forum_related_replied_left_icon);
				this.mTitleTextView = (TextView) viewGroup.findViewById(R.id.forum_related_replied_text_title);
				this.mNameTextView = (TextView) viewGroup.findViewById(R.id.forum_related_replied_text_name);
				this.mAgeTextView = (TextView) viewGroup.findViewById(R.id.forum_related_replied_text_age);
				this.mCtimeTextView = (TextView) viewGroup.findViewById(R.id.forum_related_replied_text_ctime);
				
				this.mUnreadNumTextView = (TextView) viewGroup.findViewById(R.id.forum_replied_text_unread);
				return viewGroup;
			}
	
			@Override
			public void showHoldingItemWrapper() {
	
				KXJson 		topicJson = mHoldingItemWrapper.getRawData();
	
				KXJson 		senderInfoJson = topicJson.getJsonForKey("sender_info");
	
				this.mAvatarView.userJson = senderInfoJson;
				this.mAvatarView.setUser(senderInfoJson.getIntForKey("gender"), 
						KXImageManager.getUrlFit(senderInfoJson.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)), KBAvatarView.AvatarType.RoundRect);
				
				if(topicJson.getIntForKey("anonymous") == 1){
					this.mAvatarView.setTouchEnable(false);
					this.mAgeTextView.setVisibility(View.INVISIBLE);
				}else{
					this.mAvatarView.setTouchEnable(true);
					this.mAgeTextView.setVisibility(View.VISIBLE);
				}
				
				RichTextViewHolder 		holder = RichTextViewHolder.createFromJSONString(topicJson.getStringForKey("title"));
				holder.renderTextView(this.mTitleTextView);
	
				this.mNameTextView.setText(senderInfoJson.getStringForKey("nick_name"));
				
				if(senderInfoJson.getJsonForKey("baby").count() > 0){
					this.mAgeTextView.setText(senderInfoJson.getJsonForKey("baby").getStringForKey("age_str"));
				}
				else{
					this.mAgeTextView.setText("");
				}
				
				
				this.mCtimeTextView.setText(KXTextUtil.formatTimestamp(topicJson.getLongForKey("ctime")*1000)); 
				
				int unreadReply = topicJson.getIntForKey("unread_reply");
				
				if (unreadReply > 0) {
					this.mUnreadNumTextView.setVisibility(View.VISIBLE);
					this.mUnreadNumTextView.setText(KBUtils.formatNoticeNum(unreadReply));
				} else {
					this.mUnreadNumTextView.setVisibility(View.GONE);
				}
				
			}
	
		}
	}
}
