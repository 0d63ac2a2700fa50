/*
 * Click handler set on a banner row's root view. It builds a PromoterClick from the promoter and
 * its position and passes it to ExchangeActions.handleClick with the banner holder's context.
 */
package com.umeng.newxp.view.handler.holder;

import android.view.View;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeActions;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.click.PromoterClick;

class DetailClickListener implements View.OnClickListener {
    final BannerAppHolder holder;
    final int index;
    final ExchangeDataService dataService;
    final Promoter p;

    DetailClickListener(BannerAppHolder holder, Promoter p, int index, ExchangeDataService dataService) {
        this.holder = holder;
        this.p = p;
        this.index = index;
        this.dataService = dataService;
    }

    @Override
    public void onClick(final View v) {
        // This is the same call InstallClickListener makes, except that the fourth argument is
        // false.
        ExchangeActions.handleClick(new PromoterClick(p, index), holder.context, dataService, false, index);
    }
}
