/*
 * Runs a friend-search screen: the user types a keyword, the results come back as a paged list,
 * and each row can send a friend request. One controller is shared by the search bar and the list
 * manager. Its querySerach stores the keyword and restarts the list, and prepareDataTask puts that
 * keyword into every request. Each result row wraps its JSON in a wrapper that extracts the
 * fields, and a holder draws the row. The right side of a row shows a spinner while a request is
 * pending, a tip once the user is requested or related, and otherwise a request button.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.KBFriend;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.customview.KBLoadingProgressBar;
import com.alvoria.kaixinbaby.datamodel.KBFriendActData;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.KBUtils;
import com.alvoria.kaixinbaby.util.KBViewUtils;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.list.KBListViewContainer;
import com.alvoria.kaixinbaby.views.search.SearchBar;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

public class KBFriendAddBySearch extends IKFragment
{
   @Override
   protected int getLayoutId()
   {
      return R.layout.friend_add_by_search_fragment;
   }
   
   @Override
   protected void initialize(ViewGroup container)
   {
      setTitle(getContext().getString(R.string.friend_add_friend_search));
   	enableDefaultBackStackButton();
   	
   	// Inflated with a null parent, so its layout comes only from the centred RelativeLayout params
   	// handed to setCustomNoMoreView below.
   	View noResultView = LayoutInflater.from(getContext()).inflate(R.layout.friend_search_no_result, null);
      RelativeLayout.LayoutParams footerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                              RelativeLayout.LayoutParams.WRAP_CONTENT);
      footerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
   
      // The same controller instance goes to both the list manager and the search bar, so the
      // keyword saved in querySerach is the one prepareDataTask later reads. The method is
      // protected, so a subclass can supply a different controller.
      FindFriendBySearchViewController controller = getController();
      
      mListView = (KBListViewContainer) container.findViewById(R.id.lv_friend_serach_list_view);
      mListView.setCustomNoMoreView(noResultView, footerLayoutParams);
      // Hidden at first so the no-result view is not shown before any search has run.
      mListView.hideFooterView();
      
      // The controller serves both as the request preparer and as the factory for row holders and
      // wrappers for the Friend_Search data id.
      mListViewManager = new KBListViewManager(mListView, "KBFriendCommonListData",
      		DataIdType.Friend_Search, controller);
      
      mSearchBar = (SearchBar) container.findViewById(R.id.serach_bar_search_friend);
      mSearchBar.setOnQuerySearchHandler(controller);
   	
      // Makes the fragment's root fill its FrameLayout parent in both directions.
      FrameLayout.LayoutParams lyp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      container.setLayoutParams(lyp);
   }
   
   protected FindFriendBySearchViewController getController()
   {
   	return new FindFriendBySearchViewController();
   }
   
   @Override
   public void onStart()
   {
   	super.onStart(); 
   	
   	// The keyboard is raised 1000 ms after start rather than at once; mSearchBar is read only when
   	// the runnable fires.
   	KBUtils.performDelay(1000, new Runnable() {
			@Override
			public void run()
			{
				showKeyboardAtView(mSearchBar.getInputTextView());
			}
		});
   	
   }

   @Override
   public void onDetach()
   {
   	// Closes the soft keyboard before the fragment detaches, so it does not stay open over the
   	// next screen.
   	KBViewUtils.hideInputMethod(getContext(), mSearchBar.getInputTextView());
   	super.onDetach();
   }
   
   @Override
   public void onDestroy()
   {
   	// Observers are cleared before super.onDestroy, so the manager stops calling back into this
   	// fragment's views.
   	mListViewManager.clearObserver();
   	super.onDestroy();
   }
   
	protected class FindFriendBySearchViewController 
	implements SearchBar.OnQuerySearchHandler,
			KBListViewManager.PrepareListRequestHandler,
			ObjectListViewController<KXJson>
	{
		/**
		 * Null until the first search, so a request prepared before any query carries a null
		 * keyword.
		 */
		private String mQueryString;
		
		@Override
		public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask)
		{
			// Runs for every request type, so loading further pages keeps using the keyword of the
			// last search.
			dataTask.args.put("keyword", mQueryString);
		}

		@Override
		public void onRequestData(KBListDataProvider.RequestType type)
		{
		}

		@Override
		public void onRequestDataSucc()
		{
		}

		@Override
		public void onQueryClear()
		{
			
		}

		@Override
		public void querySerach(String txt)
		{
			// The keyword is saved first so the task args carry it. clearData then drops the rows
			// of the previous keyword before the fresh request, so old and new results never mix.
			mQueryString = txt;
			mListViewManager.clearData();
			mListViewManager.requestLatestData();
		}

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder()
		{
			 return new FindFriendBySearchInnerItemHolder();
		}

		@Override
		public KBListViewItemDataWrapperBase createItemWrapper(int position, KXJson data)
		{
			return new FindFriendBySearchInnerItemWrapper(position, data);
		}
		
		protected class FindFriendBySearchInnerItemWrapper extends KBListViewItemDataWrapperBase<KXJson>
		{
			public String nickName;
			public String description;
			/**
			 * Request state is kept per item on the wrapper rather than on the holder, and the
			 * holder reads it again each time it redraws.
			 */
			public boolean requested = false;
			public boolean isRequesting = false;
			public int friendStatus = 0;
			
			public FindFriendBySearchInnerItemWrapper(int position, KXJson data)
			{
				super(position, data);
			}
			
			@Override
			public void preProcess()
			{
				nickName = getRawData().getStringForKey("nick_name");
				description = getRawData().getStringForKey("description");
				// The integer is matched against the KBFriend relation constants in showRight.
				friendStatus = getRawData().getIntForKey("friendstatus");
			}
			
		}
		
		protected class FindFriendBySearchInnerItemHolder extends KBListViewItemViewHolderBase<FindFriendBySearchInnerItemWrapper>
		{
			protected KBAvatarView avatarView;
			protected TextView nickNameTextView;
			protected TextView desTextView;
			protected Button requestButton;
			protected View requestedTip;
			protected KBLoadingProgressBar loading;
			
			@Override
			public View createView(LayoutInflater inflater, FindFriendBySearchInnerItemWrapper itemWrapper)
			{
				View view = inflater.inflate(R.layout.friend_add_by_search_list_item, null);
				avatarView =(KBAvatarView) view.findViewById(R.id.logo_friend_search_list_item);
				
				nickNameTextView = (TextView) view.findViewById(R.id.tv_friend_search_list_nick_name);
				desTextView = (TextView) view.findViewById(R.id.tv_friend_search_list_des);
				requestButton = (Button) view.findViewById(R.id.btn_friend_search_list_request);
				requestedTip = view.findViewById(R.id.iv_friend_search_list_requested);
				loading = (KBLoadingProgressBar) view.findViewById(R.id.loading_add_by_search_list_item);
				
				// One listener per holder; it reads mHoldingItemWrapper at click time, so it
				// always acts on the row currently shown.
				requestButton.setOnClickListener(clickhandler);
				
				return view;
			}
			
			// Sends the friend request and shows a spinner until the server answers
			private View.OnClickListener clickhandler = new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The clicked wrapper is captured so the callback updates that item even if
					// the holder is bound to another one by then. processRightView then redraws
					// whatever the holder currently holds.
					final FindFriendBySearchInnerItemWrapper clickedWrapper = mHoldingItemWrapper;
					// Set before the call, so processRightView swaps the button for the spinner
					// and a second tap cannot land while the request is pending.
					mHoldingItemWrapper.isRequesting = true;
					
					processRightView();
					
					KBFriendActData.requestFriend(mHoldingItemWrapper.getRawData().getStringForKey("uid"),
							new AfterRequestHandler() {

						@Override
						public void afterRequest(Boolean succeed, KXJson retRawData)
						{
							// Once the call returns, the item is marked requested if it succeeded;
							// on failure the request button comes back.
							clickedWrapper.isRequesting = false;
							// A null succeed counts as failure, so requested stays false and the
							// button reappears.
							clickedWrapper.requested = Boolean.TRUE.equals(succeed);
							processRightView();
						}
						
					});
				}
			};
			
			@Override
			public void showHoldingItemWrapper()
			{
				KXJson senderInfo =  mHoldingItemWrapper.getRawData();
				avatarView.userJson = senderInfo;
				// The logo URL is fitted to a 36 dp width converted to pixels, and gender is
				// passed too.
				avatarView.setUser(senderInfo.getIntForKey("gender"),KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"),KBLocalDisplay.getScaledWidthPixelsByDP(36)) , KBAvatarView.AvatarType.RoundRect);
				nickNameTextView.setText(mHoldingItemWrapper.nickName);
				
				desTextView.setText(mHoldingItemWrapper.description);
				
				processRightView();
			}
			
			protected void processRightView()
			{
				// Order of precedence: a pending request wins, then a request sent from this
				// screen, then the server's friendStatus.
				if (mHoldingItemWrapper.isRequesting)
				{
					loading.setVisibility(View.VISIBLE);
					requestedTip.setVisibility(View.GONE);
					requestButton.setVisibility(View.GONE);
				}
				else 
				{
					loading.setVisibility(View.GONE);
					showRight();
				}
				
			}
			
			protected void showRight()
			{
				if (mHoldingItemWrapper.requested)
				{
					requestedTip.setVisibility(View.VISIBLE);
					requestButton.setVisibility(View.GONE);
				}
				else 
				{
					// Nothing, Requested, Refuse, Refused and Invited show the button. Request and
					// OK show the tip. CanInvite hides both. Any other value leaves both views as
					// they were. For example, friendStatus equal to Friend_Relation_Type_OK gives
					// the tip and no button.
					int relationType = mHoldingItemWrapper.friendStatus;
					if (relationType == KBFriend.Friend_Relation_Type_Nothing)
					{
						requestButton.setVisibility(View.VISIBLE);
						requestedTip.setVisibility(View.GONE);
					}
					else if (relationType == KBFriend.Friend_Relation_Type_Request)
					{
						requestButton.setVisibility(View.GONE);
						requestedTip.setVisibility(View.VISIBLE);
					}
					else if (relationType == KBFriend.Friend_Relation_Type_OK)
					{
						requestButton.setVisibility(View.GONE);
						requestedTip.setVisibility(View.VISIBLE);
					}
					else if (relationType == KBFriend.Friend_Relation_Type_Requested)
					{
						requestButton.setVisibility(View.VISIBLE);
						requestedTip.setVisibility(View.GONE);
					}
					else if (relationType == KBFriend.Friend_Relation_Type_Refuse)
					{
						requestButton.setVisibility(View.VISIBLE);
						requestedTip.setVisibility(View.GONE);
					}
					else if (relationType == KBFriend.Friend_Relation_Type_Refused)
					{
						requestButton.setVisibility(View.VISIBLE);
						requestedTip.setVisibility(View.GONE);
					}
					else if (relationType == KBFriend.Friend_Relation_Type_Invited)
					{
						requestButton.setVisibility(View.VISIBLE);
						requestedTip.setVisibility(View.GONE);
					}
					else if (relationType == KBFriend.Friend_Relation_Type_CanInvite)
					{
						requestButton.setVisibility(View.GONE);
						requestedTip.setVisibility(View.GONE);
					}
				}
			}
		}
		
		
	}
   
   /**
    * Set in initialize and used by onStart, onDetach and onDestroy, so those rely on initialize
    * having run.
    */
   private KBListViewManager mListViewManager;
   private KBListViewContainer mListView;
   private SearchBar mSearchBar;
}
