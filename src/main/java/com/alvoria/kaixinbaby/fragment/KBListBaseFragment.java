/*
 * Builds a base screen that holds a pull-to-refresh list. initialize creates a
 * KBPtrListViewHolder, stretches the given container to fill a FrameLayout parent, adds the
 * holder's content view and then enables the back button.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;

public class KBListBaseFragment extends IKFragment {
	
	/**
	 * Created in initialize, so it is null before that; subclasses reach the list through this
	 * field.
	 */
	protected KBPtrListViewHolder mListViewContainer;

	@Override
	protected void initialize(ViewGroup viewGroup) {
		mListViewContainer = new KBPtrListViewHolder(getContext());

		View view = mListViewContainer.getContentView();
		viewGroup.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		viewGroup.addView(view);
		
		initUI();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.list_fragment_base;
	}
	
	private void initUI()
	{
		enableDefaultBackStackButton();
	}
}
