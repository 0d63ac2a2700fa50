/*
 * Click handler that sends a tap on a grid item to ExchangeActions.handleClick. It wraps the
 * promoter and its list position in a PromoterClick and uses the owning GridViewHolder's context.
 */
package com.umeng.newxp.view.handler.holder;

import android.view.View;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeActions;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.click.PromoterClick;

class ActionClickListener implements View.OnClickListener {
    final GridViewHolder holder;
    final int index;
    final ExchangeDataService dataService;
    final Promoter p;

    ActionClickListener(GridViewHolder holder, Promoter p, int index, ExchangeDataService dataService) {
        this.holder = holder;
        this.p = p;
        this.index = index;
        this.dataService = dataService;
    }

    @Override
    public void onClick(final View v) {
        // Passes false as the fourth argument, whereas InstallClickListener makes the same call
        // with true.
        ExchangeActions.handleClick(new PromoterClick(p, index), holder.context, dataService, false, index);
    }
}
