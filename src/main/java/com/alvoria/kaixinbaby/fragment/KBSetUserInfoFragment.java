/*
 * Lets the signed-in user edit their nickname and avatar. initialize builds a KBUser from the
 * global user JSON and fills the views. The tick button copies the typed nickname into the model
 * and submits it. The avatar changes through a camera-or-album crop tagged with the UserInfo code,
 * and the cropped file path arrives in onBack. The window's soft-input mode is set to pan on
 * attach and back to resize on detach.
 */
package com.alvoria.kaixinbaby.fragment;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.bizman.UserInfoMan;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.common.KBUser;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.util.KBGuide;
import com.alvoria.kaixinbaby.util.KBViewUtils;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.base.ActionSheet;
import com.alvoria.sdk.utils.KXJson;
import com.overtake.base.OTFragment;
import com.overtake.base.OTFragmentActivity;

import java.io.File;
import java.util.ArrayList;

public class KBSetUserInfoFragment extends IKFragment {
	private EditText mNameEditText;
	private KBAvatarView mAvatarView;
	private ImageButton mCaptureButton;
	/**
	 * Working copy of the user; changes reach the server only through submitChange in the submit
	 * handler.
	 */
	private KBUser mUserInfo;

	@Override
	protected int getLayoutId() {
		return R.layout.setting_user_infoset_fragment;
	}

	/**
	 * A touch on this area hides the keyboard, and returning true consumes the event.
	 */
	@Override
	protected View.OnTouchListener getCustomTouchListener() {
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboardForCurrentFocus();
				return true;
			}
		};
	}

	@Override
	protected void initialize(ViewGroup root) {

		setTitle(getString(R.string.setting_userinfo_set));

		enableDefaultBackStackButton();
		KXJson userInfo = KBGlobalVars.getInstance().getUser();
		// The user is always parsed from the global store; this screen has no path that creates a
		// new record.
		mUserInfo = KBUser.parseFromKXJson(userInfo);

		mNameEditText = (EditText) root.findViewById(R.id.user_profile_name);
		mAvatarView = (KBAvatarView) root.findViewById(R.id.avatar_Logo);
		mCaptureButton = (ImageButton) root.findViewById(R.id.user_profile_capture);

		mNameEditText.setText(mUserInfo.getNickName());

		KXJson userJson = mUserInfo.getKXJson();
		mAvatarView.userJson = userJson;
		mAvatarView.setUser(
				userJson.getIntForKey("gender"),
				userJson.getStringForKey("logo"),
				KBAvatarView.AvatarType.Circle);

		setBarButton(new SubmitClickHandler(), R.drawable.common_button_tick, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);

		mCaptureButton.setOnClickListener(new CaptureClickHandler());

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    // Pan mode keeps the layout from resizing under the keyboard; onDetach restores resize
	    // mode.
	    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void onDetach() {
		// The keyboard is hidden and resize mode restored before super.onDetach runs.
		KBViewUtils.hideInputMethod(getContext(), mNameEditText);
		getContext().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onDetach();
	}

	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		super.onBack(protocol);
		if (protocol != null
				&& protocol.code == KBImageMan.ImageManCode.UserInfo.ordinal()) {
			mUserInfo.setLogo(protocol.data.toString());
			KXJson userJson = mUserInfo.getKXJson();
			mAvatarView.setUser(userJson.getIntForKey("gender"),
					"file://" + userJson.getStringForKey("logo"), KBAvatarView.AvatarType.Circle);
		}
	}

	private class SubmitClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The nickname is submitted as typed, with no check for an empty value.
			mUserInfo.setNickName(mNameEditText.getText().toString());
			mUserInfo.submitChange(new AfterRequestHandler() {
				public void afterRequest(Boolean succeed, KXJson retRawData) {
					// The request may complete after the fragment is detached. The check keeps the
					// refresh and toast from running without a context, or after a failed save.
					if (getContext() != null && Boolean.TRUE.equals(succeed)) {
						UserInfoMan.getInstance().requestUserInfo();
						getContext().showToast(R.string.global_modified_succeed);
						if (!KBGuide.getInstance().hasFinish()) {
							KBGuide.getInstance().afterSetUserInfo(getContext());
						}
					}
				}
			});
		}
	}

	/**
	 * Builds a two-option sheet, camera capture with crop or an album pick followed by crop. Both
	 * use UserInfo's ordinal so onBack accepts the result.
	 */
	private class CaptureClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final ActionSheet as = new ActionSheet(getContext());
			as.addAction(getString(R.string.action_sheet_take_photo), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Any exception from starting the camera is caught, and the current avatar
						// stays.
						KBImageMan.captureCrop(KBImageMan.ImageManCode.UserInfo.ordinal());
					} catch (Exception e) {

					}
				}
			});
			as.addAction(getString(R.string.action_sheet_use_exist), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getContext() != null)
					{
						pushFragmentToPushStack(KBAlbumSelectBulkFragment.class, new KBAlbumSelectBulkFragment.PhotoSelectionListener() {

						@Override
						public void onPhotoSel(Object object) {
							@SuppressWarnings("unchecked")
							ArrayList<String> photos = (ArrayList<String>) object;
							// Only the first selected photo is cropped, and a null or empty list
							// does nothing.
							if(photos != null&&photos.size()>0)
							{
								String image =photos.get(0);
								File imageFile = new File(image);
								Uri imageUri = Uri.fromFile(imageFile);
								KBImageMan.crop(imageUri, KBImageMan.ImageManCode.UserInfo.ordinal());
							}
						}

						@Override
						public void onAlbumSel(Object object) {

						}
					}, true, KBAlbumSelectPhotosFragment.SET_LOGO);
				}
			}});

			as.show();
		}
	}
}
