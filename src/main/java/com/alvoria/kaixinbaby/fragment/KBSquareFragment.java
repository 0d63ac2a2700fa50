/*
 * Shows the square list. initialize creates an InnerActionShowContent, adds its list view to the
 * content area and links a refresh button to it. The content is started with onShow only on the
 * first onStart of this fragment instance and is cleared with onClear in onDestroy.
 * InnerActionShowContent builds a pull-to-refresh list bound to the KBSquareData category and the
 * Square_ActionList id, and a tap on the refresh button calls refreshContent on it.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.friend.KBTabContentFriendAction;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.kaixinbaby.views.refresh.RefreshHandlerBase;

/*
 * 广场页面的fragment
 * */
public class KBSquareFragment extends IKFragment{
    // -----------------------------------------
    // Private fields
	private boolean mHasStart = false;
	private InnerActionShowContent mInnerActionShowContent;
	private ImageButton mRefreshImageButton;
	
    // -----------------------------------------
	
    @Override
    protected void initialize(ViewGroup contentView) {
    	// Created first so the refresh handler and the content view can be attached to it further
    	// down.
    	mInnerActionShowContent = new InnerActionShowContent(getContext());
    	setTitle(getString(R.string.main_square));
    	enableDefaultBackStackButton();

    	mRefreshImageButton = (ImageButton)contentView.findViewById(R.id.bar_button_right);
		mRefreshImageButton.setImageResource(R.drawable.btn_refresh);
		// One handler is both the button's click listener and the content's refresh handler, and
		// the button is passed to it as its refresh view.
		InnerRefreshHandler refreshHandler = new InnerRefreshHandler(mRefreshImageButton);
		mRefreshImageButton.setOnClickListener(refreshHandler);

		contentView.addView(mInnerActionShowContent.getContentView());
		mInnerActionShowContent.getContentView().requestLayout();
		mInnerActionShowContent.setOnRefreshHandler(refreshHandler);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_fragment_base;
    }
    
	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the fragment becomes visible again; the flag limits onShow to the
		// first time.
		if (!mHasStart) {
			this.mHasStart = true;
			mInnerActionShowContent.onShow();
		}
	}
	
	@Override
	public void onDestroy() {
		// Content is cleared before the superclass teardown runs.
		mInnerActionShowContent.onClear();
		
		super.onDestroy();
	}

	private class InnerActionShowContent extends KBTabContentFriendAction {

		public InnerActionShowContent(Context context) {
			super(context);
		}

		@Override
		protected Object getDependentObject() {
			return KBSquareFragment.this;
		}

		@Override
		protected View createContentView(Context context) {
			// One controller serves as the list's item click listener and as the list manager's
			// controller.
			final ViewController controller = new ViewController();
			mListViewContainer = new KBPtrListViewHolder(context, false);
			mListViewContainer.getListViewContainer().getListView().setOnItemClickListener(controller);
			// mListViewContainer and mListViewManager are inherited fields that this method fills
			// in before returning the view.
			mListViewManager = new KBPtrListViewManager(mListViewContainer, "KBSquareData", DataIdType.Square_ActionList, controller);
			return mListViewContainer.getContentView();
		}
	}
	
	private class InnerRefreshHandler extends RefreshHandlerBase implements View.OnClickListener {
		public InnerRefreshHandler(View refreshView) {
			super(refreshView);
		}

		@Override
		public void onClick(View view) {
			if (mInnerActionShowContent != null) {
				mInnerActionShowContent.refreshContent();
			}
		}
	}
	
}
