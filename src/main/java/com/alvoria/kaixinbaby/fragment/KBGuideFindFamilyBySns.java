/*
 * Shows a list of users loaded for the family-invite list, each row with an avatar, a name and an
 * invite button, and sends a family request for the row whose button is tapped. initialize builds
 * a KBListViewManager around the inner ViewController, which creates row holders and wrappers and
 * adds an argument to each list request. onStart starts the first load once, after the view's
 * animation. Tapping invite asks for confirmation and marks the row's wrapper as requesting so a
 * spinner replaces the button. It then calls KBFriendActData.becomeFamily and shows either the
 * server's message or a success dialog that pops to the root.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.customview.KBLoadingProgressBar;
import com.alvoria.kaixinbaby.datamodel.KBFriendActData;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBAnimation;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.list.KBListViewContainer;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.DialogUtil;
import com.alvoria.sdk.utils.KXJson;

public class KBGuideFindFamilyBySns extends IKFragment 
{
	private KBListViewManager mListViewManager;
	private KBListViewContainer mListView;
	/**
	 * Keeps the initial request to the first onStart only, so coming back to this fragment does
	 * not reload the list.
	 */
	private boolean mHasStart = false;
	
	@Override
	protected int getLayoutId() 
	{
		return R.layout.friend_sns_invite_fragment;
	}

	@Override
	protected void initialize(ViewGroup view) 
	{
		setTitle(getString(R.string.title_guide_find_family_from_kx));
		enableDefaultBackStackButton();
		
		mListView = (KBListViewContainer)view.findViewById(R.id.ly_friend_sns_invite_list_view);
		ViewController viewController = new ViewController();
		// The same controller is passed twice, here as the row factory and next as the
		// request-preparation handler, so row creation and request arguments both come from
		// ViewController.
		mListViewManager = new KBListViewManager(mListView, "KBFriendCommonListData", DataIdType.Friend_Family_Invite_List, viewController);
		mListViewManager.setPrepareRequestHandler(viewController);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
	}

	private class ViewController implements ObjectListViewController<KXJson>,
			KBListViewManager.PrepareListRequestHandler
	{
		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() 
		{
			return new InnerItemHolder();
		}
		
		@Override
		public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int itemPositionIndex, KXJson data) 
		{
			return new InnertemWrapper(itemPositionIndex, data);
		}

		@Override
		public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask)
		{
			// Every list request, whatever its RequestType, carries site set to "kx".
			dataTask.args.put("site", "kx");
		}

		@Override
		public void onRequestData(KBListDataProvider.RequestType mRequestType) 
		{
			mListView.showLoadingData();
		}

		@Override
		public void onRequestDataSucc()
		{
		}
		
		/**
		 * The holder reads mHoldingItemWrapper, which may point to another row later, so per-row
		 * state such as isRequesting and nickName is kept on the wrapper instead of here.
		 */
		private class InnerItemHolder extends KBListViewItemViewHolderBase<InnertemWrapper>
		{
			private KBAvatarView avatarView;
			private TextView nickNameTextView;
			private Button inviteButton;
			private KBLoadingProgressBar loading;

			@Override
			public View createView(LayoutInflater inflater, InnertemWrapper dataWraper) 
			{
				View view = inflater.inflate(R.layout.guide_addfamilybysns_item, null);
				
				avatarView = (KBAvatarView) view.findViewById(R.id.logo_family_sns_invite_list_item);
				avatarView.setCustomClickHandler(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
					}
				});
				
				nickNameTextView = (TextView)view.findViewById(R.id.tv_family_sns_intive_list_nick_name);
				
				inviteButton = (Button)view.findViewById(R.id.btn_family_sns_invite);
				loading = (KBLoadingProgressBar)view.findViewById(R.id.loading_family_sns_intive_list_);
				
				// The listener reads mHoldingItemWrapper at click time, so it acts on whichever
				// row the holder shows when tapped.
				inviteButton.setOnClickListener(inviteHandler);
				
				return view;
			}

			@Override
			public void showHoldingItemWrapper() 
			{
				KXJson userJson = mHoldingItemWrapper.getRawData();
				
				avatarView.userJson = userJson;
				int gender = userJson.getIntForKey("gender");
				String logoUrl = userJson.getStringForKey("logo");
				logoUrl = KXImageManager.getUrlFit(logoUrl, KBLocalDisplay.getScaledWidthPixelsByDP(36));
				avatarView.setUser(gender, logoUrl, KBAvatarView.AvatarType.RoundRect);
				
				
				// The shown name comes from the "name" key cached in preProcess, while the confirm
				// dialog below reads "nick_name" from the raw JSON.
				nickNameTextView.setText(mHoldingItemWrapper.nickName);
				
				processRightView();
			}
			
			/**
			 * Exactly one of the spinner and the button is visible; INVISIBLE keeps the hidden
			 * view's space so the row does not shift.
			 */
			private void processRightView() {
				if (mHoldingItemWrapper.isRequesting) {
					loading.setVisibility(View.VISIBLE);
					inviteButton.setVisibility(View.INVISIBLE);
				} else {
					loading.setVisibility(View.INVISIBLE);
					inviteButton.setVisibility(View.VISIBLE);
				}
			}
			
			
			private View.OnClickListener inviteHandler = new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					String confirmMsg = String.format(getString(R.string.invite_family_confirm), mHoldingItemWrapper.getRawData().getStringForKey("nick_name"));
					DialogUtil.showMsgDlgStd(getContext(), 0, confirmMsg, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The wrapper is captured at confirmation because the holder may be
							// showing a different row by the time the response arrives.
							final InnertemWrapper requestWrapper = mHoldingItemWrapper;
							requestWrapper.isRequesting = true;
							processRightView();
							
							KXJson dataJson = requestWrapper.getRawData();
							String uid = dataJson.getStringForKey("uid");
							KBFriendActData.becomeFamily(uid, new AfterRequestHandler() {
								
								@Override
								public void afterRequest(Boolean succeed, KXJson retRawData) {
									// The row's wrapper leaves the requesting state, and the controls
									// are refreshed only if this holder still shows that row.
									requestWrapper.isRequesting = false;
									// Without this check a late response would redraw the controls
									// of whatever row the reused holder now shows.
									if (mHoldingItemWrapper == requestWrapper) {
										processRightView();
									}
									// On a failed request nothing further is shown; the row has
									// already switched back to the button.
									if (!succeed) {
										return;
									}
									
									KXJson data = retRawData.getJsonForKey("data");
									int errorNo = data.getIntForKey("errno");
									// A positive errno is treated as a refusal and its msg is
									// shown as a toast; zero or a negative value counts as
									// success.
									if (errorNo > 0) {
										String msg = data.getStringForKey("msg");
										showToast(msg);
									} else {
										DialogUtil.showMsgDlgStdConfirm(getContext(), 0, R.string.invite_family_succ, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Confirming the success dialog leaves the guide by
												// popping back to the root.
												popToRoot();
											}
										});
									}
								}
							});
						}
					});
				}
			};
		}

		private class InnertemWrapper extends
				KBListViewItemDataWrapperBase<KXJson>
		{
			/**
			 * True while becomeFamily is running for this row; processRightView reads it to choose
			 * between the spinner and the button.
			 */
			public boolean isRequesting = false;
			public String nickName;
			
			public InnertemWrapper(int itemPositionIndex, KXJson data)
			{
				super(itemPositionIndex, data);
			}

			@Override
			public void preProcess()
			{
				KXJson dataJson = getRawData();
				nickName = dataJson.getStringForKey("name");
			}
		}
	}
	
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		if (!mHasStart) {
			mHasStart = true;
			// The first load is handed to KBAnimation.afterAni with the fragment's view instead of
			// being requested directly in onStart.
			KBAnimation.afterAni(getView(), new Runnable() {
				@Override
				public void run() {
					mListViewManager.requestLatestData();
				}
			});
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// The list manager's observer is cleared before the fragment itself is torn down.
		mListViewManager.clearObserver();
		super.onDestroy();
	}
}
