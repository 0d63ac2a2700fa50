/*
 * Runs a one-time "who invited you" form. On initialize it binds the input, description and
 * button, then asks KBSettingData.getInvited for the current state. If the reply's data holds a
 * non-empty uid, the form is locked and shows that uid and its time. Otherwise it shows the reward
 * figure, and the button sends the typed uid through KBSettingData.setInvited. A nonzero data
 * value in that second reply closes the screen, and any returned msg is toasted either way.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.datamodel.KBSettingData;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.sdk.ui.SimpleButton;
import com.alvoria.sdk.utils.KXJson;

public class KBInviteFlowerFragment extends IKFragment {
	
	private EditText mInputEditText;
	private TextView mDescTextView;
	private SimpleButton mConfirmButton;
	
	@Override
	protected void initialize(ViewGroup viewGroup) {
		enableDefaultBackStackButton();
		
		setTitle(getString(R.string.setting_other_invite));
		
		mInputEditText = (EditText) mViewGroup.findViewById(R.id.setting_invite_text_input);
		mDescTextView = (TextView) mViewGroup.findViewById(R.id.setting_invite_text_desc);
		mConfirmButton = (SimpleButton) mViewGroup.findViewById(R.id.setting_invite_btn_confirm);
		
		KBSettingData.getInvited(new AfterRequestHandler() {
			
			@Override
			public void afterRequest(Boolean succeed, KXJson retRawData) {
				if (!succeed)
				{
					return;
				}
				
				// "reward" is read from the top level of the reply, while uid and time are nested
				// under "data".
				final String rewordNum = retRawData.getStringForKey("reward");
				final String uid = retRawData.getJsonForKey("data").getStringForKey("uid");
				final String time = retRawData.getJsonForKey("data").getStringForKey("time");
				
				// The reply can arrive after the fragment has left its activity; getString and the
				// view updates below need it attached.
				if (null == getContext())
				{
					return;
				}
				
				if (null != uid && uid.length() > 0)
				{
					// already invited, lock the input
					
					mInputEditText.setEnabled(false);
					mConfirmButton.setEnabled(false);
					mDescTextView.setText(getString(R.string.setting_other_invite_desc_done, time, uid));
					mConfirmButton.setText(getString(R.string.setting_other_invite_btn_done));
				} else {
					
					// get response, wait for user input
					
					mDescTextView.setText(getString(R.string.setting_other_invite_desc_none, rewordNum));
					mConfirmButton.setText(getString(R.string.ok));
					// The click handler is attached only in the not-yet-invited branch, so in the
					// locked branch this code gives the button no handler as well as disabling it.
					mConfirmButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							final String fUid = mInputEditText.getText().toString();
							// Empty input sends nothing and shows no message.
							if (null != fUid && fUid.length() > 0)
							{
								KBSettingData.setInvited(fUid, new AfterRequestHandler() {
									
									@Override
									public void afterRequest(Boolean succeed, KXJson retRawData) {
										if (!succeed)
										{
											return;
										}
										
										int opData = retRawData.getIntForKey("data");
										
										// Example: data 1 hides the keyboard and pops this screen;
										// data 0 leaves it open so the user can try another uid,
										// and msg is still toasted in both cases.
										if (0 != opData)
										{
											hideKeyboardForCurrentFocus();
											popTopFragment();											
										}
										
										String msg = retRawData.getStringForKey("msg");
										if (null != msg)
										{
											showToast(msg);
										}
									}
								});
							}
						}
					});
				}
			}
		});
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.setting_invite_fragment;
	}
	
}
