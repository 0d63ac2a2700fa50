/*
 * Shows the message area's notice tab as a list of JSON notice items. createListViewManager builds
 * the list manager for the "KBMessageData" source with the Message_Notice id type. One inner
 * controller serves as both the item factory and the row click listener. Each item's data wrapper
 * parses its rich text and formats its time once in preProcess, and the view holder binds that
 * cached state plus a right-side icon chosen by notice type. Tapping a row opens a UGC detail or
 * forum topic screen, and a row's chat button opens a chat with the notice's sender.
 */
package com.alvoria.kaixinbaby.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.MessageType;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.fragment.KBChatFragment;
import com.alvoria.kaixinbaby.fragment.KBForumTopicDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.gift.KBGiftWidget;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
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
import com.alvoria.sdk.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class KBTabContentNotice extends KBTabContentMessageBase {
	
	/**
	 * Set only in createListViewManager and read by onItemClick to map a tapped position back to
	 * its wrapper, so clicks rely on that method having run first.
	 */
	private KBPtrListViewManager mListViewManager;
	
	public KBTabContentNotice(Context context) {
		super(context);
	}

	@Override
	protected KBPtrListViewManager createListViewManager(
			KBPtrListViewHolder listViewHolder) {
		// The same controller instance is handed to the manager and to the list view, so item
		// creation and click handling share one object.
		InnerViewControler viewController = new InnerViewControler();
		mListViewManager = new  KBPtrListViewManager(listViewHolder, "KBMessageData", DataIdType.Message_Notice, viewController);
        listViewHolder.getListViewContainer().getListView().setOnItemClickListener(viewController);
        return mListViewManager;
	}
	
	/**
	 * Builds wrappers and holders on the manager's request; the two data-request callbacks are
	 * left empty, so loading needs nothing from this tab.
	 */
	private class InnerViewControler implements ObjectListViewController<KXJson>, AdapterView.OnItemClickListener{
		@Override
		public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(
				int position, KXJson item) {
			return new NoticeItemDataWrapper(position, item);
		}
		
		@Override
		public KBListViewItemViewHolderBase<? extends KBListViewItemDataWrapperBase<KXJson>> createItemHolder() {
			return new NoticeItemViewHolder();
		}
		
		@Override
		public void onRequestData(KBListDataProvider.RequestType type) {};
		
		@Override
		public void onRequestDataSucc() {};
		
		/**
		 * Holds values derived once from the raw notice JSON so that binding a recycled row does
		 * no parsing.
		 */
		private class NoticeItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson> {
			
			public int noticeType;
			public int actionType;
			
			public RichTextViewHolder contentRichTextViewHolder;
			public RichTextViewHolder desRichTextViewHolder;
			public String ctimeString;
			
			public NoticeItemDataWrapper(int position, KXJson item) {
				super(position, item);
			}
			
			@Override
			public void preProcess() {
				// Content and description arrive as JSON strings that are parsed and drawn with
				// the tab's context here; the holder then only renders the prepared result into
				// its TextViews.
				contentRichTextViewHolder = RichTextViewHolder.createFromJSONString(getRawData().getStringForKey("content"));
				contentRichTextViewHolder.performDraw(KBTabContentNotice.this.getContext());
				
				desRichTextViewHolder = RichTextViewHolder.createFromJSONString(getRawData().getStringForKey("description"));
				desRichTextViewHolder.performDraw(KBTabContentNotice.this.getContext());
				
				// The server time is in seconds and is scaled to milliseconds before formatting,
				// e.g. 1500 becomes 1500000.
				ctimeString = KXTextUtil.formatTimestamp(getRawData().getLongForKey("ctime")*1000);
				noticeType = getRawData().getIntForKey("type");
				actionType = getRawData().getIntForKey("action_type");
			}
		}
		
		/**
		 * Views are looked up once in createView and reused each time showHoldingItemWrapper
		 * rebinds the row to another wrapper.
		 */
		private class NoticeItemViewHolder extends KBListViewItemViewHolderBase<NoticeItemDataWrapper> {
			
			private KBAvatarView avatarView;
			private TextView content;
			private TextView description;
			private TextView ctime;
			private View subMenu;
			private Button beginChatButton;
			private Button sendGiftButton;
			
			private RelativeLayout rightIconContainer;
			private ImageView rightIcon; 
			
			@Override
			public View createView(LayoutInflater inflater, NoticeItemDataWrapper itemWrapper) {
				ViewGroup itemContainer = (ViewGroup)inflater.inflate(R.layout.message_item_notice, null);
				avatarView = (KBAvatarView) itemContainer.findViewById(R.id.logo_message_notice);
				content = (TextView) itemContainer.findViewById(R.id.tv_message_item_notice_content);
				description = (TextView) itemContainer.findViewById(R.id.tv_message_item_notice_description); 
				ctime = (TextView) itemContainer.findViewById(R.id.tv_message_item_notice_ctime);
				subMenu = itemContainer.findViewById(R.id.ly_message_item_notice_submenu);
				sendGiftButton = (Button) itemContainer.findViewById(R.id.btn_message_notice_reward_gift);
				beginChatButton = (Button) itemContainer.findViewById(R.id.btn_message_notice_send_message);
				
				// The gift button is hidden here and nothing in this class shows it again, so the
				// submenu that gift notices reveal offers only the chat button.
				sendGiftButton.setVisibility(View.GONE);
				
				rightIconContainer = (RelativeLayout) itemContainer.findViewById(R.id.ly_message_item_notice_right_icon);
				rightIcon = (ImageView) itemContainer.findViewById(R.id.img_message_item_notice_right_icon);
				
				beginChatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The sender is read from the wrapper held at click time, not at view
						// creation, so a recycled row opens the chat for the item it currently
						// shows.
						KXJson sender = mHoldingItemWrapper.getRawData().getJsonForKey("user");
						KBChatFragment.show(KBTabContentNotice.this.getContext(), sender);
					}
				});

				return itemContainer;
			}
			
			@Override
			public void showHoldingItemWrapper() {
				KXJson noticeInfo = mHoldingItemWrapper.getRawData();
				KXJson senderInfo = mHoldingItemWrapper.getRawData().getJsonForKey("user");
				avatarView.userJson = senderInfo;
				// The avatar URL is fitted to 36dp converted to pixels for the current screen.
				avatarView.setUser(senderInfo.getIntForKey("gender"), KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)), KBAvatarView.AvatarType.RoundRect);
				mHoldingItemWrapper.contentRichTextViewHolder.renderTextView(content);
				mHoldingItemWrapper.desRichTextViewHolder.renderTextView(description);
				
				ctime.setText(mHoldingItemWrapper.ctimeString);
				
				// At most one source is set per notice; below, a nonzero resourceId takes
				// precedence over imageUrl, and with neither the icon stays blank.
				String imageUrl = "";
				int resourceId = 0;
				
				boolean showImageContainerBackgroud = false;
				
				int noticeType = mHoldingItemWrapper.noticeType;
				
				// Clearing first keeps a recycled row from showing the previous item's icon when
				// no branch picks a new one.
				rightIcon.setImageResource(0);
				
				// This range test covers every type numbered from notice_action_bewith to
				// notice_action_gift inclusive, and onItemClick uses the same range to route taps.
				if(noticeType >= MessageType.notice_action_bewith && noticeType <= MessageType.notice_action_gift) {
					KXJson ugc = noticeInfo.getJsonForKey("action").getJsonForKey("ugc");
					int actionType = mHoldingItemWrapper.actionType;
					// Video, photo and album types show the first cover or picture in a framed thumbnail.
					// Every other action type shows a local drawable.
					switch(actionType) {
					case UGCType.note:
						resourceId = R.drawable.message_icon_note;
						break;
					case UGCType.video:
						showImageContainerBackgroud = true;
						// Uses the URL of the first entry in the UGC's cover array.
						imageUrl = ugc.getJsonForKey("cover").getJsonForIndex(0).getStringForKey("url");
						break;
					case UGCType.audio:
						resourceId = R.drawable.message_icon_audio;
						break;
					case UGCType.photo:
					case UGCType.album:
						showImageContainerBackgroud = true;
						imageUrl = ugc.getJsonForKey("pics").getJsonForIndex(0).getStringForKey("url");
						break;
					default:
						resourceId = R.drawable.message_icon_note;
					}
				}else if(noticeType == MessageType.notice_baobao_gift || noticeType == MessageType.notice_user_gift) {
					// Gift notices carry only a gift id, so the icon URL comes from the gift
					// configuration looked up by that id.
					int giftId = noticeInfo.getJsonForKey("detail").getIntForKey("gift_id");
					KXJson gift = KBGiftWidget.giftConfigByGiftID(giftId);
					imageUrl = gift.getStringForKey("icon_remote");
				}else if(noticeType == MessageType.notice_sys_alert) {
					imageUrl = noticeInfo.getJsonForKey("detail").getStringForKey("url");
				}else if(noticeType == MessageType.notice_bbs_reply_to_fav || noticeType == MessageType.notice_bbs_reply_to_sender){
					imageUrl = noticeInfo.getStringForKey("pic");
				}
				
				// Thumbnails get the framed background with 3dp of padding scaled to pixels; other
				// icons reset both background and padding so a recycled row loses the frame.
				if(showImageContainerBackgroud) {
					int paddingInDP = 3;
					int padding = KBLocalDisplay.getScaledWidthPixelsByDP(paddingInDP);
					rightIconContainer.setBackgroundResource(R.drawable.bg_ugc_pic_thumbnail);
					rightIconContainer.setPadding(padding, padding, padding, padding);
				}else {
					rightIconContainer.setBackgroundDrawable(null);
					rightIconContainer.setPadding(0, 0, 0, 0);
					rightIcon.invalidate();
				}
				
				// Cancelling any pending load for this ImageView first stops an image requested
				// for the row's previous item from arriving later and overwriting the new icon.
				ImageLoader.getInstance().cancelDisplayTask(rightIcon);
				if(resourceId != 0) {
					rightIcon.setImageResource(resourceId);
				}else if(!Utils.isNullOrEmpty(imageUrl)){
					// The fit size 40 is passed as is, unlike the avatar's size, which is
					// converted from dp.
					imageUrl = KXImageManager.getUrlFit(imageUrl, 40);
					ImageLoader.getInstance().displayImage(imageUrl, rightIcon, noSaveOptions);
				}
				
				// The chat submenu is shown only for the three gift notice types and hidden for
				// all others.
				if(noticeType == MessageType.notice_action_gift || 
				   noticeType == MessageType.notice_baobao_gift ||
				   noticeType == MessageType.notice_user_gift) {
					subMenu.setVisibility(View.VISIBLE);
				}else {
					subMenu.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows with a negative id are ignored; ListView reports -1 for header and footer rows.
			if(id >= 0) {
				NoticeItemDataWrapper itemDataWrapper =  (NoticeItemDataWrapper) mListViewManager.getItem(position);
				
				int noticeType = itemDataWrapper.noticeType;
				
				if(noticeType >= MessageType.notice_action_bewith && noticeType <= MessageType.notice_action_gift) {
					// Action notices open the UGC detail screen with the whole notice JSON, tagged
					// as coming from the notice list.
					KBUgcDetailFragment.show(getContext(), KBUgcDetailFragment.FromType.from_message_notice_list, itemDataWrapper.getRawData());
				}else if(noticeType == MessageType.notice_bbs_reply_to_sender || noticeType == MessageType.notice_bbs_reply_to_fav) {
					KXJson topicJson = itemDataWrapper.getRawData().getJsonForKey("detail");
					// Forum reply notices open the topic built from the notice's "detail" object,
					// using the main activity instance as the host; taps on any other notice type
					// do nothing.
					KBForumTopicDetailFragment.show(KBMainViewActivity.INSTANCE, topicJson);
				}
			}
		}
	}//end of inner class
}
