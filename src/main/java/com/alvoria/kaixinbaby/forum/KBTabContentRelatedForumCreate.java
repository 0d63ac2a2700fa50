/*
 * Shows a pull-to-refresh list of forum topics for a tab, loaded through KBPtrListViewManager for
 * the Forum_CreateList data id. createContentView builds the list holder and manager around one
 * inner Controller, which makes row holders and data wrappers and opens a topic's detail page when
 * a row is tapped. onShow asks the manager for the latest data and onClear clears its observer.
 * Each row shows the rich-text title, creation time, section name and icon, reply count and an
 * unread badge.
 */
package com.alvoria.kaixinbaby.forum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.fragment.KBForumTopicDetailFragment;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.kaixinbaby.util.KBUtils;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class KBTabContentRelatedForumCreate extends KBTabContentRelatedBase {

	/**
	 * Both fields are set in createContentView, which the base constructor calls, so they exist
	 * before this constructor's body runs.
	 */
	private KBPtrListViewManager mListViewManager;
	private KBPtrListViewHolder mListViewHolder;
	
	public KBTabContentRelatedForumCreate(Context context) {
		super(context);
	}

	@Override
	protected View createContentView(Context context) {
		mListViewHolder = new KBPtrListViewHolder(getContext());
		
		Controller controller = new Controller();
		// The same Controller serves as item click listener and as the manager's controller, so
		// taps resolve against the manager's items.
		mListViewHolder.getListViewContainer().getListView().setOnItemClickListener(controller);
		
		// The data name and DataIdType choose what the manager loads; the controller supplies the
		// row holders and wrappers.
		mListViewManager = new KBPtrListViewManager(mListViewHolder, "KBForumCateData", DataIdType.Forum_CreateList, controller);
		
		return mListViewHolder.getContentView();
	}

	@Override
	public void onShow() {
		// Runs on every show, so the list is requested again each time the tab appears.
		mListViewManager.requestLatestData();
	}
	
	@Override
	public void onClear() {
		mListViewManager.clearObserver();
	}
	
	private class Controller implements
		ObjectListViewController<KXJson>,
		AdapterView.OnItemClickListener,
		KBListViewManager.PrepareListRequestHandler{

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new InnerItemHolder();
		}

		@Override
		public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int index,
				KXJson rawData) {
			return new InnerItemDataWrapper(index, rawData);
		}

		/**
		 * Empty hooks: nothing extra happens before a request, after a success or while a data
		 * task is prepared.
		 */
		@Override
		public void onRequestData(KBListDataProvider.RequestType requestType) {
		}

		@Override
		public void onRequestDataSucc() {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list position is passed straight to getItem; a null result opens nothing.
			InnerItemDataWrapper wrapper = (InnerItemDataWrapper)mListViewManager.getItem(position);
			if (wrapper != null) {
				// Zeroes the unread count in the row's own JSON before opening, so when this row
				// is bound again the unread badge is hidden.
				wrapper.getRawData().putForKey("unread_reply", "0");
				KBForumTopicDetailFragment.show(KBMainViewActivity.INSTANCE, wrapper.getRawData());
			}
		}

		@Override
		public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask) {
		}

		/**
		 * createView inflates the row layout and caches its child views; showHoldingItemWrapper
		 * then fills them from the held wrapper's JSON.
		 */
		private class InnerItemHolder extends KBListViewItemViewHolderBase<InnerItemDataWrapper>{

			private TextView mTitleTextView;
			private TextView mCtimeTextView;
			private TextView mNameTextView;
			private TextView mReplyNumTextView;
			private TextView mUnreadNumTextView;
			private ViewGroup mBottomRightContainer;
			private ImageView mRightIconView;
			
			@Override
			public View createView(LayoutInflater inflater,
					InnerItemDataWrapper itemData) {
				ViewGroup holder = (ViewGroup) inflater.inflate(R.layout.forum_related_list_item_create, null);
				mTitleTextView = (TextView) holder.findViewById(R.id.forum_related_create_text_title);
				mCtimeTextView = (TextView) holder.findViewById(R.id.forum_related_create_text_ctime);
				mNameTextView = (TextView) holder.findViewById(R.id.forum_related_create_text_name);
				mReplyNumTextView = (TextView) holder.findViewById(R.id.forum_related_create_text_replynum);
				mUnreadNumTextView = (TextView) holder.findViewById(R.id.forum_create_text_unread);
				mBottomRightContainer = (ViewGroup) holder.findViewById(R.id.forum_related_create_bottom_right_container);
				mRightIconView = (ImageView) holder.findViewById(R.id.forum_related_create_right_icon);
				
				return holder;
			}

			@Override
			public void showHoldingItemWrapper() {
				KXJson json = mHoldingItemWrapper.getRawData();
				KXJson sect = json.getJsonForKey("section");
				// The title is parsed and rendered as rich text rather than set as plain text.
				RichTextViewHolder richTextViewHolder = RichTextViewHolder.createFromJSONString(json.getStringForKey("title"));
				richTextViewHolder.renderTextView(mTitleTextView);
				// ctime is treated as seconds and multiplied by 1000 into milliseconds for
				// formatTimestamp, e.g. 1700 becomes 1700000.
				mCtimeTextView.setText(KXTextUtil.formatTimestamp(json.getLongForKey("ctime")*1000));
				mNameTextView.setText(sect.getStringForKey("name"));
				mReplyNumTextView.setText(json.getStringForKey("reply_num"));
				// At zero replies the container becomes INVISIBLE rather than GONE, so it keeps
				// its space in the row layout.
				if (json.getIntForKey("reply_num") > 0) {
					mBottomRightContainer.setVisibility(View.VISIBLE);
				}else {
					mBottomRightContainer.setVisibility(View.INVISIBLE);
				}
				int unread_reply = json.getIntForKey("unread_reply");
				// The badge is GONE when the count is zero or less; otherwise its text comes from
				// KBUtils.formatNoticeNum.
				if(unread_reply > 0){
					mUnreadNumTextView.setVisibility(View.VISIBLE);
					mUnreadNumTextView.setText(KBUtils.formatNoticeNum(unread_reply));
				}else {
					mUnreadNumTextView.setVisibility(View.GONE);
				}
				// Universal Image Loader loads the section's icon_inner URL into the right-hand
				// icon view.
				ImageLoader.getInstance().displayImage(json.getJsonForKey("section").getStringForKey("icon_inner"), mRightIconView);
			}
			
		}
		
		/**
		 * Holds one row's JSON; preProcess does nothing, so rows are bound from the data as
		 * received.
		 */
		private class InnerItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson>{

			public InnerItemDataWrapper(int index, KXJson rawData) {
				super(index, rawData);
			}

			@Override
			public void preProcess() {
			}

			
		}
	}
}
