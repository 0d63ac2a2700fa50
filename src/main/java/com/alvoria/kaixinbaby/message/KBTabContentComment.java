/*
 * Builds the list of comment notices shown in one tab of the messages screen: comments on posts
 * and replies to them. A single inner controller serves as the list's item factory and its click
 * listener. When the list is handed over, each row's wrapper parses the rich-text content and
 * description, formats the time and reads action_type. The view holder then only copies those
 * prepared values into a recycled row and picks the post's thumbnail or an icon. Tapping a row
 * opens the post's detail screen with the row's raw JSON.
 */
package com.alvoria.kaixinbaby.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.ImageLoaderMan;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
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

/**
 * Message tab that lists comments on the user's posts and on posts the user commented on
 * (news/list.json cate 2, types 40 and 41): the commenter's avatar, the rich-text comment and
 * description, the time and the post's thumbnail. A tap opens the post.
 */
public class KBTabContentComment extends KBTabContentMessageBase {

	public KBTabContentComment(Context context) {
		super(context);
	}

	@Override
	protected KBPtrListViewManager createListViewManager(KBPtrListViewHolder listViewHolder) {
		InnerViewControler viewController = new InnerViewControler();
		// The category and data id select this tab's cached list; the message tab uses the same
		// category with a different id, so their rows do not mix.
		KBPtrListViewManager listViewManager = new KBPtrListViewManager(listViewHolder, "KBMessageData", DataIdType.Message_Comment, viewController);
		// The same controller object handles clicks, so onItemClick can reach the list manager
		// through the outer tab.
		listViewHolder.getListViewContainer().getListView().setOnItemClickListener(viewController);
		return listViewManager;
	}

	private class InnerViewControler implements ObjectListViewController<KXJson>, AdapterView.OnItemClickListener {

		@Override
		public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int position, KXJson item) {
			return new CommentItemDataWrapper(position, item);
		}

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new CommentItemViewHolder();
		}

		@Override
		public void onRequestData(KBListDataProvider.RequestType type) {
		}

		@Override
		public void onRequestDataSucc() {
		}

		/**
		 * Work that is costly or done once per row lives here, so scrolling never re-parses the
		 * rich text or re-formats the time.
		 */
		private class CommentItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson> {

			public RichTextViewHolder contentRichTextViewHolder;
			public RichTextViewHolder desRichTextViewHolder;
			public String ctimeString;
			public int actionType;

			public CommentItemDataWrapper(int position, KXJson item) {
				super(position, item);
			}

			@Override
			public void preProcess() {
				// Each rich text is parsed and drawn once here, and showHoldingItemWrapper only
				// renders the result into a TextView.
				contentRichTextViewHolder = RichTextViewHolder.createFromJSONString(getRawData().getStringForKey("content"));
				contentRichTextViewHolder.performDraw(KBTabContentComment.this.getContext());

				desRichTextViewHolder = RichTextViewHolder.createFromJSONString(getRawData().getStringForKey("description"));
				desRichTextViewHolder.performDraw(KBTabContentComment.this.getContext());

				// ctime is in seconds.
				ctimeString = KXTextUtil.formatTimestamp(getRawData().getLongForKey("ctime") * 1000);
				// Kept as an int so the holder can switch on it. For example, a UGCType.photo row
				// later shows its first picture as a thumbnail.
				actionType = getRawData().getIntForKey("action_type");
			}
		}

		/**
		 * A holder stays tied to one row view and is rebound to other wrappers as the list
		 * recycles views. Every bind must therefore set or reset each field it uses.
		 */
		private class CommentItemViewHolder extends KBListViewItemViewHolderBase<CommentItemDataWrapper> {

			private KBAvatarView avatarView;
			private TextView content;
			private TextView description;
			private TextView ctime;
			private RelativeLayout rightIconContainer;
			private ImageView rightIcon;

			@Override
			public View createView(LayoutInflater inflater, CommentItemDataWrapper itemWrapper) {
				// The layout is shared with the other notice rows. Its views are looked up once
				// and kept in fields, so binding needs no findViewById.
				ViewGroup itemContainer = (ViewGroup) inflater.inflate(R.layout.message_item_notice, null);
				avatarView = (KBAvatarView) itemContainer.findViewById(R.id.logo_message_notice);
				content = (TextView) itemContainer.findViewById(R.id.tv_message_item_notice_content);
				description = (TextView) itemContainer.findViewById(R.id.tv_message_item_notice_description);
				ctime = (TextView) itemContainer.findViewById(R.id.tv_message_item_notice_ctime);
				rightIconContainer = (RelativeLayout) itemContainer.findViewById(R.id.ly_message_item_notice_right_icon);
				rightIcon = (ImageView) itemContainer.findViewById(R.id.img_message_item_notice_right_icon);
				// Comments offer no chat or gift buttons.
				itemContainer.findViewById(R.id.ly_message_item_notice_submenu).setVisibility(View.GONE);
				return itemContainer;
			}

			@Override
			public void showHoldingItemWrapper() {
				KXJson commentInfo = mHoldingItemWrapper.getRawData();
				KXJson senderInfo = commentInfo.getJsonForKey("user");
				avatarView.userJson = senderInfo;
				// The logo URL is fitted to the avatar's 36 dp size in pixels.
				avatarView.setUser(senderInfo.getIntForKey("gender"), KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)), KBAvatarView.AvatarType.RoundRect);
				mHoldingItemWrapper.contentRichTextViewHolder.renderTextView(content);
				mHoldingItemWrapper.desRichTextViewHolder.renderTextView(description);
				ctime.setText(mHoldingItemWrapper.ctimeString);

				// The commented post: a thumbnail for video, photo and album posts, an icon for
				// the others. Recycled rows are reset first.
				rightIcon.setImageResource(0);
				// The commented post sits at action.ugc in the row.
				KXJson ugc = commentInfo.getJsonForKey("action").getJsonForKey("ugc");
				String imageUrl = "";
				int resourceId = 0;
				// For example, an audio row sets resourceId to the audio icon and leaves imageUrl
				// empty, so the icon branch below runs. A video row takes the URL of its first
				// cover and keeps resourceId at 0, so the thumbnail branch runs.
				switch (mHoldingItemWrapper.actionType) {
				case UGCType.video:
					imageUrl = ugc.getJsonForKey("cover").getJsonForIndex(0).getStringForKey("url");
					break;
				case UGCType.audio:
					resourceId = R.drawable.message_icon_audio;
					break;
				case UGCType.photo:
				case UGCType.album:
					imageUrl = ugc.getJsonForKey("pics").getJsonForIndex(0).getStringForKey("url");
					break;
				default:
					resourceId = R.drawable.message_icon_note;
				}

				// Cancelling any pending load keeps a late thumbnail from a previous row from
				// replacing the icon. The frame and padding set by the thumbnail branch are
				// removed because the view may be recycled.
				if (resourceId != 0) {
					ImageLoader.getInstance().cancelDisplayTask(rightIcon);
					rightIconContainer.setBackgroundDrawable(null);
					rightIconContainer.setPadding(0, 0, 0, 0);
					rightIcon.setImageResource(resourceId);
				} else {
					// The thumbnail gets a frame background with 3 dp of padding inside it.
					int padding = KBLocalDisplay.getScaledWidthPixelsByDP(3);
					rightIconContainer.setBackgroundResource(R.drawable.bg_ugc_pic_thumbnail);
					rightIconContainer.setPadding(padding, padding, padding, padding);
					// With no URL the image stays cleared from the reset above, leaving only the
					// frame.
					if (!Utils.isNullOrEmpty(imageUrl)) {
						ImageLoader.getInstance().displayImage(KXImageManager.getUrlFit(imageUrl, 40), rightIcon, ImageLoaderMan.noSaveOptions);
					}
				}
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header and footer rows report id -1.
			if (id >= 0) {
				// The position is passed to getItem unchanged, which returns null when it is out
				// of range; the null check covers that case.
				CommentItemDataWrapper itemDataWrapper = (CommentItemDataWrapper) mListViewManager.getItem(position);
				if (itemDataWrapper != null) {
					// The post screen gets the whole raw row, together with a from-type that marks
					// the comment list as the source.
					KBUgcDetailFragment.show(getContext(), KBUgcDetailFragment.FromType.from_message_comment_list, itemDataWrapper.getRawData());
				}
			}
		}
	}
}
