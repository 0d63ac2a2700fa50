/*
 * Lists private conversations taken from KBChatCenter instead of from a server reply, one row per
 * partner with an unread badge. The tab registers as the chat center's message-box observer and
 * opens it. Each updateMessageBox call is posted to the main thread, where it reloads the list.
 * MessageBoxListViewManager replaces network loading: it reads pages from the chat center and puts
 * them into the data provider with initByDataList or addData, which notify the list at once. A
 * header button opens the friend picker, and that header shifts click positions by one.
 */
package com.alvoria.kaixinbaby.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.chat.logic.KBChatCenter;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.fragment.KBChatFragment;
import com.alvoria.kaixinbaby.fragment.KBSelectSingleFriendFragment;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.KBUtils;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;

import java.util.ArrayList;

/**
 * Message tab that lists private conversations from the local chat store: per partner the
 * newest message and the number of unread ones, newest partner first. A row opens the chat, and
 * the header button picks a friend to write to.
 * <p>
 * Building this tab opens the chat center, so new messages arrive while the messages screen is
 * up; KBMessagesFragment closes it again when it detaches.
 */
public class KBTabContentMessage extends KBTabContentMessageBase implements KBChatCenter.IMsgBoxObserver {

	/**
	 * A page of 30 or more rows counts as possibly having more: 30 gives hasMore true, 12 gives
	 * false. This value is separate from the provider's page size.
	 */
	private static final int PAGE_SIZE = 30;

	/**
	 * Bound to the main looper, so the list and its adapter change on the UI thread whichever
	 * thread calls updateMessageBox.
	 */
	private Handler mHandler;

	public KBTabContentMessage(Context context) {
		super(context);
		// The handler must exist before the tab becomes an observer, because updateMessageBox uses
		// it. super() has already built mListViewManager by now, so no posted refresh finds it
		// null.
		mHandler = new Handler(Looper.getMainLooper());
		KBChatCenter.getInstance().setMsgBoxObserver(this);
		KBChatCenter.getInstance().open();
	}

	@Override
	protected KBPtrListViewManager createListViewManager(KBPtrListViewHolder listViewHolder) {
		InnerViewController viewController = new InnerViewController();
		ListView listView = listViewHolder.getListViewContainer().getListView();

		// Added as a list header, so it takes list position 0 and moves every conversation down by
		// one.
		Button newMessageButton = new Button(getContext());
		newMessageButton.setText(R.string.select_friend_to_chat);
		newMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KBMainViewActivity.INSTANCE.pushFragmentToPushStack(KBSelectSingleFriendFragment.class, null, true);
			}
		});
		listView.addHeaderView(newMessageButton);

		listView.setOnItemClickListener(viewController);
		return new MessageBoxListViewManager(listViewHolder, viewController);
	}

	@Override
	public void onClear() {
		// The tab stops receiving chat-center callbacks before the base class detaches the data
		// provider's observer.
		KBChatCenter.getInstance().setMsgBoxObserver(null);
		super.onClear();
	}

	/**
	 * The chat center calls this after storing a sent or received message or marking a chat read.
	 */
	@Override
	public void updateMessageBox() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListViewManager.requestLatestData();
			}
		});
	}

	/**
	 * The rows come from the local store, not from the server.
	 */
	private class MessageBoxListViewManager extends KBPtrListViewManager {

		public MessageBoxListViewManager(KBPtrListViewHolder listViewHolder, ObjectListViewController viewController) {
			// Same category as the comment tab but its own data id, so the two tabs keep separate
			// cache entries.
			super(listViewHolder, "KBMessageData", DataIdType.Message_Message, viewController);
		}

		@Override
		public void requestCacheOrLatestData() {
			// The store is local, so there is no separate cache step; the latest rows are read
			// directly.
			requestLatestData();
		}

		@Override
		public void requestLatestData() {
			// initByDataList copies these rows into the cache and hands them to the list
			// synchronously, without sending any network task.
			ArrayList<KBMessageDetailItem> list = KBChatCenter.getInstance().refreshMessageBox();
			getDataProvider().initByDataList(list, list.size() >= PAGE_SIZE);
		}

		/**
		 * The next page holds the partners older than the last one shown.
		 */
		@Override
		public void requestMoreData() {
			// For example, with 30 partners shown and hasMore set, the partners older than the
			// 30th are loaded and appended at index 30. If 7 come back, hasMore turns false and
			// later calls return early. The empty check keeps get from being called with index -1.
			ArrayList<KBMessageDetailItem> shown = getDataProvider().getListData().dataList;
			if (!getDataProvider().getListData().hasMore || shown.size() == 0) {
				return;
			}
			KBMessageDetailItem last = shown.get(shown.size() - 1);
			// The last shown partner serves as the cursor for the next page.
			ArrayList<KBMessageDetailItem> list = KBChatCenter.getInstance().loadMoreMessageBox(last.sinfo);
			getDataProvider().addData(shown.size(), list, list.size() >= PAGE_SIZE);
		}
	}

	private class InnerViewController implements ObjectListViewController<KBMessageDetailItem>, AdapterView.OnItemClickListener {

		@Override
		public KBListViewItemDataWrapperBase<KBMessageDetailItem> createItemWrapper(int position, KBMessageDetailItem item) {
			return new MessageItemDataWrapper(position, item);
		}

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new MessageItemViewHolder();
		}

		@Override
		public void onRequestData(KBListDataProvider.RequestType type) {
		}

		@Override
		public void onRequestDataSucc() {
		}

		private class MessageItemDataWrapper extends KBListViewItemDataWrapperBase<KBMessageDetailItem> {

			public RichTextViewHolder contentRichTextViewHolder;
			public String ctimeString;

			public MessageItemDataWrapper(int position, KBMessageDetailItem item) {
				super(position, item);
			}

			@Override
			public void preProcess() {
				// The content field holds rich-text JSON; it is parsed and drawn once here, not on
				// each bind.
				contentRichTextViewHolder = RichTextViewHolder.createFromJSONString(getRawData().content);
				contentRichTextViewHolder.performDraw(KBTabContentMessage.this.getContext());
				// ctime is in seconds.
				ctimeString = KXTextUtil.formatTimestamp(getRawData().ctime * 1000L);
			}
		}

		private class MessageItemViewHolder extends KBListViewItemViewHolderBase<MessageItemDataWrapper> {

			private KBAvatarView avatarView;
			private TextView name;
			private TextView content;
			private TextView ctime;
			private TextView unread;

			@Override
			public View createView(LayoutInflater inflater, MessageItemDataWrapper itemWrapper) {
				ViewGroup itemContainer = (ViewGroup) inflater.inflate(R.layout.message_item_message, null);
				avatarView = (KBAvatarView) itemContainer.findViewById(R.id.logo_message_message);
				name = (TextView) itemContainer.findViewById(R.id.tv_message_item_message_name);
				content = (TextView) itemContainer.findViewById(R.id.tv_message_item_message_content);
				ctime = (TextView) itemContainer.findViewById(R.id.tv_message_item_message_ctime);
				unread = (TextView) itemContainer.findViewById(R.id.tv_message_item_message_unread);
				return itemContainer;
			}

			@Override
			public void showHoldingItemWrapper() {
				KBMessageDetailItem item = mHoldingItemWrapper.getRawData();
				// In the message box sinfo is the partner.
				KXJson partner = item.sinfo.getKXJson();
				avatarView.userJson = partner;
				avatarView.setUser(partner.getIntForKey("gender"), KXImageManager.getUrlFit(partner.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)), KBAvatarView.AvatarType.RoundRect);
				name.setText(item.sinfo.nickName);
				mHoldingItemWrapper.contentRichTextViewHolder.renderTextView(content);
				ctime.setText(mHoldingItemWrapper.ctimeString);
				// Both branches set the visibility because the row may be recycled from one that
				// had a badge.
				if (item.unreadCount > 0) {
					unread.setVisibility(View.VISIBLE);
					unread.setText(KBUtils.formatNoticeNum(item.unreadCount));
				} else {
					unread.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The header and footer rows report id -1.
			if (id >= 0) {
				// The header count is subtracted to turn a list position into a wrapper index. For
				// example, the first conversation is at list position 1, and 1 - 1 = 0.
				int headerCount = ((ListView) parent).getHeaderViewsCount();
				MessageItemDataWrapper itemDataWrapper = (MessageItemDataWrapper) mListViewManager.getItem(position - headerCount);
				if (itemDataWrapper != null) {
					// The chat opens with the partner's JSON taken from the row's sinfo.
					KBChatFragment.show(getContext(), itemDataWrapper.getRawData().sinfo.getKXJson());
				}
			}
		}
	}
}
