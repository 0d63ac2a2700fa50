package com.umeng.newxp.view.handler.holder;

import android.view.View;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeActions;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.click.PromoterClick;

class InstallClickListener implements View.OnClickListener {
    final BannerAppHolder out;
    final int index;
    final ExchangeDataService dataService;
    final Promoter p;

    InstallClickListener(BannerAppHolder out, Promoter p, int index, ExchangeDataService dataService) {
        this.out = out;
        this.p = p;
        this.index = index;
        this.dataService = dataService;
    }

    @Override
    public void onClick(View v) {
        // Passes true as the fourth argument. DetailClickListener makes the same call with false
        // for the same promoter and index.
        ExchangeActions.handleClick(new PromoterClick(p, index), out.context, dataService, true, index);
    }
}
