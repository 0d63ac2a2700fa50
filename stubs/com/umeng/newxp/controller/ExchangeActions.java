// Stand-in for the Umeng exchange SDK's ExchangeActions: a promoter click is recorded in clicks;
// nothing is opened, downloaded or sent.
package com.umeng.newxp.controller;

import android.content.Context;

import com.umeng.newxp.controller.click.PromoterClick;

import java.util.ArrayList;
import java.util.List;

public class ExchangeActions {

	public static final List<PromoterClick> clicks = new ArrayList<PromoterClick>();

	public static void handleClick(PromoterClick click, Context context, ExchangeDataService service, boolean flag,
			int position) {
		clicks.add(click);
	}
}
