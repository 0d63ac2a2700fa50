/*
 * Offers a web page for sharing and sends it as a SendMessageToWX request. show stores the title,
 * description, thumbnail and URL in static fields and then pushes the fragment. pubTo reads those
 * fields when a share button is tapped, so each show call replaces what the next share sends. Both
 * share buttons check the network first. Cancel or a tap on the root view pops the fragment.
 */
package com.alvoria.kaixinbaby.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.bizman.ShareMan;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.ui.SimpleButton;
import com.overtake.base.OTFragmentActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class ShareFragment extends IKFragment {

	/**
	 * Static, so the values outlive the fragment instance and are shared by all ShareFragments
	 * until the next show.
	 */
	private static String mTitile;
	private static String mDesc;
	private static String mUrl;
	private static Bitmap mThumb;
	public static int SHARE_CODE_SHARE = 2;

	public static void show(OTFragmentActivity context, String title,
			String desc, Bitmap thumb, String url) {
		mTitile = title;
		mDesc = desc;
		mUrl = url;
		mThumb = thumb;

		context.pushFragmentToPushStack(ShareFragment.class, null, true, 0);
	}

	public static void hide(OTFragmentActivity context) {
		context.popTopFragment();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_share;
	}

	@Override
	protected void initialize(ViewGroup viewGroup) {
		// Tapping the root view closes the fragment, as the cancel button does.
		viewGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popTopFragment();
			}
		});
		SimpleButton weixinBtn = (SimpleButton) viewGroup
				.findViewById(R.id.share_btn_weixin);
		weixinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkNet()) {
					// The session and timeline buttons differ only in the scene passed here; the
					// message is built the same way for both.
					pubTo(SendMessageToWX.Req.WXSceneSession);
				}
			}
		});
		SimpleButton circleBtn = (SimpleButton) viewGroup
				.findViewById(R.id.share_btn_circle);
		circleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkNet()) {
					pubTo(SendMessageToWX.Req.WXSceneTimeline);
				}
			}
		});
		SimpleButton cancelBtn = (SimpleButton) viewGroup
				.findViewById(R.id.share_btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popTopFragment();
			}
		});
	}

	private Boolean checkNet() {
		KXRequestManager.NetworkStatus networkStatus = KXRequestManager
				.getInstance().getNetworkReachableType();
		Boolean status = true;

		// Only NotReachable blocks sharing, and it shows a toast; every other status lets the
		// request go out.
		if (networkStatus == KXRequestManager.NetworkStatus.NotReachable) {
			showToast(R.string.common_error_network);
			status = false;
		}

		return status;
	}

	private void pubTo(int scene) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds, as text, is the transaction id of each request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = scene;

		WXMediaMessage msg = new WXMediaMessage();
		// Null fields are left unset on the message; with no URL the message gets no media object.
		if (mTitile != null) {
			msg.title = mTitile;
		}
		if (mDesc != null) {
			msg.description = mDesc;
		}
		if (mUrl != null) {
			WXWebpageObject webpage = new WXWebpageObject(mUrl);
			msg.mediaObject = webpage;
		}
		if (mThumb != null) {
			msg.setThumbImage(mThumb);
		}
		
		req.message = msg;

		ShareMan.getInstance().api.sendReq(req);
	}
}
