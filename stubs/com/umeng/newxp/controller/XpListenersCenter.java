// Stand-in for the Umeng exchange SDK's XpListenersCenter: the listener types of the wall.
package com.umeng.newxp.controller;

import android.view.View;

import com.umeng.newxp.Promoter;

import java.util.List;

public class XpListenersCenter {

	/** status is 1 when a page of promoters came, 0 when there is nothing (more). */
	public interface ExchangeDataRequestListener {
		void dataReceived(int status, List<Promoter> promoters);
	}

	public interface AdapterListener {
		void onFitType(View view, Promoter promoter, FitType fitType);
	}

	public enum FitType {
		OPEN, PHONE, BROWSE, DOWNLOAD, NEW
	}
}
