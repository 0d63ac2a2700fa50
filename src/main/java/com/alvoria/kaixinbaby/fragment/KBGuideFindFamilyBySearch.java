/*
 * Reuses the friend-search screen to find a family member, replacing only the title, the list
 * controller and the row holder. Each result row gets an invite button in place of the
 * friend-request action. Tapping it asks for confirmation, marks the row's wrapper as requesting,
 * and calls KBFriendActData.becomeFamily with the row's uid. On success a dialog refreshes user
 * info and pops to the root. On failure the row's button comes back and the server message is
 * toasted.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.UserInfoMan;
import com.alvoria.kaixinbaby.datamodel.KBFriendActData;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.sdk.utils.DialogUtil;
import com.alvoria.sdk.utils.KXJson;

/**
 * 根据搜索查找爸爸妈妈
 */
public class KBGuideFindFamilyBySearch extends KBFriendAddBySearch {
	
	@Override
	protected void initialize(ViewGroup contentView) {
		// setTitle runs after super.initialize, so this title replaces any title the parent set
		// there.
		super.initialize(contentView);
		setTitle(getString(R.string.title_guide_search_family));
	}
	
	@Override
	protected FindFriendBySearchViewController getController() {
		// A new controller is returned on each call; it supplies the family row holder to the
		// list.
		return new FindFamilySearchViewController();
	}
	
	
	
	protected class FindFamilySearchViewController extends FindFriendBySearchViewController {

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new FindFamilyBySearchInnerItemHolder();
		}
		

		public class FindFamilyBySearchInnerItemHolder extends FindFriendBySearchInnerItemHolder {

			@Override
			public View createView(LayoutInflater inflator,
					FindFriendBySearchInnerItemWrapper itemWrapper) {
				
				View itemView = super.createView(inflator, itemWrapper);
				
				// The inherited button is relabelled and its listener replaced, so taps on it run
				// the invite handler below.
				requestButton.setText(R.string.friend_invite);
				requestButton.setOnClickListener(clickhandler);
				
				return itemView;
			}
			
			@Override
			protected void showRight() {
				// Only the requested flag chooses between the tip and the invite button.
				if (mHoldingItemWrapper.requested) {
					requestedTip.setVisibility(View.VISIBLE);
					requestButton.setVisibility(View.GONE);
				} else {
					requestedTip.setVisibility(View.GONE);
					requestButton.setVisibility(View.VISIBLE);
				}
			}

			private View.OnClickListener clickhandler = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String msg = String.format(
							getString(R.string.invite_family_confirm),
							mHoldingItemWrapper.getRawData().getStringForKey(
									"nick_name"));
					DialogUtil.showMsgDlgStd(getContext(), 0, msg, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// The holder may be showing another row by the time the reply arrives,
							// so the wrapper is captured now and compared with mHoldingItemWrapper
							// in the callback.
							final FindFriendBySearchInnerItemWrapper requestWrapper = mHoldingItemWrapper;
							requestWrapper.isRequesting = true;
							processRightView();
							
							String fuid = requestWrapper.getRawData().getStringForKey("uid");
							KBFriendActData.becomeFamily(fuid, new AfterRequestHandler() {
								
								@Override
								public void afterRequest(Boolean succeed, KXJson retRawData) {

									// With no context, the reply is dropped without touching any
									// views.
									if (getContext() == null) {
										return;
									}
									
						
									// Loading, tip and button are all hidden once any reply comes
									// back, while this holder still shows that row. The button is
									// shown again if the invite failed.
									boolean sameRow = mHoldingItemWrapper == requestWrapper;
									if (sameRow) {
										loading.setVisibility(View.INVISIBLE);
										requestedTip.setVisibility(View.GONE);
										requestButton.setVisibility(View.GONE);
									}
									
									// A failed call fails, and so does a positive errno. Zero or
									// below is treated as success.
									KXJson data = succeed ? retRawData.getJsonForKey("data") : null;
									if (data == null || data.getIntForKey("errno") > 0) {
										// 失败
										requestWrapper.isRequesting = false;
										if (sameRow)
											requestButton.setVisibility(View.VISIBLE);
										// When the request itself failed, data is null and no
										// toast is shown.
										if (data != null)
											showToast(data.getStringForKey("msg"));
									} else {
										// 成功
										DialogUtil.showMsgDlgStdConfirm(getContext(), 0,  R.string.invite_family_succ, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// 更新个人资料
												UserInfoMan.getInstance().requestUserInfo();
												// 返回最顶层
												popToRoot();
											}});
									}
								}
							});
							
						}
					});
				}
			};
		}
	}
}
