/*
 * Settings screen with one switch bound to the KEY_USER_PRIVACY boolean preference. initialize()
 * loads the stored value into the switch, defaulting to off, and each switch change writes the new
 * value back.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.View;
import android.view.ViewGroup;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.customview.KBSwitchView;
import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.sdk.sharedata.SharedDataUtil;

public class KBPrivacySetFragment extends IKFragment implements
		KBSwitchView.OnSwitchChangeListener {
	
	View view;
	private KBSwitchView mPrivacySetSwitchView;

	@Override
	protected void initialize(ViewGroup layout) {
		setTitle(getString(R.string.title_privacy));
		enableDefaultBackStackButton();
		
		mPrivacySetSwitchView = (KBSwitchView) layout
				.findViewById(R.id.setting_privacyset_switch);
		//默认开关为关闭
		mPrivacySetSwitchView.setSwitchOn(SharedDataUtil.getInstance()
				.getBoolean(KBPreference.KEY_USER_PRIVACY, false));

		mPrivacySetSwitchView.setOnSwitchChangeListener(this);
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.setting_privacyset_fragment;
	}

	@Override
	public void onSwitchChanged(View v, boolean isOn) {
		// commit() writes the preference synchronously before returning.
		SharedDataUtil.getInstance().getSharedDataEditor()
				.putBoolean(KBPreference.KEY_USER_PRIVACY, isOn).commit();
	}

}
