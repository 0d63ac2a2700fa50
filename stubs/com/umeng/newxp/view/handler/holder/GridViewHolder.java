// Stand-in for the Umeng exchange SDK's GridViewHolder: a cell of the app grid, BannerAppHolder's app
// banner whose action button clicks through ActionClickListener.
package com.umeng.newxp.view.handler.holder;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.res.ResourceIds;

public class GridViewHolder extends BannerAppHolder {

	@Override
	public <T extends Promoter> void bindPromoter(T p, Object... params) {
		super.bindPromoter(p, params);
		rootView.findViewById(ResourceIds.actionButtonId(context)).setOnClickListener(
				new ActionClickListener(this, p, (Integer) params[1], (ExchangeDataService) params[2]));
	}
}
