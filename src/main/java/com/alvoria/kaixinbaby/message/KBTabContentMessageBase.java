package com.alvoria.kaixinbaby.message;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;

/**
 * One tab of the messages screen: a pull-to-refresh list whose manager the subclass makes.
 * KBMessagesFragment puts the content view under its title when the tab is chosen.
 */
public abstract class KBTabContentMessageBase {

	private Context mContext;
	protected KBPtrListViewHolder mListViewContainer;
	protected KBPtrListViewManager mListViewManager;

	/**
	 * createListViewManager runs here, before the subclass's own fields are initialized.
	 */
	public KBTabContentMessageBase(Context context) {
		mContext = context;
		mListViewContainer = new KBPtrListViewHolder(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, R.id.common_title);
		mListViewContainer.getContentView().setLayoutParams(lp);
		mListViewManager = createListViewManager(mListViewContainer);
	}

	protected abstract KBPtrListViewManager createListViewManager(KBPtrListViewHolder listViewHolder);

	public Context getContext() {
		return mContext;
	}

	public ViewGroup getContentView() {
		return mListViewContainer.getContentView();
	}

	/**
	 * Called each time the tab is chosen.
	 */
	public void onShow() {
		mListViewContainer.getListViewContainer().showLoadingData();
		mListViewManager.requestLatestData();
	}

	/**
	 * Called when the messages screen goes away.
	 */
	public void onClear() {
		mListViewManager.clearObserver();
	}
}
