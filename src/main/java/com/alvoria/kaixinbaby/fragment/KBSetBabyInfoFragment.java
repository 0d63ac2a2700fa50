/*
 * Lets the user edit a baby's profile (name, birthday, gender and avatar) and save it. initialize
 * loads the baby from the global store, or creates a new record when that JSON is missing or
 * empty. It then fills the views and wires handlers that write birthday and gender straight into
 * mBabyInfo. The tick button reads the typed name, checks it and saves the whole object. A new
 * avatar arrives later: the capture sheet starts a camera or album crop tagged with the BabyInfo
 * code, and onBack receives the cropped file path. onAttach switches the window to pan mode for
 * the keyboard, and onDetach restores resize mode.
 */
package com.alvoria.kaixinbaby.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.bizman.UserInfoMan;
import com.alvoria.kaixinbaby.common.KBBaby;
import com.alvoria.kaixinbaby.common.KBConsts;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.util.KBGuide;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.KBViewUtils;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.base.ActionSheet;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.KXJson;
import com.overtake.base.OTFragment;
import com.overtake.base.OTFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class KBSetBabyInfoFragment extends IKFragment
{
	public final static int SETTING_PROFILE = 1;
	public final static int GUIDE_PROFILE = 2;

	private KBAvatarView mAvatarView;
	private EditText mNameEditText;
	private TextView mBirthdayTextView;
	private ImageButton mCaptureButton;
	private ImageView mBoyImageView;
	private ImageView mGirlImageView;

	/**
	 * Working copy edited by the handlers; nothing reaches the server until the submit handler
	 * calls save.
	 */
	private KBBaby mBabyInfo;

	/**
	 * Both gender icon pairs are loaded once in initialize, so displayGender only swaps drawables
	 * on each click.
	 */
	private BitmapDrawable mBoySelectedDrawable;
	private BitmapDrawable mBoyUnSelectedDrawable;
	private BitmapDrawable mGirlSelectedDrawable;
	private BitmapDrawable mGirlUnSelectedDrawable;

	@Override
	protected int getLayoutId()
	{
		return R.layout.setting_baby_infoset_fragment;
	}


	@Override
	protected void initialize(ViewGroup root) {
		setTitle(getString(R.string.title_set_baby_info));
		KXJson babyInfo = KBGlobalVars.getInstance().getBaby();

		// With no usable baby JSON a fresh record is made; the submit handler applies its name and
		// avatar checks only when isNew is true.
		if (babyInfo != null && babyInfo.count() != 0)
		{
			mBabyInfo = KBBaby.parseFromKXJson(babyInfo);
		}
		else
		{
			mBabyInfo = KBBaby.createNew();
		}
		enableDefaultBackStackButton();

		mBoySelectedDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.icon_boy_selected);
		mBoyUnSelectedDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.icon_boy_unselected);
		mGirlSelectedDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.icon_girl_selected);
		mGirlUnSelectedDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.icon_girl_unselected);
		setBarButton(new onSubmitClickHandler(), R.drawable.common_button_tick, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);

		mNameEditText = (EditText) root.findViewById(R.id.babyinfo_name);
		mAvatarView = (KBAvatarView) root.findViewById(R.id.avatar_Logo);
		mBirthdayTextView = (TextView) root.findViewById(R.id.babyinfo_birthday_text);
		mCaptureButton = (ImageButton) root.findViewById(R.id.baby_logo_capture);
		mBoyImageView = (ImageView) root.findViewById(R.id.babyinfo_boy_icon);
		mGirlImageView = (ImageView) root.findViewById(R.id.babyinfo_girl_icon);

		this.mNameEditText.setText(this.mBabyInfo.getName());
		final KXJson babyJson = mBabyInfo.getKXJson();

		mAvatarView.setUser(babyJson.getIntForKey("gender"),
			KXImageManager.getUrlFit(babyJson.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(60)),
			KBAvatarView.AvatarType.CircleBaby);

		this.mBirthdayTextView.setText(this.mBabyInfo.getBirthday());
		displayGender(this.mBabyInfo.getGender());

		mBirthdayTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				showBirthdayPicker();
			}
		});

		mCaptureButton.setOnClickListener(new onCaptureClickHandler());
		mBoyImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The model and the icons are updated together, so the gender that gets saved
				// matches the one shown.
				mBabyInfo.setGender(KBConsts.Gender.Male);
				displayGender(KBConsts.Gender.Male);
			}
		});
		mGirlImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBabyInfo.setGender(KBConsts.Gender.Female);
				displayGender(KBConsts.Gender.Female);
			}
		});
	}

	@Override
	protected View.OnTouchListener getCustomTouchListener() {
		// A touch on this area hides the keyboard, and returning true consumes the event.
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboardForCurrentFocus();
				return true;
			}
		};
	}

	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		super.onBack(protocol);
		if (protocol != null
				&& protocol.code == KBImageMan.ImageManCode.BabyInfo.ordinal()) {
			String logoPath = protocol.data.toString();
			this.mBabyInfo.setLogo(logoPath);
			KXJson babyJson = this.mBabyInfo.getKXJson();
			this.mAvatarView.setUser(babyJson.getIntForKey("gender"),
					"file://" + babyJson.getStringForKey("logo"), KBAvatarView.AvatarType.CircleBaby);
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    // Pan mode keeps the layout size fixed while the keyboard is open; onDetach puts resize
	    // mode back when the screen goes.
	    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}


	@Override
	public void onDetach() {
		super.onDetach();
		// The keyboard is hidden before leaving so it does not stay open over the next screen.
		KBViewUtils.hideInputMethod(getContext(), mNameEditText);
		getContext().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}


	private void showBirthdayPicker() {
		// The picker opens on the stored birthday and falls back to today's date.
		final Calendar c = Calendar.getInstance();
		int initYear = c.get(Calendar.YEAR);
		int initMonth = c.get(Calendar.MONTH);
		int initDay = c.get(Calendar.DAY_OF_MONTH);
		String birthday = mBabyInfo.getBirthday();
		// The birthday is read as yyyy-MM-dd: "2014-03-05" gives 2014, 3 - 1 = 2 (months are
		// zero-based) and 5. A null, short or non-numeric value throws and is caught, and any part
		// not yet parsed keeps today's value.
		try {
			initYear = Integer.valueOf(birthday.substring(0, 4));
			initMonth = Integer.valueOf(birthday.substring(5, 7)) - 1;
			initDay = Integer.valueOf(birthday.substring(8, 10));
		} catch (Exception e) {
			e.printStackTrace();
		}
		DatePickerDialog datePickerDialog = new DatePickerDialog(
				getContext(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based, so one is added back. The parts are
						// zero-padded as the picker reads them: year 2014, monthOfYear 2, day 5
						// becomes "2014-03-05".
						StringBuffer sbBirthday = new StringBuffer();
						sbBirthday.append(year) .append("-")
								.append(String.format("%02d", monthOfYear + 1)).append("-")
								.append(String.format("%02d", dayOfMonth));

						mBabyInfo.setBirthday(sbBirthday.toString());
						mBirthdayTextView.setText(sbBirthday.toString());
					}
				}, initYear, initMonth, initDay);
		datePickerDialog.show();
	}

	private class onSubmitClickHandler implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The name is taken from the field only at submit time, because typing does not update
			// the model.
			mBabyInfo.setName(mNameEditText.getText().toString());
			// Name and avatar are required only for a new baby. Each failed check shows a toast
			// and returns before any request is sent.
			if (mBabyInfo.isNew())
			{
				if (mBabyInfo.getName().length() == 0)
				{
					showToast("为宝宝起一个名字吧");
					return;
				}
				if (mBabyInfo.getLogo().length() == 0)
				{
					showToast("为宝宝选择一个头像吧！");
					return;
				}
			}
			mBabyInfo.save(new AfterRequestHandler() {
				public void afterRequest(Boolean succeed, KXJson retRawData) {
					// The request can finish after the fragment has left its activity. Without the
					// context check, showToast and the refresh would run with no context. A failed
					// save shows nothing.
					if (getContext() != null && Boolean.TRUE.equals(succeed)) {
						// After a successful save, user info is requested again so global state
						// catches up. The guide advances only while it has not finished.
						UserInfoMan.getInstance().requestUserInfo();
						showToast(R.string.global_modified_succeed);
						if (!KBGuide.getInstance().hasFinish()) {
							KBGuide.getInstance().afterCreateBaby(getContext());
						}
					}
				}
			});
		}
	}

	/**
	 * Offers two ways to get a cropped avatar, the camera or an existing album photo. Both tag the
	 * request with BabyInfo's ordinal so onBack can recognise the result.
	 */
	private class onCaptureClickHandler implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if(getContext() != null)
			{
				final ActionSheet as = new ActionSheet(getContext());
				as.addAction(getString(R.string.action_sheet_take_photo), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Any exception from starting the capture is caught here, and the avatar
						// stays as it was.
						try {
							KBImageMan.captureCrop(KBImageMan.ImageManCode.BabyInfo.ordinal());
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
									// Only the first selected photo is used, and a null or empty
									// selection does nothing. Its path becomes a file Uri for
									// crop, and the result comes back through onBack.
									if(photos != null&&photos.size()>0)
									{
										String image =photos.get(0);
										Uri imageUri = Uri.fromFile(new File(image));
										KBImageMan.crop(imageUri, KBImageMan.ImageManCode.BabyInfo.ordinal());
									}
								}

								@Override
								public void onAlbumSel(Object object) {
								}
							}, true, KBAlbumSelectPhotosFragment.SET_LOGO);
						}
					}
				});
				as.show();
			}
		}
	}

	/**
	 * Exactly one icon is shown as selected. Any value other than Male, including null, selects
	 * the girl icon.
	 */
	private void displayGender(KBConsts.Gender gender)
	{
		if(gender == KBConsts.Gender.Male)
		{
			mBoyImageView.setImageDrawable(mBoySelectedDrawable);
			mGirlImageView.setImageDrawable(mGirlUnSelectedDrawable);
		}
		else
		{
			mBoyImageView.setImageDrawable(mBoyUnSelectedDrawable);
			mGirlImageView.setImageDrawable(mGirlSelectedDrawable);
		}
	}
}
