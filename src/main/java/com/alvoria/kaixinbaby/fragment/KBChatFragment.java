/*
 * Shows a one-to-one chat with the friend whose JSON is passed to show(), listing messages in a
 * pull-to-refresh list and sending text typed in the input box. initialize reads the friend's uid
 * and nickname, builds the list and input box, and loads the latest messages from the shared chat
 * center. It then registers this fragment as the chat center's observer for that uid and marks the
 * conversation read. Pulling down loads older messages keyed by the top row's ctime, and messages
 * pushed by the chat center are appended through receiveNewMessage. MessageViewController renders
 * rows and handles input commits, while InnerListViewMannger reverses chat-center lists into
 * display order and picks the scroll position after each change.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.chat.InputBox;
import com.alvoria.kaixinbaby.chat.logic.KBChatCenter;
import com.alvoria.kaixinbaby.chat.logic.KBChatHelper;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.message.KBMessageDetailItem;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListDataWrapper;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;
import com.overtake.base.OTFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KBChatFragment extends IKFragment
	implements KBChatCenter.IChatObserver{
	
	private InnerListViewMannger mListViewManager;
	private KBChatCenter mChatCenter;
	private KXJson mFriendInfoJson;
	/**
	 * Friend uid from the "uid" key of the passed JSON; it keys the observer registration, the
	 * read mark and every message query, while sending uses the whole friend JSON instead.
	 */
	private long mFuid;
	
	private KBPtrListViewHolder mPtrListViewHolder;
	private ViewGroup mContentContainer;
	
	private InputBox mInputBox;	

	@Override
	protected int getLayoutId() {
		return R.layout.chat_fragement;
	}
	
	/**
	 * The context must be an OTFragmentActivity or the cast throws; friendInfo becomes mDataIn and
	 * must carry "uid" and "nick_name".
	 */
	public static void show(Context context, KXJson friendInfo){
		OTFragmentActivity activity = (OTFragmentActivity) context;
		activity.pushFragmentToPushStack(KBChatFragment.class, friendInfo, false);
	}
	
	@Override
	protected void initialize(ViewGroup contentView) {
		contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		MessageViewController controller = new MessageViewController();
		mFriendInfoJson = (KXJson) mDataIn;
		mFuid = mFriendInfoJson.getLongForKey("uid");
		
		mChatCenter = KBChatCenter.getInstance();
		
		enableDefaultBackStackButton();
		setTitle(mFriendInfoJson.getStringForKey("nick_name"));
		mPtrListViewHolder = new KBPtrListViewHolder(getContext(), false);
		// Older messages arrive only through pull-to-refresh (onRefresh), so automatic load-more
		// and the footer are turned off.
		mPtrListViewHolder.getListViewContainer().setAutoLoadMore(false);
		mPtrListViewHolder.getListViewContainer().setNoFootView();
		mPtrListViewHolder.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mPtrListViewHolder.getListViewContainer().setScrollToButtomWhenSizeChange(true);
		// Returning false leaves the touch unconsumed, so the list still scrolls while the input
		// box is hidden.
		mPtrListViewHolder.getListViewContainer().getListView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mInputBox.hide();
				return false;
			}
		});
		mContentContainer = (ViewGroup) contentView.findViewById(R.id.ly_chat_list_container);
		mContentContainer.addView(mPtrListViewHolder.getContentView());
		mInputBox = (InputBox) contentView.findViewById(R.id.chat_footer_input_box);
		// The same controller object receives input commits and, below, serves as the list's item
		// controller.
		mInputBox.setInputBoxHandler(controller);
		
		mListViewManager = new InnerListViewMannger(mPtrListViewHolder, "KBMessageData", DataIdType.Message_CHAT_LIST, controller);
		mListViewManager.requestLatestData();
		
		// Registered after the first load; onDetach removes it by the same uid.
		mChatCenter.addChatObserver(this, mFuid);
		mChatCenter.setMsgAllRead(mFuid);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mChatCenter.removeChatObserver(mFuid);
	}
	
	@Override
	public void onDestroy() {
		// List observers are cleared before the base class tears the fragment down.
		mListViewManager.clearObserver();
		super.onDestroy();
	}
	
	private class MessageViewController implements ObjectListViewController<KBMessageDetailItem>, InputBox.InputBoxHandler{

		/**
		 * These four params are built once and set on every row's avatar and content container, so
		 * changing one instance changes all rows.
		 */
		private RelativeLayout.LayoutParams leftLogoLayoutParams;
		private RelativeLayout.LayoutParams rightLogoLayoutParams;
		private RelativeLayout.LayoutParams leftTextViewLayoutParams;
		private RelativeLayout.LayoutParams rightTextViewLayoutParams;
		
		private int scaleDp(int src){
			return KBLocalDisplay.getScaledWidthPixelsByDP(src);
		}

		public MessageViewController() {
			// Worked widths: a 36dp avatar with 10dp margins takes 56dp from its edge, so a text
			// container gets 56dp on the avatar side and 66dp on the far side and never overlaps
			// the avatar.
			leftLogoLayoutParams = new RelativeLayout.LayoutParams(
					KBLocalDisplay.getScaledWidthPixelsByDP(36),
					KBLocalDisplay.getScaledWidthPixelsByDP(36));
			leftLogoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			leftLogoLayoutParams.setMargins(scaleDp(10), scaleDp(10), scaleDp(10),
					scaleDp(10));

			rightLogoLayoutParams = new RelativeLayout.LayoutParams(
					KBLocalDisplay.getScaledWidthPixelsByDP(36),
					KBLocalDisplay.getScaledWidthPixelsByDP(36));
			rightLogoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightLogoLayoutParams
					.setMargins(scaleDp(10), scaleDp(10), scaleDp(10), scaleDp(10));

			leftTextViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			leftTextViewLayoutParams.setMargins(scaleDp(66), scaleDp(10), scaleDp(56),
					scaleDp(10));

			rightTextViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rightTextViewLayoutParams.setMargins(scaleDp(56), scaleDp(10),
					scaleDp(66), scaleDp(10));

			// All four sit below the time container, so a shown timestamp stays above both avatar
			// and bubble on either side.
			leftLogoLayoutParams
					.addRule(RelativeLayout.BELOW,
							R.id.ly_message_chat_list_item_time_container);
			rightLogoLayoutParams
					.addRule(RelativeLayout.BELOW,
							R.id.ly_message_chat_list_item_time_container);
			leftTextViewLayoutParams
					.addRule(RelativeLayout.BELOW,
							R.id.ly_message_chat_list_item_time_container);
			rightTextViewLayoutParams
					.addRule(RelativeLayout.BELOW,
							R.id.ly_message_chat_list_item_time_container);

		}

		@Override
		public KBListViewItemDataWrapperBase<KBMessageDetailItem> createItemWrapper(
				int index, KBMessageDetailItem rawData) {
			return new MessageItemDataWrapper(index, rawData);
		}

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new MessageItemHolder();
		}

		protected class MessageItemHolder extends KBListViewItemViewHolderBase<MessageItemDataWrapper> {
			
			private KBAvatarView avatar;
			private RelativeLayout contentContainer;
			private TextView content;
			private TextView ctimeTextView;

			@Override
			public View createView(LayoutInflater inflater,
					MessageItemDataWrapper dataWrapper) {
				View view = (RelativeLayout) inflater.inflate(R.layout.message_item_chat_detail_item, null);
				avatar = (KBAvatarView) view
						.findViewById(R.id.logo_message_chat_list_item);
				contentContainer = (RelativeLayout) view.findViewById(R.id.ly_message_chat_list_item_content_container);
				content = (TextView) view
						.findViewById(R.id.tv_message_chat_list_item_content);
				ctimeTextView = (TextView) view.findViewById(R.id.tv_message_chat_list_item_ctime);
				return view;
			}

			@Override
			public void showHoldingItemWrapper() {
				
				// Sent messages put the avatar on the right with a right-aligned green bubble;
				// received ones mirror this with a white bubble on the left.
				if (mHoldingItemWrapper.getRawData().sendToOthers()) {
					avatar.setLayoutParams(rightLogoLayoutParams);
					contentContainer.setLayoutParams(leftTextViewLayoutParams);
					contentContainer.setGravity(Gravity.RIGHT);
					content.setBackgroundResource(R.drawable.x_green_buble);
				} else {
					avatar.setLayoutParams(leftLogoLayoutParams);
					contentContainer.setGravity(Gravity.LEFT);
					contentContainer.setLayoutParams(rightTextViewLayoutParams);
					content.setBackgroundResource(R.drawable.x_white_buble);
				}
				
				if (mHoldingItemWrapper.getRawData().bShowTime) {
					ctimeTextView.setVisibility(View.VISIBLE);
					// ctime is in seconds; multiplying by the long 1000L gives milliseconds
					// without int overflow for large second counts.
					ctimeTextView.setText(KXTextUtil.formatTimestamp(mHoldingItemWrapper.getRawData().ctime * 1000L));
				} else {
					ctimeTextView.setVisibility(View.GONE);
				}
				
				KXJson senderInfoJson = mHoldingItemWrapper.getRawData().sinfo.getKXJson();
				avatar.userJson = senderInfoJson;
				// The logo URL is fitted to 36dp, the same size as the avatar params.
				avatar.setUser(senderInfoJson.getIntForKey("gender"),
						KXImageManager.getUrlFit(senderInfoJson.getStringForKey("logo"), KBLocalDisplay
								.getScaledWidthPixelsByDP(36)), KBAvatarView.AvatarType.RoundRect);
				

				// The rich text was parsed once in preProcess, so rebinding a row only renders it.
				mHoldingItemWrapper.contentRichTextViewHolder.renderTextView(content);
			}
		};

		@Override
		public void onRequestData(
				KBListDataProvider.RequestType mRequestType) {
			
		}

		@Override
		public void onRequestDataSucc() {

		}

		@Override
		public void onTextChange(String text) {

		}

		@Override
		public void onCommit(String text) {

			// The input is cleared right after handing the text to the chat center, without
			// waiting for sendMessageSucc, which does nothing here.
			mChatCenter.sendMessage(text, mFriendInfoJson);
			mInputBox.clear();
		}
		
		private class MessageItemDataWrapper extends
		KBListViewItemDataWrapperBase<KBMessageDetailItem> {

			public RichTextViewHolder contentRichTextViewHolder;
			
			public MessageItemDataWrapper(int index, KBMessageDetailItem rawData) {
				super(index, rawData);
			}

			@Override
			public void preProcess() {
				// The message content is a JSON string, parsed once per wrapper.
				contentRichTextViewHolder = RichTextViewHolder.createFromJSONString(getRawData().content);
			}

		}
		
	}
	
	private class InnerListViewMannger extends KBPtrListViewManager{

		public InnerListViewMannger(KBPtrListViewHolder listViewContainer, String dataCategory,
				DataIdType dataIdType, ObjectListViewController listViewController) {
			super(listViewContainer, dataCategory, dataIdType, listViewController);
		}
		
		@Override
		public void onRefresh() {
			// A pull-down loads older messages rather than refreshing the newest ones.
			requestMoreChat();
		}
		
		@Override
		public void requestMoreData() {
		
		}
		
		@Override
		public void requestCacheOrLatestData() {
			// 不缓存消息
			requestLatestData();
		}
		
		@Override
		public void requestLatestData() {
			requestLatestChat();
		}
		
		private void requestLatestChat() {
			// Times are formatted in chat-center order and the list is then reversed for display;
			// the second argument is true only when 30 or more messages came back, e.g. 30 gives
			// true and 12 gives false.
			ArrayList<KBMessageDetailItem> chatInfoList = mChatCenter.refreshMessageFinalList(mFuid);
			KBChatHelper.formateListTime(chatInfoList);
			Collections.reverse(chatInfoList);
			
			getDataProvider().initByDataList(chatInfoList, chatInfoList.size() >= 30);
		}
		
		private void requestMoreChat(){
			// Row 0 is the top row, the earliest shown message, and its ctime is the cursor for
			// the older page; an empty list returns without loading.
			KBListViewItemDataWrapperBase<KBMessageDetailItem> oldItem = (KBListViewItemDataWrapperBase<KBMessageDetailItem>) mListViewManager.getItem(0);
			if(oldItem == null){
				return;
			} else {
				long time = oldItem.getRawData().ctime;
				ArrayList<KBMessageDetailItem> msgInfoList = mChatCenter.loadMoreMessageFinal(mFuid, time);
				
				// tmp holds the shown rows reversed back into chat-center order, followed by the
				// new page. ArrayList.addAll copies references, so the time formatting done on
				// tmp afterwards is also seen in the shown rows and the new page.
				ArrayList<KBMessageDetailItem> dataList = mListViewManager.getDataProvider().getListData().dataList;
				ArrayList<KBMessageDetailItem> tmp = new ArrayList<KBMessageDetailItem>();
				tmp.addAll(dataList);
				Collections.reverse(tmp);
				tmp.addAll(msgInfoList);
				KBChatHelper.formateListTime(tmp);

				// Example: 30 shown rows and 12 fetched give tmp of 42, so subList(30, 42) is just
				// the new page, copied before reversing so tmp stays intact, then inserted at the
				// top with the flag false because 12 is under 30.
				List<KBMessageDetailItem> newList = tmp.subList(dataList.size(), tmp.size());
				ArrayList<KBMessageDetailItem> models = new ArrayList<KBMessageDetailItem>(newList);
				Collections.reverse(models);
				
				getDataProvider().addData(0, models, models.size() >= 30);
			}
		}
		
		@Override
		protected void afterPreProcess(KBListDataWrapper dataWrapper,
				ArrayList<KBListViewItemDataWrapperBase> newItemWrapperList) {
			
			// Selection examples: from 0 to 20 rows sel is 20; from 30 to 42 rows sel is 12-1=11,
			// the newest of the inserted older rows; from 30 to 31 rows the one-row case sets sel
			// to 30, the last row.
			int oldSize = mItemWrapperList.size();
			super.afterPreProcess(dataWrapper, newItemWrapperList);
			int newSize = mItemWrapperList.size();
			
			int sel = newSize - oldSize;
			if(oldSize > 0 && newSize > 0){
				sel--;
			}
			if(newSize - oldSize == 1){
				sel = newSize - 1;
			}
			
			mPtrListViewHolder.getListViewContainer().getListView().setSelection(sel);
		}
		
	}

	/**
	 * Send confirmations and failures change nothing in the list here.
	 */
	@Override
	public void sendMessageSucc(long fakeId, long realId) {
		
	}

	@Override
	public void sendMessageFail(long fakeId) {
		
	}

	@Override
	public void receiveNewMessage(KBMessageDetailItem newMsg) {
		// Appends the pushed message; afterPreProcess then selects the last row because exactly
		// one row was added.
		mListViewManager.addRawData(newMsg);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Keeps the input box from staying open when the fragment is paused.
		mInputBox.hide();
	}
}
