// Stand-in for the Umeng exchange SDK's PromoterClick: a click on a promoter at a position.
package com.umeng.newxp.controller.click;

import com.umeng.newxp.Promoter;

public class PromoterClick {

	public final Promoter promoter;
	public final int position;

	public PromoterClick(Promoter promoter, int position) {
		this.promoter = promoter;
		this.position = position;
	}
}
