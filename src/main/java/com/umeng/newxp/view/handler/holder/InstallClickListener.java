/*
 * Click handler for a banner row's action button. It sends the tap to ExchangeActions.handleClick
 * with the promoter, its position, the data service and the holder's context.
 */
package com.umeng.newxp.view.handler.holder;

import android.view.View;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeActions;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.click.PromoterClick;

class InstallClickListener implements View.OnClickListener {
    final BannerAppHolder holder;
    final int index;
    final ExchangeDataService dataService;
    final Promoter p;

    InstallClickListener(BannerAppHolder holder, Promoter p, int index, ExchangeDataService dataService) {
        this.holder = holder;
        this.p = p;
        this.index = index;
        this.dataService = dataService;
    }

    @Override
    public void onClick(View v) {
        // The fourth argument is true here, which is the only difference from
        // DetailClickListener's otherwise identical call.
        ExchangeActions.handleClick(new PromoterClick(p, index), holder.context, dataService, true, index);
    }
}
