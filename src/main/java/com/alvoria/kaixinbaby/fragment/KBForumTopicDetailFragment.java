/*
 * Shows one forum topic: a header with the topic's text, photo and embedded links, above a paged
 * list of replies, with a footer that switches between a page control and a reply input box.
 * `refreshData` fetches the topic and the first page of replies in one request and rebinds both
 * the header and the list. The list holds a window of replies that starts at the absolute offset
 * `mPagingBase`. Page jumps move that offset and then reload or append through `prepareDataTask`.
 * Replies, optionally with a camera or album photo and an anonymous flag, go out through
 * `handleSubmit`, which afterwards reloads and scrolls to the new reply.
 */
package com.alvoria.kaixinbaby.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.bizman.ClickThroughMan;
import com.alvoria.kaixinbaby.bizman.ClickableTextParser;
import com.alvoria.kaixinbaby.bizman.HybridCallMan;
import com.alvoria.kaixinbaby.bizman.ImageLoaderMan;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.bizman.ShortCutMan;
import com.alvoria.kaixinbaby.chat.InputBox;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.customview.PagingView;
import com.alvoria.kaixinbaby.datamodel.KBForumTopicData;
import com.alvoria.kaixinbaby.datamodel.KBForumTopicOperateData;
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
import com.alvoria.kaixinbaby.views.base.ActionSheet;
import com.alvoria.kaixinbaby.views.list.KBListViewContainer;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.ui.SimpleButton;
import com.alvoria.sdk.utils.FancyDialog;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;
import com.alvoria.sdk.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.base.OTFragment;
import com.overtake.base.OTFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.simple.JSONValue;

/**
 * The fragment itself receives list scroll events, forum operation results and photo capture
 * results. It registers as the last two only when the user opens the more-menu or takes a photo,
 * and `onDestroy` clears both registrations.
 */
public class KBForumTopicDetailFragment
		extends IKFragment
		implements
		KBListViewContainer.OnListScrollListener,
		KBForumMan.ForumManOperateListener,
		KBImageMan.ImageManListener
{
	/**
	 * Registers the fragment as the forum manager's operate listener before showing the menu, so
	 * that `onOperateSucc` and `onFavOperateSucc` are called back here for actions chosen in that
	 * menu.
	 */
	private class MoreClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v)
		{
			KBForumMan.getInstance().operateListener = KBForumTopicDetailFragment.this;
			KBForumMan.getInstance().showOperate(mPassedJson, getContext(), KBForumTopicDetailFragment.this);
		}
	}	
	
	/**
	 * Pull-to-refresh is routed to `refreshData` instead of the default list reload. That resets
	 * the window to offset 0 and refetches the topic and its first reply page together.
	 */
	private class InnerListViewManager extends KBPtrListViewManager
	{

		public InnerListViewManager(KBPtrListViewHolder listViewContainer,
				String dataCategory, DataIdType dataId,
				ObjectListViewController viewController)
		{
			super(listViewContainer, dataCategory, dataId, viewController);
		}

		@Override
		public void onRefresh()
		{
			refreshData();
		}		
	}
	
	/**
	 * One object serves as the list controller, request preparer, paging listener, input-box
	 * handler and click/focus listener. It reads and writes the fragment's paging and reply fields
	 * directly.
	 */
	private class Controller 
			implements 
			View.OnFocusChangeListener,
			PagingView.PagingViewListener,
			View.OnClickListener,
			ObjectListViewController<KXJson>,
			AdapterView.OnItemClickListener,
			KBListViewManager.PrepareListRequestHandler,
			InputBox.InputBoxHandler
	{

		/**
		 * Builds the request for a page of replies, identified by the topic and section ids from
		 * `mPassedJson`.
		 */
		@Override
		public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask)
		{
			dataTask.args.put("sect_id", mPassedJson.getStringForKey("sect_id"));
			dataTask.args.put("topic_id", mPassedJson.getStringForKey("topic_id"));
			// `mNeedCustomStart` is a one-shot flag set by a page jump outside the loaded window.
			// That request starts exactly at `mPagingBase`. Later load-more requests append after
			// what is loaded; with base 40 and 20 replies loaded, `start` is 60.
			if (mNeedCustomStart == true) {
				dataTask.args.put("start", String.valueOf(mPagingBase));
				mNeedCustomStart = false;
			} else {
				dataTask.args.put("start", String.valueOf(mPagingBase + mViewManager.getCount()));
			}
		}

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder()
		{
			return new InnerItemHolder();
		}

		private class InnerItemHolder extends
				KBListViewItemViewHolderBase<InnerItemDataWrapper>
		{
			private KBAvatarView avatarView;
			private TextView nameTextView;
			private TextView ageTextView;
			private TextView ctimeTextView;
			private TextView floorTextView;
			private TextView wordTextView;
			private SimpleButton deleteButton;
			private SimpleButton replyToButton;
			private ImageView photoContainer;

			/**
			 * The button listeners read `mHoldingItemWrapper` at click time rather than capturing
			 * it here, so a recycled row always acts on the reply it currently shows.
			 */
			@Override
			public View createView(LayoutInflater inflater, InnerItemDataWrapper dataWrapper)
			{
				ViewGroup viewGroup = (ViewGroup)inflater.inflate(R.layout.forum_topic_reply_item, null);
				avatarView = (KBAvatarView)viewGroup.findViewById(R.id.forum_topic_reply_left_icon);
				nameTextView = (TextView)viewGroup.findViewById(R.id.forum_topic_reply_text_name);
				wordTextView = (TextView)viewGroup.findViewById(R.id.forum_topic_reply_text_word);
				ageTextView = (TextView)viewGroup.findViewById(R.id.forum_topic_reply_text_age);
				ctimeTextView = (TextView)viewGroup.findViewById(R.id.forum_topic_reply_text_ctime);
				floorTextView = (TextView)viewGroup.findViewById(R.id.forum_topic_reply_text_floor);
				replyToButton = (SimpleButton)viewGroup.findViewById(R.id.forum_topic_reply_btn_replyto);
				deleteButton = (SimpleButton)viewGroup.findViewById(R.id.forum_topic_reply_btn_reply_delete);
				photoContainer = (ImageView)viewGroup.findViewById(R.id.forum_topic_reply_photo_container);
				replyToButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						performReplyTo(mHoldingItemWrapper);
					}
				});
				
				deleteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						performReplyDelete(mHoldingItemWrapper);
					}
				});
				
				return viewGroup;
			}

			@Override
			public void showHoldingItemWrapper()
			{
				KXJson json = mHoldingItemWrapper.getRawData();
				KXJson senderInfo = json.getJsonForKey("sender_info");
				avatarView.userJson = senderInfo;
				avatarView.setUser(senderInfo.getIntForKey("gender"), KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"), 40), KBAvatarView.AvatarType.RoundRect);
				// Anonymous replies cannot open the sender's profile from the avatar. The age is
				// made INVISIBLE rather than GONE, so the row layout keeps its shape.
				if (json.getIntForKey("anonymous") == 1) {
					avatarView.setTouchEnable(false);
					ageTextView.setVisibility(View.INVISIBLE);
				} else {
					avatarView.setTouchEnable(true);
					ageTextView.setVisibility(View.VISIBLE);
				}
				
				// The delete button appears only for replies that are not already deleted, and
				// only when the viewer's `section_role` equals the manager role. `refreshData`
				// copies that role into `mPassedJson` from the response's user object.
				int replyDeleteVisibility = View.GONE;	
				int onlineType = json.getIntForKey("online_type");
				if (onlineType == KBForumConsts.ReplyOnlineType.Deleted.ordinal()) {
					replyToButton.setVisibility(View.INVISIBLE);
				} else {
					replyToButton.setVisibility(View.VISIBLE);
					if (mPassedJson.getIntForKey("section_role") == KBForumConsts.SectionRoleManager) {
						replyDeleteVisibility = View.VISIBLE;
					}
				}
				deleteButton.setVisibility(replyDeleteVisibility);
				
				nameTextView.setText(senderInfo.getStringForKey("nick_name"));
				RichTextViewHolder richTextViewHolder = RichTextViewHolder.createFromJSONString(json.getJsonForKey("content").getStringForKey("word"));
				richTextViewHolder.renderTextView(wordTextView);
				if (senderInfo.getJsonForKey("baby").count() > 0) {
					ageTextView.setText(senderInfo.getJsonForKey("baby").getStringForKey("age_str"));
				} else {
					ageTextView.setText("");
				}
				
				ctimeTextView.setText(KXTextUtil.formatTimestamp(json.getLongForKey("ctime")*1000L));
				// `position` is the index inside the loaded window, so adding `mPagingBase` gives
				// the absolute index and +1 makes it 1-based. For example, the first row of a
				// window at base 40 reads "41F".
				String floorString = String.format("%dF", mHoldingItemWrapper.position+mPagingBase+1);
				floorTextView.setText(floorString);
				// Only the first photo of a reply is shown. It is sized to 240 design dp wide with
				// a height computed from the photo data, and loaded at a quarter of the screen
				// width.
				KXJson photoArray = json.getJsonForKey("pic_info");
				if (photoArray.count() > 0) {
					KXJson photoJson = photoArray.getJsonForIndex(0);
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)photoContainer.getLayoutParams();
					layoutParams.width = KBLocalDisplay.getScaledWidthPixelsByDesignDP(240);
					layoutParams.height = KBForumMan.calPhotoHeight(240, photoJson);
					photoContainer.setLayoutParams(layoutParams);
					String imageURL = KXImageManager.getUrlFit(photoJson.getStringForKey("url"), KBLocalDisplay.SCREEN_WIDTH_PIXELS/4);
					ImageLoader.getInstance().displayImage(imageURL, photoContainer, ImageLoaderMan.noSaveOptions);
					photoContainer.setVisibility(View.VISIBLE);
					// The viewer gets the full photo url, not the size-fitted one used for the
					// thumbnail.
					final ArrayList<String> urlList = new ArrayList<String>();
					urlList.add(photoJson.getStringForKey("url"));
					photoContainer.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v)
						{
							KBViewPhotoFragment.showUrls(getContext(), urlList, 0);
						}
					});
				} else {
					photoContainer.setVisibility(View.GONE);
				}
			}//showHoldingItemWrapper
		}

		@Override
		public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int index, KXJson data)
		{
			return new InnerItemDataWrapper(index, data);
		}

		private class InnerItemDataWrapper extends
				KBListViewItemDataWrapperBase<KXJson>
		{

			public InnerItemDataWrapper(int position, KXJson data) {
				super(position, data);
			}

			@Override
			public void preProcess()
			{
			}
		}//class InnerItemDataWrapper


		@Override
		public void onRequestData(KBListDataProvider.RequestType mRequestType) {
			LogUtil.w(this, "onRequestData");
		}

		/**
		 * A pending selection is applied 200 ms later so the list has laid out the new rows first.
		 * The value is copied into `sel` because the field is reset to -1 before the runnable
		 * runs.
		 */
		@Override
		public void onRequestDataSucc()
		{
			if (mPagingSelection != -1) {
				final int sel = mPagingSelection;
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mViewHolder.getListViewContainer().getListView().setSelection(sel);
					}
				}, 200);
				mPagingSelection = -1;
			}
		}	
		
		/**
		 * Starts a reply to a specific reply. The hint text, for example the floor and the
		 * sender's nickname, is stored in `mReplyToString`, and `handleSubmit` prefixes it to the
		 * posted content.
		 */
		private void performReplyTo(InnerItemDataWrapper itemWrapper) {
			int floor = itemWrapper.position + mPagingBase + 1;
			String senderName = itemWrapper.getRawData().getJsonForKey("sender_info").getStringForKey("nick_name");
			String replyToString = getString(R.string.forum_topic_detail_reply_to, floor, senderName);
			mReplyToString = replyToString;
			// Cancels the pending footer swap, so the page bar cannot reappear over the input box
			// that is being opened.
			mHandler.removeCallbacks(mHideShowRunnable);
			mPagingView.setVisibility(View.GONE);
			mInputBox.setVisibility(View.VISIBLE);
			mReplyToId = itemWrapper.getRawData().getIntForKey("reply_id");
			mInputBox.setHint(replyToString);
			mInputBox.showLast();
			// +1 because row 0 of the list is the topic header view.
			mViewHolder.getListViewContainer().getListView().setSelection(itemWrapper.position+1);		
		}//performReplyTo 
		
		/**
		 * After the user confirms, asks the server to delete the reply. On success with no error
		 * object, the row's underlying map is overwritten in place with the returned data, so the
		 * same wrapper redraws in its new state without a reload.
		 */
		private void performReplyDelete(final InnerItemDataWrapper itemWrapper) {
			if (itemWrapper != null && itemWrapper.getRawData() != null) {
				final KXJson json = itemWrapper.getRawData();
				new AlertDialog.Builder(getContext()).setMessage(R.string.forum_topic_reply_delete_hint)
				.setPositiveButton(R.string.ok,
		                new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   AfterRequestHandler handler = new AfterRequestHandler() {
								
								@Override
								public void afterRequest(Boolean succeed, KXJson retRawData) {
									if (succeed && retRawData != null) {
										KXJson dataJson = retRawData.getJsonForKey("data");
										if (dataJson != null) {
											KXJson errorJson = dataJson.getJsonForKey("error");
											if (errorJson.count() > 0) {
												showToast(errorJson.getStringForKey("msg"));
											} else {
												showToast(R.string.forum_topic_reply_delete_succeed);												
												// The in-place replacement happens only when both
												// the row's data and the response data are maps.
												// Otherwise the toast is shown but the row is not
												// redrawn.
												if (json.json instanceof Map && dataJson.json instanceof Map) {
													((Map)json.json).clear();
													((Map)json.json).putAll((Map)dataJson.json);
													mViewManager.notifyDataSetChanged();
												}
											}
										}
									}
								}
							};
		                	KBForumTopicOperateData.operateReply(mPassedJson.getStringForKey("topic_id"), 
		                			mPassedJson.getStringForKey("sect_id"), 
		                			json.getStringForKey("reply_id"), 
		                			KBForumConsts.ReplyOperateTypeDelete, 
		                			handler);
		                   }
		               })
		           .setNegativeButton(R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.dismiss();
		                   }
		               }).show();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}

		@Override
		public void onCommit(String text) {
			handleSubmit(text);
		}

		@Override
		public void onTextChange(String text) {
		}

		/**
		 * Tapping the dimmed wheel container dismisses it. The OK button jumps to the wheel's
		 * item, whose 0-based index equals the page index because the wheel lists pages from 1 to
		 * the total.
		 */
		@Override
		public void onClick(View v)
		{
			if (v.equals(mWheelViewContainer)) {
				mWheelViewContainer.setVisibility(View.GONE);
			} else if (v.equals(mWheelOKButton)){
				mPagingView.setCurrentPage(mWheelView.getCurrentItem());
				mWheelViewContainer.setVisibility(View.GONE);
			} else if (v.equals(mPhotoButton)) {
				handleUploadPhotoOptions();
			} else if (v.equals(mPhotoTextView)) {
				handleDelPhoto();
			} else if (v.equals(mPhotoView)) {
				handleUploadPhotoOptions();
			} else if (v.equals(mAnonymousButton) || v.equals(mAnonymousText)) {
				// The button's selected state is the source of truth, and `mIsAnonymous` mirrors
				// it as 1 or 0 for submission.
				mAnonymousButton.setSelected(!mAnonymousButton.isSelected());
				mIsAnonymous = mAnonymousButton.isSelected() ? 1 : 0;
			} 
		}

		/**
		 * Offers two photo sources. The camera path registers this fragment with `KBImageMan` so
		 * `onCapSucc` receives the bitmap. The album path pushes a picker that pops back here with
		 * code 100, which `onBack` handles.
		 */
		private void handleUploadPhotoOptions() {
			if (getContext() == null) return;
			ActionSheet actionSheet = new ActionSheet(getContext());	
			actionSheet.addAction(getContext().getString(R.string.action_sheet_take_photo), new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						try {
							KBImageMan.imageManListener = KBForumTopicDetailFragment.this;
							KBImageMan.capture(KBImageMan.ImageManCode.ForumReplyPhoto.ordinal());
						} catch (Exception e) {
							LogUtil.e(this, e.toString());
						}		
					}
				});
				
				actionSheet.addAction(getContext().getString(R.string.action_sheet_use_exist), new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						if (getContext() == null) return;
						pushFragmentToPushStack(KBAlbumSelectBulkFragment.class, new KBAlbumSelectBulkFragment.PhotoSelectionListener() {
								
								@Override
								public void onPhotoSel(Object data)
								{
									@SuppressWarnings("unchecked")
									ArrayList<String> files = (ArrayList<String>)data;
									if (files != null && files.size() > 0) {
										// Only the first selected file is used; its path travels
										// as the packet data.
										getContext().popToFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, 
												KBForumTopicDetailFragment.class, 
												R.id.fragment_push_space, 
												files.get(0), 
												100, 
												true));
									}
								}
								
								@Override
								public void onAlbumSel(Object data)
								{
								}
							}, true, KBAlbumSelectPhotosFragment.FORUM_TOPIC);
						
					}
				});
			actionSheet.show();
		}

		/**
		 * When the target page's first reply already lies in the loaded window [`mPagingBase`,
		 * `mPagingBase`+count), the list only scrolls. The next page is appended through
		 * load-more. Any other page replaces the window with one starting at that page. With a
		 * page size of 20, base 0 and 40 replies loaded: page 1 selects row 21; page 2 appends and
		 * later selects row 41; page 5 reloads from start 100 and selects row 1.
		 */
		@Override
		public void onSwitchToPage(int newPage, int page)
		{
			int pageSize = mPagingView.getPageSize();
			int start = newPage * pageSize;
			int localCnt = mViewManager.getCount();
			int localEnd = mPagingBase + localCnt;
			if (start >= mPagingBase 
					&& start < localEnd) {
				mViewHolder.getListViewContainer().getListView().setSelection(start-mPagingBase+1);
			} else {
				if (newPage == page + 1) {
					mPagingSelection = start-mPagingBase+1;
					mViewManager.requestMoreData();
				} else {
					mPagingBase = start;
					mPagingSelection = 1;
					mNeedCustomStart = true;
					mViewManager.requestLatestData();
				}
			}
			// Restarts the 3-second timer that swaps the page bar back to the input box.
			bottomOnScrollStop();
		}

		/**
		 * Same as a page switch, but keyed on an absolute reply position. If the position is
		 * outside the window, the window is reset to its page's start. With a page size of 20 and
		 * position 57 on page 2, the base becomes 40 and row 18 is selected after loading.
		 */
		@Override
		public void onSwitchToPosition(int newPage, int page, int position)
		{
			int pageSize = mPagingView.getPageSize();
			int start = newPage * pageSize;
			int localCnt = mViewManager.getCount();
			int localEnd = mPagingBase + localCnt;
			if (position >= mPagingBase
					&& position < localEnd) {
				mViewHolder.getListViewContainer().getListView().setSelection(position-mPagingBase+1);
			} else {
				mPagingBase = start;
				mPagingSelection = position-start+1;
				mNeedCustomStart = true;
				mViewManager.requestLatestData();
			}
			bottomOnScrollStop();
		}

		/**
		 * Raises the page wheel above the list and sets it to the current page before showing it.
		 */
		@Override
		public void onPagingClick(int current, int total)
		{
			mViewGroup.bringChildToFront(mWheelViewContainer);
			mWheelView.setCurrentItem(mPagingView.getCurrentPage());
			mWheelViewContainer.setVisibility(View.VISIBLE);
		}

		/**
		 * The photo and anonymous accessory row is visible only while the input box's text field
		 * has focus.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			LogUtil.w("focus", String.valueOf(hasFocus));
			if (hasFocus) mAccLayout.setVisibility(View.VISIBLE);
			else mAccLayout.setVisibility(View.INVISIBLE);
		}		
	}//class Controller
	
	private KBPtrListViewHolder mViewHolder;
	private KBPtrListViewManager mViewManager;
	private Controller mController;
	private ViewGroup mHeaderViewGroup;
	private InputBox mInputBox;
	private RelativeLayout mAccLayout;
	private ImageView mPhotoView;
	private SimpleButton mPhotoButton;
	private ImageButton mAnonymousButton;
	private TextView mAnonymousText;
	private TextView mPhotoTextView;
	private KXJson mPassedJson;
	private WheelView mWheelView;
	private SimpleButton mWheelOKButton;
	private PagingView mPagingView;
	private RelativeLayout mWheelViewContainer;
	/**
	 * 0 means a reply to the topic itself. It is sent as `to_reply_id` and reset by `hideInputBox`
	 * and `handleSubmit`.
	 */
	private int mReplyToId = 0;
	private int mIsAnonymous;
	private String mReplyToString = "";
	/**
	 * Local path of the compressed attached photo, or null when none is attached; `handleDelPhoto`
	 * does nothing while it is null.
	 */
	private String mPhotoUrl;
	/**
	 * Absolute index of the first reply held in the list. Floors, request offsets and paging
	 * positions are all computed relative to it.
	 */
	private int mPagingBase = 0;
	private TextView mTitileTextView;
	private TextView mDetailTextView;
	private ImageView mImageView;
	private boolean mNeedCustomStart = false;
	/**
	 * List row to select after the next successful load, counted with the header as row 0, or -1
	 * for none.
	 */
	private int mPagingSelection = -1;
	/**
	 * Absolute reply position that the page bar should move to after the next `refreshData`, or -1
	 * for none. `handleSubmit` sets it so the view lands on the new reply.
	 */
	private int mScrollToPosition = -1;
	
	
	/**
	 * Falls back to the app name when the header title has not been bound yet or is empty.
	 */
	public String getShareTitle()
	{
		String title = null;
		if (mTitileTextView != null) {
			title = mTitileTextView.getText().toString();
		}
		if (title == null || title.length() <= 0) {
			title = getContext().getString(R.string.app_name);
		}
		return title;
	}
	
	/**
	 * May return null when the header has not been bound.
	 */
	public String getShareDesc()
	{
		String desc = null;
		if (mDetailTextView != null) {
			desc = mDetailTextView.getText().toString();
		}
		return desc;
	}
	
	/**
	 * Returns the header photo's bitmap. It assumes the image view's drawable is a
	 * `BitmapDrawable`.
	 */
	public Bitmap getShareBitmap()
	{
		Bitmap image = null;
		if (mImageView != null && mImageView.getDrawable() != null) {
			image = ((BitmapDrawable)mImageView.getDrawable()).getBitmap();
		}	
		return image;
	}
	
	/**
	 * The json becomes `mDataIn`. It must carry `topic_id` and `sect_id`, because `refreshData`
	 * reads them to fetch the topic.
	 */
	public static void show(OTFragmentActivity context, KXJson data) {
		 context.pushFragmentToPushStack(KBForumTopicDetailFragment.class, data, true);
	}
	
	/**
	 * Fetches the topic first and opens the fragment with the response's `topic` object. On
	 * failure nothing is shown.
	 */
	public static void show(final OTFragmentActivity context, String topicID, String sect_id) {
		 KBForumTopicData.getTopicInfo(topicID, sect_id, new AfterRequestHandler() {
			
			@Override
			public void afterRequest(Boolean succeed, KXJson retRawData) {
				if (succeed) {
					show(context, retRawData.getJsonForKey("topic"));
				}
			}
		});
	}
	    
    @Override
	protected int getLayoutId() {
		return R.layout.forum_topic_detail;
	}
    
    /**
     * Order matters here. `mPassedJson` must be set before `showHeader`, and the header must be
     * populated before it is added to the list. `refreshPaging` runs before any reply data exists,
     * using the `reply_num` of the passed json.
     */
    @Override
	protected void initialize(ViewGroup viewGroup) {		
		mPassedJson = (KXJson)mDataIn;	
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mInputBox = (InputBox)viewGroup.findViewById(R.id.forum_topic_detail_footer_input_box);
		mPagingView = (PagingView)viewGroup.findViewById(R.id.forum_topic_detail_footer_pager);
		mHeaderViewGroup = (ViewGroup)inflater.inflate(R.layout.forum_topic_detail_header, null);
		showHeader(mPassedJson);
		setTitle(getString(R.string.forum_topic_detail_title));
		enableDefaultBackStackButton();
		setBarButton(new MoreClickListener(), R.drawable.btn_topbar_more, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);
		mController = new Controller();
		mViewHolder = new KBPtrListViewHolder(getContext());
		mViewHolder.getListViewContainer().getListView().setOnItemClickListener(mController);
		mViewHolder.getListViewContainer().getListView().addHeaderView(mHeaderViewGroup);
		
		// Any touch on the list closes the input box and drops the reply target. Returning false
		// lets the list still scroll and handle clicks.
		mViewHolder.getListViewContainer().getListView().setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				hideInputBox();
				return false;
			}
		});
		mViewHolder.getListViewContainer().setListScrollListener(this);
		// The list is placed between the title bar and the input box, so it never sits under the
		// footer.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.common_title);
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.forum_topic_detail_footer_input_box);
		viewGroup.addView(mViewHolder.getContentView(), layoutParams);
		
		mAccLayout = (RelativeLayout)viewGroup.findViewById(R.id.forum_topic_detail_footer_acc);
		viewGroup.bringChildToFront(mAccLayout);
		mPhotoView = (ImageView)mAccLayout.findViewById(R.id.forum_topic_detail_footer_photo);
		mPhotoTextView = (TextView)mAccLayout.findViewById(R.id.forum_topic_detail_footer_photo_text);
		mPhotoButton = (SimpleButton)mAccLayout.findViewById(R.id.forum_topic_detail_footer_photo_btn);
		mAnonymousButton = (ImageButton)mAccLayout.findViewById(R.id.forum_topic_detail_footer_anonymousbtn);
		mAnonymousText = (TextView)mAccLayout.findViewById(R.id.forum_topic_detail_footer_anonymoustext);
		mPhotoButton.setOnClickListener(mController);
		mAnonymousButton.setOnClickListener(mController);
		mAnonymousText.setOnClickListener(mController);
		mPhotoView.setOnClickListener(mController);
		mPhotoTextView.setOnClickListener(mController);
		mInputBox.setInputBoxHandler(mController);
		mInputBox.getEditText().setOnFocusChangeListener(mController);
		
		refreshPaging();

		// The view manager is created last, and its data arrives in `onStart`.
		mViewManager = new InnerListViewManager(mViewHolder, "KBForumTopicData", DataIdType.Forum_ReplyList, mController);		
	}

	@Override
	public void onStart()
	{
		// The reload runs on every start, so returning from another screen shows the first page
		// again with fresh counts.
		super.onStart();
		refreshData();
	}
	
	@Override
	public void onDestroy() {
		// Clears the manager and image-helper references to this fragment so they stop calling
		// back after destruction.
		mViewManager.clearObserver();
		KBImageMan.imageManListener = null;
		KBForumMan.getInstance().operateListener = null;
		super.onDestroy();
	}
    
	/**
	 * Resets the window to offset 0. One request returns the topic, the viewer's role and the
	 * first reply page. On failure nothing changes.
	 */
	private void refreshData() {
		mPagingBase = 0;
		AfterRequestHandler handler = new AfterRequestHandler() {

			@Override
			public void afterRequest(Boolean succeed, KXJson retRawData)
			{
				if (!succeed) return;
				KXJson replyJson = retRawData.getJsonForKey("reply");
				@SuppressWarnings("unchecked")
				ArrayList<Object> replyList = (ArrayList<Object>)replyJson.getJsonForKey("data").json;
				boolean hasMore = replyJson.getIntForKey("has_more") == 1;
				// `mPassedJson` is replaced by the fresh topic, so later requests and `reply_num`
				// use server values. The viewer's section role is stored on it for the
				// delete-button check.
				mPassedJson = retRawData.getJsonForKey("topic");
				mPassedJson.putForKey("section_role", retRawData.getJsonForKey("user").getStringForKey("section_role"));
				// List and paging views are updated only while the fragment is still attached to
				// an activity; the header is rebound regardless.
				if (getContext() != null) {
					mViewManager.showData(replyList, hasMore);
					refreshPaging();
				}
				showHeader(mPassedJson);	
				// After a submission, waits 300 ms for the list to settle and then moves the page
				// bar to the new reply's position, clearing the request.
				if (mScrollToPosition != -1) {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mPagingView.setCurrentPosition(mScrollToPosition, true);
							mScrollToPosition = -1;
						}
					}, 300);
				}
			}
			
		};
		KBForumTopicData.getTopicInfo(mPassedJson.getStringForKey("topic_id"), mPassedJson.getStringForKey("sect_id"), handler);	
	}
	
	/**
	 * Resets the page bar to page 0 using the topic's `reply_num` and rebuilds the page wheel to
	 * list pages from 1 to the total page count. It is skipped while detached.
	 */
	private void refreshPaging() {
		if (getContext() != null) {
			mPagingView.setTotalNum(mPassedJson.getIntForKey("reply_num"));
			mPagingView.setCurrentPage(0);
			mPagingView.setPagingListener(mController);
			mWheelView = (WheelView)mViewGroup.findViewById(R.id.forum_topic_detail_wheelview);
			mWheelViewContainer = (RelativeLayout)mViewGroup.findViewById(R.id.forum_topic_detail_wheelview_container);
			mWheelOKButton = (SimpleButton)mViewGroup.findViewById(R.id.forum_topic_detail_wheelview_button);
			mWheelOKButton.setOnClickListener(mController);
			mWheelViewContainer.setOnClickListener(mController);
			mWheelView.setViewAdapter(new NumericWheelAdapter(getContext(), 1, mPagingView.getTotalPage()));
		}
	}

	@Override
	public OTFragmentActivity.CommunicationPacket onLeave() {
		// Hides the soft keyboard when leaving and returns no packet to the previous fragment.
		hideKeyboardForCurrentFocus();	
		return null;
	}
	
	/**
	 * Binds topic json to the header. The title, detail and photo views are kept in fields because
	 * the share getters read them.
	 */
	private void showHeader(KXJson json) {
		KBAvatarView avatarView = (KBAvatarView)mHeaderViewGroup.findViewById(R.id.forum_topic_detail_left_icon);
		mTitileTextView = (TextView)mHeaderViewGroup.findViewById(R.id.forum_topic_detail_text_title);
		TextView nameTextView = (TextView)mHeaderViewGroup.findViewById(R.id.forum_topic_detail_text_name);
		TextView ageTextView = (TextView)mHeaderViewGroup.findViewById(R.id.forum_topic_detail_text_age);
		mDetailTextView = (TextView)mHeaderViewGroup.findViewById(R.id.forum_topic_detail_text_detail);
		mImageView = (ImageView)mHeaderViewGroup.findViewById(R.id.forum_topic_detail_photo_container);
		TextView ctimeTextView = (TextView)mHeaderViewGroup.findViewById(R.id.forum_topic_detail_text_ctime);
		if (json.getIntForKey("anonymous") == 1) {
			avatarView.setTouchEnable(false);
			ageTextView.setVisibility(View.INVISIBLE);
		} else {
			avatarView.setTouchEnable(true);
			ageTextView.setVisibility(View.VISIBLE);
		}
		TextView starTextView = (TextView)mHeaderViewGroup.findViewById(R.id.bg_bbs_topic_detail_text_star);
		TextView replyTextView = (TextView)mHeaderViewGroup.findViewById(R.id.bg_bbs_topic_detail_text_replynum);
		KXJson senderInfo = json.getJsonForKey("sender_info");
		avatarView.setUser(senderInfo.getIntForKey("gender"), KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(37)), KBAvatarView.AvatarType.RoundRect);
		RichTextViewHolder richTextViewHolder = RichTextViewHolder.createFromJSONString(json.getStringForKey("title"));
		richTextViewHolder.renderTextView(mTitileTextView);
		richTextViewHolder = RichTextViewHolder.createFromJSONString(json.getJsonForKey("content").getStringForKey("word"));
		richTextViewHolder.renderTextView(mDetailTextView);
		// Clickable accessories are embedded in the text as #{json}#
		ClickableTextParser.getInstance().parse(mDetailTextView, mDetailTextView.getText().toString(), "#\\{.*?\\}#", new ClickableTextParser.IParser() {
			
			@Override
			public ClickableTextParser.ParseResult parseMatch(String src) {
				// The two characters at each end of the match are dropped before JSON parsing.
				// When the result is a non-empty object, its `name` becomes the visible text and
				// the parsed object is kept on the span; otherwise the result stays empty.
				Object accessory = JSONValue.parse(src.substring(2, src.length() - 2));
				ClickableTextParser.ParseResult result = new ClickableTextParser.ParseResult();
				KXJson accessoryJson = KXJson.createJson(accessory);
				if (accessoryJson != null && accessoryJson.count() > 0) {
					result.content = accessoryJson.getStringForKey("name");
					result.obj = accessory;
				}
				return result;
			}
		}, new ClickableTextParser.IClickSpan() {
			
			@Override
			public void onClick(ClickableTextParser.ClickSpan span) {
				KXJson accessoryJson = KXJson.createJson(span.accessory);
				if (accessoryJson != null && accessoryJson.count() > 0) {
					KXJson conf = accessoryJson.getJsonForKey("conf");
					if (conf != null && conf.count() > 0) {
						// The link's conf type chooses between a trusted web view and an ordinary
						// web fragment; other types do nothing on tap.
						int type = conf.getIntForKey("type");
						String title = conf.getStringForKey("name");
						String url = conf.getStringForKey("url");
						if (type == ClickThroughMan.ClickThroughTypeTrustedURL) {
							ShortCutMan.showWebViewTrusted(url, title, HybridCallMan.getInstance());
						} else if (type == ClickThroughMan.ClickThroughTypeURL) {
							KBWebViewFragment.show(KBMainViewActivity.INSTANCE, url, HybridCallMan.getInstance(), title);
						}
					}
				}
			}
		});
		ImageView bannerView = (ImageView)mHeaderViewGroup.findViewById(R.id.forum_topic_detail_item_banner);
		// -1 means the topic has no banner, and the image is cleared so a previous banner does not
		// linger.
		int bannerId = KBForumMan.calTopicBanner(json);
		if (bannerId != -1) {
			bannerView.setImageResource(bannerId);
		} else {
			bannerView.setImageBitmap(null);
		}
		nameTextView.setText(senderInfo.getStringForKey("nick_name"));
		if (senderInfo.getJsonForKey("baby").count() > 0) {
			ageTextView.setText(senderInfo.getJsonForKey("baby").getStringForKey("age_str"));
		}
		ctimeTextView.setText(KXTextUtil.formatTimestamp(json.getLongForKey("ctime")*1000L));
		starTextView.setText(json.getStringForKey("fav_num"));
		replyTextView.setText(json.getStringForKey("reply_num"));
		KXJson photoArray = json.getJsonForKey("pic_info");
		// Same single-photo handling as in reply rows, but at 280 design dp wide.
		if (photoArray.count() > 0) {
			KXJson photoJson = photoArray.getJsonForIndex(0);
			String imageURL = KXImageManager.getUrlFit(photoJson.getStringForKey("url"), KBLocalDisplay.SCREEN_WIDTH_PIXELS/4);
			ImageLoader.getInstance().displayImage(imageURL, mImageView, ImageLoaderMan.noSaveOptions);
			final ArrayList<String> urlList = new ArrayList<String>();
			urlList.add(photoJson.getStringForKey("url"));
			mImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					KBViewPhotoFragment.showUrls(getContext(), urlList, 0);
				}
			});
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mImageView.getLayoutParams();
			layoutParams.width = KBLocalDisplay.getScaledWidthPixelsByDesignDP(280);
			layoutParams.height = KBForumMan.calPhotoHeight(280, photoJson);
			mImageView.setLayoutParams(layoutParams);
			mImageView.setVisibility(View.VISIBLE);
		} else {
			mImageView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCapSucc(Bitmap bitmap) {
		mPhotoUrl = KBImageMan.compressAndSave(bitmap, 500, 80);
		ImageLoader.getInstance().displayImage("file://"+mPhotoUrl, mPhotoView);
		mPhotoView.setVisibility(View.VISIBLE);
		mPhotoButton.setVisibility(View.INVISIBLE);
		mPhotoTextView.setText(getString(R.string.forum_topic_create_delphoto));
		mInputBox.showLast();	
	}

	@Override
	public void onCropSucc() {
	}
	
	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		if (protocol == null)
			return;
		// Code 100 is the album picker's return. The packet data is the chosen file path, which is
		// compressed and saved before being previewed the same way as a camera photo.
		if (protocol.code == 100)
		{
			mPhotoUrl = (String) protocol.data;
			mPhotoUrl = KBImageMan.compressAndSave(mPhotoUrl, 500, 80);
			ImageLoader.getInstance().displayImage("file://"+mPhotoUrl, mPhotoView);
			mPhotoView.setVisibility(View.VISIBLE);
			mPhotoButton.setVisibility(View.INVISIBLE);
			mPhotoTextView.setText(getString(R.string.forum_topic_create_delphoto));
			mInputBox.showLast();	
		}
	}
	
	/**
	 * Besides hiding the box, this drops any reply target, so the next submission is a reply to
	 * the topic.
	 */
	public void hideInputBox() {
		mInputBox.hide();
		mInputBox.setHint("");
		mReplyToId = 0;
		mReplyToString = "";
		mInputBox.getEditText().clearFocus();
	}
	
	private void handleSubmit(String replyString)
	{
		// Empty text is ignored and nothing is sent.
		if (replyString == null || replyString.length() == 0) return;
		HashMap<String, String> data = new HashMap<String, String>();
		
		data.put("content", mReplyToString.length() > 0 ? (mReplyToString+replyString) : replyString);
		data.put("anonymous", String.valueOf(mIsAnonymous));
		data.put("to_reply_id", String.valueOf(mReplyToId));
		data.put("sect_id", mPassedJson.getStringForKey("sect_id"));
		data.put("topic_id", mPassedJson.getStringForKey("topic_id"));
		
		// The photo path is captured before `doDelPhoto` clears it. This lets the form reset
		// immediately while the upload still gets the file.
		String photoURL = mPhotoUrl;
		
		mReplyToId = 0;
		mReplyToString = "";
		mIsAnonymous = 0;
		mAnonymousButton.setSelected(false);
		doDelPhoto();
		hideInputBox();
		mInputBox.clear();
		
		// Whether or not the request succeeds, the topic's old reply count is recorded as the
		// target position and the data is reloaded. With 25 replies before submitting, the view
		// moves to position 25, the new reply's 0-based index.
		KBForumTopicData.createReply(data, photoURL, new AfterRequestHandler() {
			
			@Override
			public void afterRequest(Boolean succeed, KXJson retRawData)
			{
				mScrollToPosition = mPassedJson.getIntForKey("reply_num");
				refreshData();
			}
		});
	}
	
	/**
	 * Asks for confirmation before removing the attached photo; nothing happens when none is
	 * attached.
	 */
	private void handleDelPhoto() {
		if (mPhotoUrl == null) return;
		if (getContext() == null) return;
		FancyDialog.Builder builder = new FancyDialog.Builder(getContext());
		builder.setType(FancyDialog.FancyDialogType.NOTICE).setTitle(getContext().getString(R.string.forum_topic_detail_reply_delete_photo_alert)).setYesBtnWord(getContext().getString(R.string.ok));
		builder.setYesBtnListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDelPhoto();
			}
		});
		builder.setNoBtnWord(R.string.cancel);
		builder.setNoBtnListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();		
	}	
	
	/**
	 * Returns the accessory row to its no-photo state, so the next submission carries no photo.
	 */
	private void doDelPhoto() {
		mPhotoUrl = null;
		mPhotoView.setImageBitmap(null);
		mPhotoView.setVisibility(View.INVISIBLE);
		mPhotoButton.setVisibility(View.VISIBLE);
		mPhotoTextView.setText(getString(R.string.forum_topic_create_addphoto));
	}	
	

	/*----------------------------------------bottom layout display--------------------------------------*/
	private Handler mHandler = new Handler();
	/**
	 * The single pending swap from the page bar back to the input box. Each scheduler removes it
	 * before reposting, so at most one is queued.
	 */
	private Runnable mHideShowRunnable = new Runnable() {
		
		@Override
		public void run() {
			hideAndShow();
		}
	};
	
	/**
	 * While the list scrolls, the page bar replaces the input box and the accessory row.
	 */
	private void bottomOnScrolling() {
		mHandler.removeCallbacks(mHideShowRunnable);
		mPagingView.setVisibility(View.VISIBLE);
		mAccLayout.setVisibility(View.INVISIBLE);
		mInputBox.setVisibility(View.INVISIBLE);
	}
	
	private void bottomOnScrollStop() {
		mHandler.removeCallbacks(mHideShowRunnable);
		// The input box comes back 3 seconds after scrolling or paging stops, unless the timer is
		// restarted first.
		mHandler.postDelayed(mHideShowRunnable, 3000);
	}
	
	private void hideAndShow() {
		mPagingView.setVisibility(View.GONE);
		mAccLayout.setVisibility(View.INVISIBLE);
		mInputBox.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			bottomOnScrollStop();
		} else {
			bottomOnScrolling();
		}
	}

	/**
	 * Row 0 is the header, so when it is visible the page bar shows the window start. Otherwise
	 * base+first+visible-1 is the 1-based number of the last visible reply. For example, base 40
	 * with rows 1 to 5 visible gives 45.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem > 0) {
			mPagingView.setCurrentPosition(mPagingBase+firstVisibleItem+visibleItemCount-1, false);
		} else {
			mPagingView.setCurrentPosition(mPagingBase, false);
		}
	}


	@Override
	public void onOperateSucc(KBForumConsts.OperateType operateType)
	{
		// When the topic itself was deleted, this pops back to the topic list with code 100,
		// because this topic no longer exists. Every other operation reloads the topic.
		if (operateType.equals(KBForumConsts.OperateType.MakeDelete)) {
			if (getContext() != null) {
				getContext().popToFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, 
						KBForumTopicListFragment.class, 
						R.id.fragment_push_space, 
						null, 
						100, 
						true));
			}
		} else {
			refreshData();
		}
	}

	@Override
	public void onFavOperateSucc(KBForumConsts.FavOperateType operateType)
	{
		// Reloads after a favourite change so the header's favourite count is updated.
		refreshData();
	}	

}
