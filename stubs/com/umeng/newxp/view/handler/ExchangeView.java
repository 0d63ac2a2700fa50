// Stand-in for the Umeng exchange SDK's ExchangeView: the state of a promoter view that
// ExchangeDataReceiver and InitAnimationListener work on; the SDK's views extend it.
package com.umeng.newxp.view.handler;

import android.app.Dialog;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.AdCategory;
import com.umeng.newxp.controller.ExchangeDataService;

import java.util.List;

public abstract class ExchangeView {

	List<Promoter> promoters;
	Dialog loadingView;
	int initState;
	ExchangeDataService dataService;
	AdCategory category;
	String requestKey;

	abstract void refreshView();
}
