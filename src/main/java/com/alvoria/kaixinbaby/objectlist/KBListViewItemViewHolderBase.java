package com.alvoria.kaixinbaby.objectlist;

import android.view.LayoutInflater;
import android.view.View;

import com.alvoria.kaixinbaby.bizman.ImageLoaderMan;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * One row view of a KBListViewManager list. The manager makes the view once with createView,
 * tags it with this holder, and for every row it shows binds the row's wrapper with
 * setHoldingItemWrapper and then calls showHoldingItemWrapper.
 */
public abstract class KBListViewItemViewHolderBase<T> {

	/**
	 * The list pictures' display options, for holders that name them without ImageLoaderMan.
	 */
	protected static DisplayImageOptions noSaveOptions = ImageLoaderMan.noSaveOptions;

	protected T mHoldingItemWrapper;

	public abstract View createView(LayoutInflater inflater, T itemWrapper);

	public abstract void showHoldingItemWrapper();

	public T getHoldingItemWrapper() {
		return mHoldingItemWrapper;
	}

	public void setHoldingItemWrapper(T itemWrapper) {
		mHoldingItemWrapper = itemWrapper;
	}
}
