/*
 * Builds the guide screen that offers three ways to add a family member, all worded from the
 * current user's gender. Gender 0 selects "妈" and the female head icon, and any other value
 * selects "爸" and the male one. That title fills all three option labels and the header label.
 * Each option pushes its own screen onto the push stack: search, SNS friends, or registering the
 * member.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.customview.KBAvatarView;

public class KBGuideAddFamilyFragment extends IKFragment {
	/**
	 * 最上面的标题
	 */
	private TextView mFindFamilyLabelView;
	/**
	 * 找到在搜索中的爸爸或妈妈
	 */
	private TextView mFindFamilyBySearchView;
	/**
	 * 找到在开心网中的爸爸或妈妈
	 */
	private TextView mFindFamilyBySnsView;
	/**
	 * 帮我们的爸爸或妈妈注册
	 */
	private TextView mFindFamilyByHelpRegView;

	@Override
	protected int getLayoutId() {
		return R.layout.guide_addfamily_fragment;
	}

	@Override
	protected void initialize(ViewGroup rootView) {
		String mateTitle;
		int avatarRes;

		// Read once here, and both branches below test this same value, so any nonzero gender, not
		// only 1, gives "爸" and the male icon.
		int gender = KBGlobalVars.getInstance().getUser().getIntForKey("gender");
		if(gender == 0) {
			mateTitle = "妈";
		}
		else {
			mateTitle = "爸";
		}
		
		if(gender == 0) {
			avatarRes = R.drawable.icon_head_circle_female;
		}
		else {
			avatarRes = R.drawable.icon_head_circle_male;
		}
		
		// 设置Title
		setTitle(getString(R.string.setting_find_family));
		enableDefaultBackStackButton();
		
		// Avatar
		KBAvatarView avatarView = (KBAvatarView) rootView.findViewById(R.id.logo_guide_add_family_avatar_Logo);
		// The avatar shows the default circle head picked above, not a photo of any user.
		avatarView.setImageResource(avatarRes);
		
		// Label
		mFindFamilyLabelView = (TextView) rootView.findViewById(R.id.findfamily_label);
		// mateTitle fills the single %s in each of the three labels.
		mFindFamilyLabelView.setText(String.format("让宝宝%s和你共同呵护宝宝成长吧！", mateTitle));
		
		// FindFamily BySearch
		mFindFamilyBySearchView = (TextView) rootView.findViewById(R.id.findfamily_kaixinbaby);
		mFindFamilyBySearchView.setText(String.format("在开心宝宝中搜索宝宝%s！", mateTitle));
		// Each push passes null data, so nothing from this screen is handed to the pushed
		// fragment.
		mFindFamilyBySearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushFragmentToPushStack(KBGuideFindFamilyBySearch.class, null, true);
			}
		});
		
		// FindFamily BySns
		mFindFamilyBySnsView = (TextView) rootView.findViewById(R.id.findfamily_kaixin);
		mFindFamilyBySnsView.setText(String.format("在开心网好友中查找宝宝%s！", mateTitle));
		mFindFamilyBySnsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushFragmentToPushStack(KBGuideFindFamilyBySns.class, null, true);
			}
		});
		
		// FindFamily ByHelp
		mFindFamilyByHelpRegView = (TextView) rootView.findViewById(R.id.findfamily_help_register);
		mFindFamilyByHelpRegView.setText(String.format("帮宝宝%s注册！", mateTitle));
		mFindFamilyByHelpRegView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Help-register opens KBGuideCreateFamily, which works out the new member's gender
				// from the same user "gender" field.
				pushFragmentToPushStack(KBGuideCreateFamily.class, null, true);
			}
		});
	}
}
