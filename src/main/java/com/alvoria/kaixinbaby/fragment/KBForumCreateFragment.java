/*
 * Runs the screen for writing a new forum topic: a title, the content, one of three topic types,
 * an anonymous flag and an optional photo. initialize finds the views and wires the listeners, and
 * the title's text watcher turns the right tick button on or off. Tapping the tick calls submit,
 * which builds a string map and hands it, with the photo path, to KBForumCreateData.createTopic. A
 * photo arrives by one of two routes: from the camera through onCapSucc, while this fragment is
 * the static KBImageMan listener, or from the album picker, which pops back here and delivers the
 * path to onBack. onDestroy clears that static listener.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.datamodel.KBForumCreateData;
import com.alvoria.kaixinbaby.forum.KBForumConsts;
import com.alvoria.kaixinbaby.views.base.ActionSheet;
import com.alvoria.sdk.ui.SimpleButton;
import com.alvoria.sdk.utils.FancyDialog;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.base.OTFragment;
import com.overtake.base.OTFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class KBForumCreateFragment extends IKFragment implements
        View.OnClickListener, KBImageMan.ImageManListener {
	private EditText mTitleText;
	private EditText mContentText;
	private SimpleButton mPhotoButton;
	private ImageView mPhotoView;
	private ImageButton mNormalButton;
	private TextView mNormalTextView;
	private ImageButton mHelpButton;
	private TextView mHelpTextView;
	private ImageButton mShareButton;
	private TextView mShareTextView;
	private ImageButton mAnonymousButton;
	private TextView mAnonymousText;
	/**
	 * mBtnList and mTextList are filled in the same order, and switchToTag walks them together by
	 * index.
	 */
	private ArrayList<ImageButton> mBtnList;
	private ArrayList<TextView> mTextList;
	/**
	 * Holds the tag value of the selected type view. It is sent as "topic_type".
	 */
	private int mTopicType = KBForumConsts.TopicTypeNormal;
	/**
	 * Either 0 or 1, following the anonymous button's selected state, and sent as "anonymous".
	 */
	private int mIsAnonymous = 0;
	/**
	 * Local path of the compressed photo file. Null means no photo, and it also decides whether
	 * the delete-photo action is offered.
	 */
	private String mPhotoUrl = null;
	/**
	 * submit reads "sect_id" from this, so the caller must pass a KXJson that holds that key.
	 */
	private KXJson passedJson;

	@Override
	protected void initialize(ViewGroup layoutView) {

		if (mDataIn != null) {
			passedJson = (KXJson) mDataIn;

		}

		setTitle(getString(R.string.forum_topic_create_title));
		setDefaultBackStackButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The quit confirmation appears only when the title has text. Content typed on its
				// own is dropped without asking. mTitleText is assigned further down, but this
				// listener only runs on a later tap, after initialize has finished.
				if (mTitleText.length() > 0) {
					FancyDialog.Builder fancyBuilder = new FancyDialog.Builder(
							getContext());

					fancyBuilder
							.setType(
									com.alvoria.sdk.utils.FancyDialog.FancyDialogType.NOTICE)
							.setTitle(
									getString(R.string.forum_topic_create_quit))
							.setYesBtnWord(getString(R.string.ok));
					fancyBuilder.setYesBtnListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							popTopFragment();
						}
					});

					fancyBuilder.setNoBtnWord(R.string.cancel);

					fancyBuilder.setNoBtnListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});
					fancyBuilder.create().show();

				} else {
					popTopFragment();
				}

			}
		});
		setBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		}, R.drawable.common_button_tick,
				OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);

		mTitleText = (EditText) layoutView.findViewById(R.id.forum_create_title);
		mContentText = (EditText) layoutView
				.findViewById(R.id.forum_create_content);
		mPhotoButton = (SimpleButton) layoutView
				.findViewById(R.id.forum_create_photo_btn);
		mPhotoView = (ImageView) layoutView.findViewById(R.id.forum_create_photo);
		mNormalButton = (ImageButton) layoutView
				.findViewById(R.id.forum_create_normal_btn);
		mNormalTextView = (TextView) layoutView
				.findViewById(R.id.forum_create_normal_text);
		mHelpButton = (ImageButton) layoutView
				.findViewById(R.id.forum_create_help_btn);
		mHelpTextView = (TextView) layoutView
				.findViewById(R.id.forum_create_help_text);
		mShareButton = (ImageButton) layoutView
				.findViewById(R.id.forum_create_share_btn);
		mShareTextView = (TextView) layoutView
				.findViewById(R.id.forum_create_share_text);
		mBtnList = new ArrayList<ImageButton>();
		mBtnList.add(mNormalButton);
		mBtnList.add(mHelpButton);
		mBtnList.add(mShareButton);
		mTextList = new ArrayList<TextView>();
		mTextList.add(mNormalTextView);
		mTextList.add(mHelpTextView);
		mTextList.add(mShareTextView);
		mAnonymousButton = (ImageButton) layoutView
				.findViewById(R.id.forum_create_anonymousbtn);
		mAnonymousText = (TextView) layoutView
				.findViewById(R.id.forum_create_anonymous_text);

		// The tick starts disabled and the normal type starts selected. This comes after
		// setBarButton because setTick looks up the button that call created.
		setTick(false);
		mNormalButton.setSelected(true);
		mNormalTextView.setSelected(true);

		mNormalButton.setOnClickListener(this);
		mNormalTextView.setOnClickListener(this);
		mHelpButton.setOnClickListener(this);
		mHelpTextView.setOnClickListener(this);
		mShareButton.setOnClickListener(this);
		mShareTextView.setOnClickListener(this);
		mAnonymousButton.setOnClickListener(this);
		mAnonymousText.setOnClickListener(this);
		mPhotoButton.setOnClickListener(this);
		mPhotoView.setOnClickListener(this);
		mTitleText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only non-whitespace counts, so a title of "  " keeps the tick disabled.
				setTick(s.toString().trim().length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		// The focus and keyboard request runs half a second after initialize returns, not straight
		// away.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mTitleText.requestFocus();

				showKeyboardAtView(mTitleText);

			}
		}, 500);
	}

	@Override
	public OTFragmentActivity.CommunicationPacket onLeave() {
		hideKeyboardForCurrentFocus();
		return null;
	}

	@Override
	public void onDestroy() {
		// The listener is static, so it is reset here so that a later capture result does not
		// reach this destroyed fragment.
		KBImageMan.imageManListener = null;
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.forum_create;
	}

	private void submit() {
		String content = mContentText.getText().toString();

		// The title is optional here, but content is required. For example, content of "   " trims
		// to length 0, so the user sees a toast and nothing is sent.
		if ((content.trim().length() <= 0) || (mContentText.length() <= 0) ) {
			showToast(getString(R.string.forum_topic_create_content_empty))
			.setGravity(Gravity.CENTER, 0, 50);
		}else{
			HashMap<String, String> args = new HashMap<String, String>();
			// Keys are added only for non-empty fields, so the request may carry no "title" key.
			if (mTitleText.length() > 0) {
				args.put("title", mTitleText.getText().toString());
			}
			if (mContentText.length() > 0) {
				args.put("content", mContentText.getText().toString());
			}
			args.put("anonymous", String.valueOf(mIsAnonymous));
			args.put("topic_type", String.valueOf(mTopicType));
			args.put("sect_id", passedJson.getStringForKey("sect_id"));
			// mPhotoUrl may be null, which means the topic is created without a photo. The screen
			// then pops back to the topic list.
			KBForumCreateData.createTopic(args, mPhotoUrl, null);
			if (getContext() != null) {
				getContext().popToFragment(
						OTFragmentActivity.CommunicationPacket.createProtocol(this,
								KBForumTopicListFragment.class,
								R.id.fragment_push_space, null, 100, true));
			}

		}

	}

	/**
	 * Works on the right bar button that initialize registered with setBarButton.
	 */
	private void setTick(boolean enabled) {
		View view = getBarButton(OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);
		view.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {

		if (v.equals(mNormalTextView) || v.equals(mHelpTextView)
				|| v.equals(mShareTextView) || v.equals(mNormalButton)
				|| v.equals(mHelpButton) || v.equals(mShareButton)) {
			// Each type view must carry a numeric String tag, because it is cast and parsed here.
			switchToTag(Integer.valueOf((String) v.getTag()));
		} else if (v.equals(mPhotoButton) || v.equals(mPhotoView)) {
			handleUploadPhotoOptions();
		} else if (v.equals(mAnonymousButton) || v.equals(mAnonymousText)) {
			mAnonymousButton.setSelected(!mAnonymousButton.isSelected());
			// A selected button gives 1 and an unselected one gives 0, so each tap flips the flag.
			mIsAnonymous = mAnonymousButton.isSelected() == false ? 0 : 1;
		}

	}

	private void switchToTag(int tag) {
		// Taps on the already selected type are ignored, and so is any tag outside 0 to size-1,
		// which is 0 to 2 with three types. A valid tag selects every button and label whose own
		// tag equals it and deselects the rest. For example, tag 1 selects the pair tagged "1" and
		// then sets mTopicType to 1.
		if ((mTopicType != tag) && (tag >= 0)
				&& (tag < mBtnList.size())) {
			for (int i = 0; i < mBtnList.size(); i++) {
				ImageButton btn = mBtnList.get(i);
				int viewTag = Integer.valueOf((String) btn.getTag());
				if (viewTag == tag)
					btn.setSelected(true);
				else
					btn.setSelected(false);
				TextView tv = mTextList.get(i);
				viewTag = Integer.valueOf((String) tv.getTag());
				if (viewTag == tag)
					tv.setSelected(true);
				else
					tv.setSelected(false);
			}
			mTopicType = tag;
		}
	}

	private void handleUploadPhotoOptions() {
		if (getContext() != null) {
			ActionSheet sheet = new ActionSheet(getContext());
			sheet.addAction(getContext().getString(R.string.action_sheet_take_photo),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// The fragment registers itself before capture starts so that
								// onCapSucc is delivered to it.
								KBImageMan.imageManListener = KBForumCreateFragment.this;
								KBImageMan
										.capture(KBImageMan.ImageManCode.ForumCreatePhoto
												.ordinal());
							} catch (Exception e) {
								LogUtil.e(this, e.toString());
							}
						}
					});
			sheet.addAction(getContext().getString(R.string.action_sheet_use_exist),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the album picker. Even if several photos are chosen, only the
							// first path is used: the picker pops back to this fragment with that
							// path as the packet data, and onBack handles it.
							pushFragmentToPushStack(
									KBAlbumSelectBulkFragment.class,
									new KBAlbumSelectBulkFragment.PhotoSelectionListener() {

										@Override
										public void onPhotoSel(Object object) {
											@SuppressWarnings("unchecked")
											ArrayList<String> photos = (ArrayList<String>) object;
											if (photos != null
													&& photos.size() > 0) {
												if (getContext() != null) {
													getContext()
															.popToFragment(
																	OTFragmentActivity.CommunicationPacket
																			.createProtocol(
																					null,
																					KBForumCreateFragment.class,
																					R.id.fragment_push_space,
																					photos.get(0),
																					0,
																					true));
												}

											}
										}

										@Override
										public void onAlbumSel(Object object) {

										}
									}, true, KBAlbumSelectPhotosFragment.FORUM_TOPIC);
						}
					});
			// The delete action clears both the path and the preview and brings back the add-photo
			// button.
			if (mPhotoUrl != null) {
				sheet.addAction(getString(R.string.forum_topic_create_delphoto),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mPhotoUrl = null;
								mPhotoView.setImageBitmap(null);
								mPhotoView.setVisibility(View.INVISIBLE);
								mPhotoButton.setVisibility(View.VISIBLE);
							}
						});
			}
			sheet.show();
		}
	}

	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		if (protocol != null) {
			mPhotoUrl = (String) protocol.data;
			mPhotoUrl = KBImageMan.compressAndSave(mPhotoUrl, 500, 80);
			ImageLoader.getInstance().displayImage("file://" + mPhotoUrl,
					mPhotoView);
			mPhotoView.setVisibility(View.VISIBLE);
			mPhotoButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCapSucc(Bitmap bitmap) {
		// The preview shows the captured bitmap, while mPhotoUrl holds the path of the compressed
		// copy that submit will upload.
		mPhotoUrl = KBImageMan.compressAndSave(bitmap, 500, 80);
		mPhotoView.setImageBitmap(bitmap);
		mPhotoView.setVisibility(View.VISIBLE);
		mPhotoButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCropSucc() {

	}
}
