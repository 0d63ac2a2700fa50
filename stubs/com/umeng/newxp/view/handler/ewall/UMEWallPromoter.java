// Stand-in for the Umeng exchange SDK's UMEWallPromoter: a shop item of the wall, with its picture,
// price and monthly sales.
package com.umeng.newxp.view.handler.ewall;

import com.umeng.newxp.Promoter;

public class UMEWallPromoter extends Promoter {

	public String img;
	public double price;
	public double promoterPrice;
	public int sell;
}
