/*
 * Registers a new family-member account from a form with nickname, email, password and captcha,
 * plus an optional avatar, submitted by the tick button. showCaptcha builds the captcha image URL
 * around a random token kept in mRcode. createFamily sends that same token with the typed code, so
 * the code goes out paired with the image last requested. A chosen avatar comes back through
 * onBack as a path in mLogoPathString and goes into the create request. A server error loads a new
 * captcha, while success leads to sendSms, which offers to text the new login to the member, pops
 * to the root and refreshes user info.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.activity.KBApplication;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.bizman.UserInfoMan;
import com.alvoria.kaixinbaby.common.ActivityRequestCode;
import com.alvoria.kaixinbaby.common.KBConsts;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.base.ActionSheet;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.DialogUtil;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.base.OTFragment;
import com.overtake.base.OTFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class KBGuideCreateFamily extends IKFragment {
	private View mRefreshCaptchaView;
	/**
	 * 刷新动画
	 */
	private RotateAnimation mRotateAnimation;
	
	private KBAvatarView mAvatarView;
	private ImageButton mCaptureButton;
	
	private EditText mNameEditText;
	private EditText mEmailText;
	private EditText mPwdEditText;
	private EditText mCaptchaEditText;

	private ImageView mCaptchaImageView;
	
	/**
	 * Local path of the chosen avatar, set only in onBack; it stays null when the user picks none
	 * and is passed as-is to KBUserData.create.
	 */
	private String mLogoPathString;
	/**
	 * Token of the captcha image currently shown, replaced on every showCaptcha call and sent as
	 * "rcode" by createFamily.
	 */
	private String mRcode;
	
	/**
	 * 被创建家人的性别
	 */
	private int mGender;
	
	@Override
	protected void initialize(ViewGroup rootView) {
		setTitle(getString(R.string.title_guide_create_family));
		// The keyboard is hidden before popping so it is not left open over the screen underneath.
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏键盘
				hideKeyboardForCurrentFocus();
				// 返回
				popTopFragment();
			}
		};
		setDefaultBackStackButton(backListener);

		// 创建家庭
		setBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createFamily();
			}
		}, R.drawable.common_button_tick, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);

		// 输入框
		mNameEditText = (EditText) rootView.findViewById(R.id.guide_createfamily_nickname);
		mAvatarView = (KBAvatarView) rootView.findViewById(R.id.avatar_Logo);
		mCaptureButton = (ImageButton) rootView.findViewById(R.id.family_logo_capture);		
		mCaptureButton.setOnClickListener(new onCaptureClickHandler());
		mEmailText = (EditText) rootView.findViewById(R.id.guide_createfamily_email);
		mPwdEditText = (EditText) rootView.findViewById(R.id.guide_createfamily_pwd);
		mCaptchaEditText = (EditText) rootView.findViewById(R.id.tv_guide_createfamily_captcha);
		
		mCaptchaEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the field switches it to a text input type and opens the keyboard
				// explicitly, rather than relying on focus alone.
				mCaptchaEditText.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_NORMAL);
				mCaptchaEditText.requestFocus();
				showKeyboardAtView(mCaptchaEditText);
			}
		});
		
		// 验证码图片
		mCaptchaImageView = (ImageView) rootView.findViewById(R.id.guide_createfamily_captcha_image);
		// Tapping the image also reloads the captcha, but without the spin animation.
		mCaptchaImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCaptcha();
			}
		});
		
		// 刷新验证码
		mRefreshCaptchaView = rootView.findViewById(R.id.iv_create_family_refresh_capture);
		mRefreshCaptchaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing first restarts the spin from 0 degrees even if the last one is still
				// running or held at its end by fillAfter.
				mRefreshCaptchaView.clearAnimation();
				mRefreshCaptchaView.startAnimation(mRotateAnimation);
				showCaptcha();
			}
		});
		
		// Loads the first captcha at once, so mRcode is set before the tick button can submit.
		showCaptcha();

		// One full turn about the view's centre (0.5 of its width and height) over 750 ms at
		// constant speed. fillAfter holds the final angle of 360, which looks the same as the
		// start.
		mRotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setInterpolator(new LinearInterpolator());
		mRotateAnimation.setDuration(750);
		mRotateAnimation.setFillAfter(true);
		
		// Tapping blank space in the form dismisses the keyboard.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardForCurrentFocus();
			}
		});
	}
	
	@Override
	protected View.OnTouchListener getCustomTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 隐藏键盘
				hideKeyboardForCurrentFocus();
				// Returning true reports the touch as handled after the keyboard is hidden.
				return true;
			}
		};
	}

	@Override
	protected int getLayoutId() {
		return R.layout.guide_createfamily_fragment;
	}
	
	private class onCaptureClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// When getContext() returns null, the tap does nothing and no sheet is shown.
			if(getContext() != null) {
				ActionSheet acs = new ActionSheet(getContext());
				acs.addAction(getString(R.string.action_sheet_take_photo), new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						// The FamilyCreate ordinal tags the result, and it is the code onBack
						// checks before taking the new avatar path.
						try {
							// 拍照
							KBImageMan.captureCrop(KBImageMan.ImageManCode.FamilyCreate.ordinal());
						} catch (Exception e) { }
					}
				});
				acs.addAction(getString(R.string.action_sheet_use_exist), new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						// 选择一张图片
						pushFragmentToPushStack(KBAlbumSelectBulkFragment.class,
						new KBAlbumSelectBulkFragment.PhotoSelectionListener() {
							@Override
							public void onAlbumSel(Object object) { }
		
							@SuppressWarnings("unchecked")
							@Override
							public void onPhotoSel(Object object) {
								// Only the first selected path is used; cropping it with the
								// FamilyCreate code routes the result to onBack, like the camera
								// route.
								ArrayList<String> selectedPaths = (ArrayList<String>) object;
								String localPath = selectedPaths.get(0);
								// 裁剪
								Uri localImage = Uri.fromFile(new File(localPath));
								KBImageMan.crop(localImage, KBImageMan.ImageManCode.FamilyCreate.ordinal());
							}
						}, true, KBAlbumSelectPhotosFragment.SET_LOGO);
					}
				});
				acs.show();
			}
		}
	}
	
	private void sendSms(final KXJson json) {
		// mGender is set in createFamily before the request, so by now it holds the new member's
		// gender. A value of 1 (Female) means mother.
		final String parentStr = getString(mGender == 1 ? R.string.common_mother : R.string.common_father);
		String tip = String.format(getString(R.string.create_family_succ_send_sms_confirm), parentStr);
		DialogUtil.showMsgDlgStd(getContext(), 0, tip, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String smsText = String.format(getString(R.string.create_family_succ_send_sms_content),
						parentStr,
						json.getStringForKey("username"));
				// ACTION_VIEW with the mms-sms type and an "sms_body" extra opens the messaging
				// app with the text filled in and no recipient.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_VIEW);
				sendIntent.setType("vnd.android-dir/mms-sms");
				sendIntent.putExtra("sms_body", smsText);
				// 发短信
				if(getContext() != null) {
					// popToRoot runs only when a context exists, but the user-info refresh below
					// runs either way.
					getContext().startActivityForResult(sendIntent, ActivityRequestCode.RequestCodeSendFamilyCreateSms.getValue());
					// 结束注册页面
					popToRoot();
				}
				// 更新UserInfo
				UserInfoMan.getInstance().requestUserInfo();
			}
		});
	}

	/**
	 * 显示验证码
	 */
	private void showCaptcha() {
		String prefixString = KXRequestManager.getInstance().getApiUrlPrefix();
		// The token has the form t_<random>_<current seconds>, so two loads in the same second
		// still differ by the random part.
		mRcode = String.format("t_%d_%d",
				Utils.getRandom(), Utils.getCurrentTimeInSecond());

		String cVer = KBApplication.getAPIVersion();

		// The URL is the API prefix plus limit/regcaptchaimg.json, with rcode, c_ver and
		// access_token as query parameters.
		String url = String.format("%slimit/regcaptchaimg.json?rcode=%s&c_ver=%s&access_token=%s",
				prefixString,
				mRcode,
				cVer,
				KBGlobalVars.getInstance().getToken().accessToken);

		// ImageLoader fetches the image in the background and sets it on the view when it arrives.
		ImageLoader.getInstance().displayImage(url, mCaptchaImageView);
	}
	
	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		super.onBack(protocol);
		// Only results tagged with the FamilyCreate ordinal are taken; protocol.data is cast to
		// String, so such a result must carry the image path.
		if(protocol != null && protocol.code == KBImageMan.ImageManCode.FamilyCreate.ordinal()){
			// 新头像
			mLogoPathString = (String) protocol.data;
			// 显示头像
			mAvatarView.setUser(KBConsts.Gender.Male.ordinal(), mLogoPathString, KBAvatarView.AvatarType.Circle);
		}
	}
	
	/**
	 * 创建家庭
	 */
	private void createFamily() {
		// The new member gets the other gender code: user gender 0 gives mGender 1 (shown as
		// mother in sendSms), and any other value gives 0 (father).
		mGender = KBGlobalVars.getInstance().getUser().getIntForKey("gender") == 0 ? 1 : 0;
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("username", mEmailText.getText().toString());
		data.put("password", mPwdEditText.getText().toString());
		data.put("gender", String.valueOf(mGender));
		data.put("nick_name", mNameEditText.getText().toString());
		data.put("code", mCaptchaEditText.getText().toString());
		data.put("rcode", mRcode);

		// mLogoPathString goes along with the form fields and is null when no avatar was chosen.
		KBUserData.create(data, mLogoPathString, new AfterRequestHandler() {

			@Override
			public void afterRequest(Boolean succeed, KXJson retRawData) {
				// On a failed request the form is left as it is, with no message.
				if (!succeed) {
					return;
				}
				KXJson data = retRawData.getJsonForKey("data");
				KXJson errorJson = data.getJsonForKey("error");
				// The msg is toasted before the error check, so the server's message shows on both
				// outcomes.
				showToast(errorJson.getStringForKey("msg"));
				
				// A non-empty error object counts as failure and loads a new captcha, which also
				// gives a new mRcode. An empty one counts as success.
				if (errorJson.count() > 0) {
					showCaptcha();
				} else {
					// 发送短信
					sendSms(data);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// While this form is shown, the window pans to keep the focused field visible instead of
		// resizing.
		getContext().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the form sets the activity window back to ADJUST_RESIZE, since the window is
		// shared with other fragments.
		getContext().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 隐藏键盘
		hideKeyboardForCurrentFocus();
	}
}
