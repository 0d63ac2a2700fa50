package com.umeng.newxp.view.handler.holder;

import android.view.View;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeActions;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.click.PromoterClick;

class ActionClickListener implements View.OnClickListener {
    final GridViewHolder out;
    final int index;
    final ExchangeDataService dataService;
    final Promoter p;

    ActionClickListener(GridViewHolder out, Promoter p, int index, ExchangeDataService dataService) {
        this.out = out;
        this.p = p;
        this.index = index;
        this.dataService = dataService;
    }

    @Override
    public void onClick(final View v) {
        // Reads the holder's context at click time and calls handleClick with false, as
        // DetailClickListener does.
        ExchangeActions.handleClick(new PromoterClick(p, index), out.context, dataService, false, index);
    }
}
