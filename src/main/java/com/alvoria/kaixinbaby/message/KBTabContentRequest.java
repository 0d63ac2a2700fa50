/*
 * Shows a pull-to-refresh list of received request messages and lets the user accept a request,
 * accept it as family, or ignore it. createListViewManager wires a KBPtrListViewManager to
 * ViewControler, which turns each JSON item into a RequestItemDataWrapper and renders it with a
 * RequestItemViewHolder. Each row's process button expands a sub-menu of action buttons. The
 * chosen action marks the item as busy and sends a request through SimpleRequestHelper.
 * ProcessFriendRequestHandler builds that request, then stores the outcome and redraws the row.
 * mLastSubMenuOpenItemWrapper is shared by all holders, so opening one row's sub-menu collapses
 * the one opened before it.
 */
package com.alvoria.kaixinbaby.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.UserInfoMan;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.MessageType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.customview.KBLoadingProgressBar;
import com.alvoria.kaixinbaby.fragment.KBUserHomeFragment;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.kaixinbaby.views.animation.KBAnimatorLayouter;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;

public class KBTabContentRequest extends KBTabContentMessageBase {

	public KBTabContentRequest(Context context) {
		super(context);
		
	}
	
	@Override
	protected KBPtrListViewManager createListViewManager(
			KBPtrListViewHolder listViewHolder) {
		ViewControler controler = new ViewControler();
		// The same controler instance serves as the manager's item controller here and as the
		// click listener below.
		KBPtrListViewManager listViewManager = new KBPtrListViewManager(listViewHolder, "KBMessageData", DataIdType.Message_Request, controler);
		// Tapping a row, outside its buttons, opens the sender's home page.
		listViewHolder.getListViewContainer().getListView().setOnItemClickListener(controler);
		return listViewManager;
	}
	
	public class ViewControler implements ObjectListViewController<KXJson>, AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			 // Row views carry their holder as their tag. The null checks skip rows with no
			 // holder, no bound item or no raw data.
			 RequestItemViewHolder holder = (RequestItemViewHolder)view.getTag();
			 if (holder != null && holder.getHoldingItemWrapper() != null && holder.getHoldingItemWrapper().getRawData() != null){
				 KBUserHomeFragment.show(getContext(), holder.getHoldingItemWrapper().getRawData().getJsonForKey("user"));
			 }
			
		}
		
		/**
		 * Holds the fields parsed once from the item's JSON, plus UI state that must outlive view
		 * recycling, because a holder is rebound to other items as the list scrolls.
		 */
		private class RequestItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson>{
			public int processResult;
			public int type;
			public boolean isRequeting;
			/**
			 * Set in setHoldingItemWrapper to the holder most recently bound to this item; that
			 * holder may since show a different item.
			 */
			public RequestItemViewHolder lastItemHolder;
			public RichTextViewHolder contentRichTextViewHolder;
			public String ctimeStr;
			/**
			 * Remembered per item so a recycled row can restore the expanded or collapsed sub-menu
			 * when rebound.
			 */
			public Boolean isSubMenuOpen = false;
			public Boolean canSetFamily;
			
			public RequestItemDataWrapper(int position, KXJson json){
				super(position, json);
			}

			@Override
			public void preProcess() {
				// Parsing starts every item as not busy.
				isRequeting = false;
				processResult = getRawData().getIntForKey("result");
				type = getRawData().getIntForKey("type");
				contentRichTextViewHolder = RichTextViewHolder.createFromJSONString(getRawData().getStringForKey("content"));
				contentRichTextViewHolder.performDraw(getContext());
				// ctime is in seconds and is scaled to milliseconds for formatting; for example,
				// 1500 becomes 1500000.
				ctimeStr = KXTextUtil.formatTimestamp( getRawData().getLongForKey("ctime") * 1000);
				// Only a value of exactly 1 enables the family option; 0 or any other value
				// disables it.
				canSetFamily = (getRawData().getIntForKey("can_set_family") == 1);
			}
			
			// whether the last holder bound to this item has not been reused for another item
			public Boolean lastItemHolderStillHoldSelf()
			{
				// Matches by position rather than identity, so a holder rebound to another row
				// answers false.
				return (lastItemHolder.getHoldingItemWrapper().position == position);
			}
		}
		
		private class RequestItemViewHolder extends KBListViewItemViewHolderBase<RequestItemDataWrapper>{
			
	    	private KBAvatarView avatarView;
	    	private TextView content;
	    	private TextView ctime;
	    	private Button procesesBtn;
	    	private KBLoadingProgressBar progressBar;
	    	private TextView processResult;
	    	private Button addFamilyButton;
	    	private Button agreeButton;
	    	private Button ignoreButton;
	    	private View mSubMenu;
	    	private KBAnimatorLayouter mAnimatorLayouter;
	    	
			/**
			 * Marks the item busy and redraws at once, so the progress bar replaces the process
			 * button while the request runs. The handler keeps both wrapper and holder so the
			 * reply can check that the holder still shows this item.
			 */
			private void setProcessed(int result)
			{
				mHoldingItemWrapper.isRequeting = true;
				showHoldingItemWrapper();
				ProcessFriendRequestHandler handler = new ProcessFriendRequestHandler( mHoldingItemWrapper , this, result);
				SimpleRequestHelper dataProvider = new SimpleRequestHelper(handler, handler);
		    	dataProvider.query();
			}
			
			private void openSubMenu(boolean useAni)
			{
				if(useAni) {
					mAnimatorLayouter.showWithAnimate(true);
				} else {
					mAnimatorLayouter.show(true);
				}
				// Recorded so a later tap on another row knows which sub-menu to collapse.
				mLastSubMenuOpenItemWrapper = mHoldingItemWrapper; 
				mHoldingItemWrapper.isSubMenuOpen = true;
			}
			
			private void closeSubMenu(boolean useAni)
			{
				if(useAni) {
					mAnimatorLayouter.showWithAnimate(false);
				} else {
					mAnimatorLayouter.show(false);
				}
				mHoldingItemWrapper.isSubMenuOpen = false;
			}
			
			@Override
			public View createView(LayoutInflater inflater,
					RequestItemDataWrapper wrapper) {
				View view = inflater.inflate(R.layout.message_item_request, null);
				avatarView = (KBAvatarView) view.findViewById(R.id.logo_message_notice);
				content = (TextView)view.findViewById(R.id.tv_message_item_request_content);
				ctime = (TextView)view.findViewById(R.id.tv_message_item_request_ctime);
				
				procesesBtn = (Button)view.findViewById(R.id.btn_message_process_request);
				progressBar = (KBLoadingProgressBar) view.findViewById(R.id.loading_request_list_process);
				processResult = (TextView)view.findViewById(R.id.tv_message_process_request_result);
				
				mSubMenu = view.findViewById(R.id.message_item_request_process);
				// show toggles the sub-menu height instantly, while showWithAnimate animates the
				// same change.
				mAnimatorLayouter = KBAnimatorLayouter.makeHeightAnimation(mSubMenu);
				addFamilyButton = (Button)view.findViewById(R.id.btn_message_process_request_agree_add_family);
				agreeButton = (Button)view.findViewById(R.id.btn_message_process_request_agree);
				ignoreButton = (Button)view.findViewById(R.id.btn_message_process_request_ignore);
				
				procesesBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Taps do nothing while the last opened item's request is still in flight.
						if (mLastSubMenuOpenItemWrapper == null || !mLastSubMenuOpenItemWrapper.isRequeting){
						
							// A second tap on the row that owns the open sub-menu toggles it.
							if (mLastSubMenuOpenItemWrapper != null && mLastSubMenuOpenItemWrapper == mHoldingItemWrapper){
								if (mHoldingItemWrapper.isSubMenuOpen )
								{
									closeSubMenu(true);
								}
								else{
									openSubMenu(true);
								}
							}else{
								// For a different row, the previous item's flag is cleared first.
								// Its row is collapsed directly only if its holder still displays
								// it; otherwise the cleared flag takes effect when that item is
								// next bound.
								if (mLastSubMenuOpenItemWrapper != null){
									mLastSubMenuOpenItemWrapper.isSubMenuOpen = false;
									if (mLastSubMenuOpenItemWrapper.lastItemHolderStillHoldSelf()){
										mLastSubMenuOpenItemWrapper.lastItemHolder.closeSubMenu(false);
									}
								}
								
								openSubMenu(true);
							}
						}
					}
				});
				
				addFamilyButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setProcessed(MessageType.requeset_yes_add_family);
					}
				});
				
				agreeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setProcessed(MessageType.requeset_yes_add_friend);
					}
				});
				
				ignoreButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setProcessed(MessageType.requeset_ignore);
					}
				});
				
				return view;
			}
			
			@Override
			public void setHoldingItemWrapper(RequestItemDataWrapper wrapper) {
				super.setHoldingItemWrapper(wrapper);
				// Back-link that lets the click handler collapse this item's row later.
				wrapper.lastItemHolder = this;
			}

			@Override
			public void showHoldingItemWrapper() {
				// Redraws the whole row from the wrapper's state. It is called on binding, when a
				// request starts, and after it finishes.
				KXJson senderInfo = mHoldingItemWrapper.getRawData().getJsonForKey("user");
				avatarView.userJson = senderInfo;
				// Avatar image URL is fitted to 36dp scaled to the screen.
				avatarView.setUser(senderInfo.getIntForKey("gender"), KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)), KBAvatarView.AvatarType.RoundRect);
		  
			
				mHoldingItemWrapper.contentRichTextViewHolder.renderTextView(content);
				ctime.setText(mHoldingItemWrapper.ctimeStr);
				
				
				int type = mHoldingItemWrapper.type;
				// Action controls appear only for received friend or family requests; every other
				// type hides them all below.
				if (type == MessageType.request_friend_request_receive
					|| type == MessageType.request_family_request_receive
						){
					if (  mHoldingItemWrapper.isRequeting ){
						progressBar.setVisibility(View.VISIBLE);
						procesesBtn.setVisibility(View.INVISIBLE);
					}		
					else{
						progressBar.setVisibility(View.INVISIBLE);
						int result = mHoldingItemWrapper.processResult;
						// Unprocessed requests show the process button and hide the status text.
						if (result ==  MessageType.requeset_unprocess){
							procesesBtn.setVisibility(View.VISIBLE);
							processResult.setVisibility(View.INVISIBLE);
							
							// Accept-as-family is offered only on friend requests whose item
							// allows it; family invites never show it.
							if (mHoldingItemWrapper.canSetFamily && type != MessageType.request_family_request_receive){
								addFamilyButton.setVisibility(View.VISIBLE);
							}else{
								addFamilyButton.setVisibility(View.GONE);
							}
							
							// Restored without animation because this runs while rebinding a
							// possibly recycled row.
							if (mHoldingItemWrapper.isSubMenuOpen){
								openSubMenu(false);
							}
							else{
								closeSubMenu(false);
							}
						}
						else{
							// A processed request collapses the sub-menu and shows status text.
							// The ignore result shows the ignored text, and any other result shows
							// the processed text.
							mAnimatorLayouter.show(false);
							procesesBtn.setVisibility(View.INVISIBLE);
							processResult.setVisibility(View.VISIBLE);
							if (result == MessageType.requeset_ignore){
								processResult.setText(R.string.message_request_ignored);
							}else{
								processResult.setText(R.string.message_request_processed);
							}
						}
					}
				}
				else{
					mAnimatorLayouter.show(false);
					progressBar.setVisibility(View.INVISIBLE);
					procesesBtn.setVisibility(View.INVISIBLE);
					processResult.setVisibility(View.INVISIBLE);
				}
				
				
			}
		}

		/**
		 * Shared by all holders: the item whose sub-menu was opened most recently.
		 */
		private RequestItemDataWrapper mLastSubMenuOpenItemWrapper;
		
		private class ProcessFriendRequestHandler implements  PrepareRequestHandler, AfterRequestHandler{
			private RequestItemDataWrapper mItemDataWrapper;
			private RequestItemViewHolder mItemHolder;
			private int result;
			
			public ProcessFriendRequestHandler(RequestItemDataWrapper itemDataWrapper, RequestItemViewHolder holder,	int processResult) {
				mItemDataWrapper = itemDataWrapper;
				mItemHolder = holder;
				result = processResult;
			}
			
			@Override
			public void prepareRequest(KXDataRequest request) {
				// Endpoint comes from message type and action. A friend request maps ignore to
				// later, add-family to agreefamily and anything else to agreefriend, sent by GET.
				// A family invite maps ignore to ignoreinvitefamily and anything else to
				// agreeinvitefamily, sent by POST. Other types leave url and method unset here,
				// but both parameters are always added.
				int type = mItemDataWrapper.type;
				String fromUid = mItemDataWrapper.getRawData().getStringForKey("from_uid");
				String newsId = mItemDataWrapper.getRawData().getStringForKey("news_id");
				
				if (type == MessageType.request_friend_request_receive){
					if (result == MessageType.requeset_ignore){
						request.url = "friend/later.json";
					}
					else if (result == MessageType.requeset_yes_add_family){
						request.url = "friend/agreefamily.json";
					}
					else{
						request.url = "friend/agreefriend.json";
					}
					request.httpMethod = HttpMethod.Get;
				}
				else if (type == MessageType.request_family_request_receive){
					if (result == MessageType.requeset_ignore){
						request.url = "friend/ignoreinvitefamily.json";
					}
					else{
						request.url = "friend/agreeinvitefamily.json";
					}
					request.httpMethod = HttpMethod.Post;
				}
				
				request.requestParams.put("from_uid", fromUid);
				request.requestParams.put("news_id", newsId);
			}

			@Override
			public void afterRequest(Boolean succeed, KXJson retRawData) {
				
				// After a successfully handled family invite, the current user's info is fetched
				// again.
				if (succeed && mItemDataWrapper.type == MessageType.request_family_request_receive){
					UserInfoMan.getInstance().requestUserInfo();
				}
				// The busy flag clears whether or not the call succeeded. On failure,
				// processResult is left as it was, so the row shows its controls again.
				mItemDataWrapper.isRequeting = false;
				if (succeed){
					mItemDataWrapper.processResult = result;
					// Also written into the raw JSON, because preProcess reads "result" from there
					// if the item is parsed again.
					mItemDataWrapper.getRawData().putForKey("result", result);
				}
				// Notifies the list's data provider that its data changed.
				mListViewManager.getDataProvider().submitDataListChange();
				// Redraws only if the holder is still bound to this item; otherwise the new state
				// shows when the item is next bound.
				if (mItemHolder.getHoldingItemWrapper() == mItemDataWrapper){
					mItemHolder.closeSubMenu(false);
					mItemHolder.showHoldingItemWrapper();
				}
			}
		}
		
		@Override
		public KBListViewItemDataWrapperBase createItemWrapper(int position,
				KXJson object) {
			return new RequestItemDataWrapper(position, object);
		}

		/**
		 * No extra work is done when the list requests or receives data.
		 */
		@Override
		public void onRequestData(KBListDataProvider.RequestType requestType) {
		
		}

		@Override
		public void onRequestDataSucc() {
			
		}

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new RequestItemViewHolder();
		}
		
	}

	
}
