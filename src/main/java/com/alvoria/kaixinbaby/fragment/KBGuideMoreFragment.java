/*
 * Wires the three guide entries in initialize: adding a baby and going on without one both call
 * the KBGuide singleton with the current context, while finding family pushes
 * KBGuideAddFamilyFragment. Back presses pop to the root instead of one step.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.View;
import android.view.ViewGroup;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.util.KBGuide;

/**
 * Guide menu with three entries: add a baby, find family, or go on with no baby.
 */
public class KBGuideMoreFragment extends IKFragment
{
	private View mAddBabyView;
	private View mFindFamilyView;
	private View mNoBabyView;
	
	@Override
	protected int getLayoutId() 
	{
		 return R.layout.guide_more_fragment;
	}

	@Override
	protected void initialize(ViewGroup view) 
	{
		setTitle(getString(R.string.title_guide_more));
		enableDefaultBackStackButton();
		
		mAddBabyView = view.findViewById(R.id.guide_addbaby);
		mAddBabyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				KBGuide.getInstance().showCreateBaby(getContext());
			}
		});
		
		mFindFamilyView = view.findViewById(R.id.guide_findfamily);
		mFindFamilyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// No arguments are passed to the pushed fragment.
				pushFragmentToPushStack(
						KBGuideAddFamilyFragment.class, null, true);
			}
		});
		
		mNoBabyView = view.findViewById(R.id.guide_nobaby);
		mNoBabyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				KBGuide.getInstance().noNoBaby(getContext());
			}
		});
	}

	@Override
	public boolean onBackPressed() 
	{
		// Back from this menu clears the stack down to its root rather than removing only this
		// fragment.
		popToRoot();
		return false;
	}
}
