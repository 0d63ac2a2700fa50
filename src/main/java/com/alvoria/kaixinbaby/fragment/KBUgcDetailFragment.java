/*
 * Shows the detail page of one UGC action, opened either from a JSON record or from an action id
 * through the two show methods, which push this fragment with a UgcDetailDataInWrapper as its
 * input. initialize reads that wrapper from mDataIn and either shows a deleted placeholder or
 * builds a KBUgcDetailViewManager around the footer input box and adds its content view. onStart
 * then defers the manager's show until KBAnimation.afterAni runs a weakly held runnable. The
 * top-right button opens an action sheet with delete (owner only), report and share entries; share
 * builds a thumbnail and a Base64-encoded link for ShareFragment. onDestroy clears the static
 * instance, releases the manager and detaches the audio play view.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.bizman.AudioMan;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.chat.InputBox;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.kaixinbaby.datamodel.KBUgcData;
import com.alvoria.kaixinbaby.ugcdetail.KBUgcDetailViewManager;
import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;
import com.alvoria.kaixinbaby.util.KBAnimation;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.base.ActionSheet;
import com.alvoria.sdk.utils.DialogUtil;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;
import com.overtake.base.OTFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

public class KBUgcDetailFragment extends IKFragment {
	public enum FromType {
		from_home_action_list,			// 来自首页
		friend_action_list,						// 来自朋友列表页
		from_message_notice_list,			// 来自消息通知列表页
		from_message_comment_list,	// 来自消息评论列表页
		from_web
	}

	public UgcDetailDataInWrapper mDataInWrapper;

	public KBUgcDetailViewManager mDetailViewController;
	/**
	 * Set in initialize only for a UGC that is not deleted and reset to null in onDestroy, so it
	 * stays null while a deleted item is shown.
	 */
	public static KBUgcDetailFragment instance;

	/**
	 * Holds the fragment weakly so the delayed callback does not keep it alive; run does nothing
	 * if the fragment is gone or onDestroy has already cleared the manager.
	 */
	private static class MyRunnable implements Runnable {
		public WeakReference<KBUgcDetailFragment> mFragment;

		public MyRunnable(KBUgcDetailFragment f) {
			mFragment = new WeakReference<KBUgcDetailFragment>(f);
		}

		@Override
		public void run() {
			KBUgcDetailFragment f = mFragment.get();
			if (f != null && f.mDetailViewController != null) {
				f.mDetailViewController.show();
			}
		}
	}

	public InputBox mInputBox;

	public ViewGroup mDetailViewContainer;

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		if (mDetailViewController != null) {
			mDetailViewController.clear();
			mDetailViewController = null;
		}
		AudioMan.getInstance().setAudioPlayView(null);
	}

	/**
	 * Builds a new ActionSheet on each click. It uses the main activity singleton as context, so
	 * nothing happens if that activity or the weakly held fragment is null.
	 */
	private static class MoreActionHandler implements View.OnClickListener {

		private WeakReference<KBUgcDetailFragment> mFragment;

		public MoreActionHandler(KBUgcDetailFragment fragment) {
			mFragment = new WeakReference<KBUgcDetailFragment>(fragment);
		}

		@Override
		public void onClick(View v) {
			final Context context = KBMainViewActivity.INSTANCE;
			final KBUgcDetailFragment fragment = mFragment.get();
			if (context == null || fragment == null) {
				return;
			}

			ActionSheet actionSheet = new ActionSheet(context);

			KXJson actionData = fragment.mDataInWrapper.getActionJsonData();
			// The sender_uid of the action is compared with the current user id; only a match adds
			// the delete entry.
			boolean isOwner = actionData.getStringForKey("sender_uid")
					.equals(KBGlobalVars.getInstance().getUserId());

			if (isOwner) {
				actionSheet.addAction(
						context.getString(R.string.action_sheet_delete_ugc),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DialogUtil.showMsgDlgStd(
										context,
										0,
										R.string.ugc_detail_delete_ugc_confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												KBUgcData.delete(
														fragment.mDataInWrapper
																.getActionId(),
														new AfterRequestHandler() {

															@Override
															public void afterRequest(
																	Boolean succ,
																	KXJson response) {
																// A failed request leaves everything as is; on
																// success the home list is told first, using the raw
																// data, and only then is this page popped.
																if (!Boolean.TRUE.equals(succ)) {
																	return;
																}
																KBHomeFragment.INSTANCE
																		.onUgcDeleted(fragment.mDataInWrapper
																				.getRawData());
																// The weak reference is read again because the
																// fragment may have been destroyed while the delete
																// request was running.
																if (mFragment
																		.get() != null) {
																	mFragment
																			.get()
																			.getContext()
																			.popTopFragment();
																}
															}
														});
											}
										});
							}
						});
			}

			boolean enableReport;
			// With baby id "0", anyone but the sender may report. Otherwise report is offered
			// unless the action's bao_id equals the current baby id; for example, baby id "12" and
			// bao_id "12" hide the entry even for someone else's post.
			if (KBGlobalVars.getInstance().getBabyId().equals("0")) {
				enableReport = !isOwner;
			} else {
				String babyId = KBGlobalVars.getInstance().getBabyId();
				enableReport = !fragment.mDataInWrapper.getActionJsonData()
						.getStringForKey("bao_id").equals(babyId);
			}
			if (enableReport) {
				actionSheet.addAction(
						context.getString(R.string.action_sheet_report_abuse),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								KBUgcData.report(
										fragment.mDataInWrapper.getActionId(),
										new AfterRequestHandler() {

											@Override
											public void afterRequest(
													Boolean succ,
													KXJson response) {
												if (!Boolean.TRUE.equals(succ)) {
													return;
												}
												Toast toast = Toast.makeText(
														context,
														context.getString(R.string.action_report_abuse_succ),
														Toast.LENGTH_SHORT);
												toast.setGravity(
														Gravity.CENTER, 0, 50);
												toast.show();
											}
										});
							}
						});
			}

			// Share is added in every case, so the sheet always has at least this one entry.
			actionSheet
					.addAction(
							context.getString(R.string.forum_topic_detail_operate_share),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (mFragment.get() != null) {
										mFragment.get().onShare();
									}
								}
							});
			actionSheet.show();

		}

	}

	/**
	 * The context is cast to OTFragmentActivity, so it must be one.
	 */
	public static void show(Context context, FromType fromType, KXJson data) {
		UgcDetailDataInWrapper dataIn = new UgcDetailDataInWrapper(fromType,
				data);
		((OTFragmentActivity) context)
				.pushFragmentToPushStack(KBUgcDetailFragment.class, dataIn,
						false);
	}

	/**
	 * A null or empty action id pushes nothing.
	 */
	public static void show(Context context, String actionId) {
		if (!Utils.isNullOrEmpty(actionId)) {
			UgcDetailDataInWrapper dataIn = new UgcDetailDataInWrapper(actionId);
			((OTFragmentActivity) context)
					.pushFragmentToPushStack(KBUgcDetailFragment.class, dataIn,
							false);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ugc_detail_fragement;
	}

	@Override
	protected void initialize(ViewGroup viewGroup) {
		View deletedBgView = viewGroup.findViewById(R.id.bg_ugc_deleted);
		mInputBox = (InputBox) viewGroup
				.findViewById(R.id.ugc_detail_footer_input_box);
		mDetailViewContainer = (ViewGroup) viewGroup
				.findViewById(R.id.ly_ugc_detail_detail_view_container);

		enableDefaultBackStackButton();
		setTitle(getString(R.string.ugc_detail_title));

		// With no wrapper, neither branch runs and the views keep their layout defaults.
		mDataInWrapper = (UgcDetailDataInWrapper) mDataIn;
		if (mDataInWrapper != null) {
			// A deleted item gets only the placeholder: no more button, no manager and no static
			// instance.
			if (mDataInWrapper.isDelete()) {
				deletedBgView.setVisibility(View.VISIBLE);
				mInputBox.setVisibility(View.GONE);
				mDetailViewContainer.setVisibility(View.GONE);
			} else {
				deletedBgView.setVisibility(View.GONE);

				setBarButton(new MoreActionHandler(KBUgcDetailFragment.this),
						R.drawable.btn_topbar_more,
						NavigationBarButtonType.NavigationBarButtonTypeRight);

				KBUgcDetailFragment.instance = this;
				// The manager is given the input box so it can show and hide it; its content view
				// is then placed inside the container.
				mDetailViewController = new KBUgcDetailViewManager(getContext(),
						mDataInWrapper, mInputBox);
				mDetailViewContainer.addView(mDetailViewController
						.getDetailViewContainer().getContentView());
			}
		}

	}

	@Override
	public OTFragmentActivity.CommunicationPacket onLeave() {
		// super.onLeave runs only for a UGC that is not deleted, and null is returned in both
		// cases.
		if (!mDataInWrapper.isDelete()) {
			hideInputBox();
			super.onLeave();
		}
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!mDataInWrapper.isDelete()) {
			hideInputBox();
		}
	}

	public void hideInputBox() {
		// The manager is null for a deleted item and after onDestroy, so both are checked.
		if (!mDataInWrapper.isDelete() && mDetailViewController != null) {
			mDetailViewController.hideInputBox();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!mDataInWrapper.isDelete()) {
			KBAnimation.afterAni(getView(), new MyRunnable(this));
		}
	}

	private void onShare() {
		String shareTitle = mDetailViewController.getHeaderView()
				.getShareTitle();
		String shareDetail = mDetailViewController.getHeaderView()
				.getShareDetail();
		Bitmap shareBitmap = mDetailViewController.getHeaderView()
				.getShareBitmap();
		// If the header has no bitmap, or one with zero width, the launcher icon is used instead.
		if (shareBitmap == null || shareBitmap.getWidth() <= 0) {
			BitmapDrawable drawable = (BitmapDrawable) getResources()
					.getDrawable(R.drawable.ic_launcher);
			shareBitmap = drawable.getBitmap();
		} else {
			// Only bitmaps wider than 200 are shrunk, to a width of 200 with the height from
			// KBImageMan.scaleHeight applied to the original size; narrower ones are shared
			// unchanged.
			if (shareBitmap.getWidth() > 200) {
				shareBitmap = ThumbnailUtils.extractThumbnail(
						shareBitmap,
						200,
						KBImageMan.scaleHeight(200,
								shareBitmap.getWidth(), shareBitmap.getHeight()));
			}
		}

		final String actionId = mDataInWrapper.getActionId();
		String fromUid = mDataInWrapper.getRawData()
				.getJsonForKey("action")
				.getStringForKey("sender_uid");
		final String uid = KBGlobalVars.getInstance()
				.getUserId();
		// If any of the three ids is null, nothing is shared and the user gets no message.
		if (actionId != null && fromUid != null && uid != null) {
			// For example, action_id=5&from_uid=7&uid=9 is turned into UTF-8 bytes, Base64-encoded
			// with no line breaks, and appended after a "?" to the weixin_url template from the
			// config.
			String query = String.format("action_id=%s&from_uid=%s&uid=%s",
					actionId, fromUid, uid);
			byte[] byteArray = null;
			try {
				byteArray = query.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);
			String templete = KBConfigData.getInstance().getConfigData()
					.getStringForKey("weixin_url");
			String url = String.format("%s?%s", templete, base64);
			ShareFragment.show(getContext(), shareTitle, shareDetail,
					shareBitmap, url);
		}

	}
}
