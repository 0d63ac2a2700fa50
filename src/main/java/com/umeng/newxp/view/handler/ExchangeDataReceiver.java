/*
 * Handles the result of an asynchronous promoter request for an ExchangeView. On a nonzero return
 * code it stores PromoterMerger.merge(null, data) as the view's promoters, refreshes the view and
 * hides its loading view if one exists.
 */
package com.umeng.newxp.view.handler;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.PromoterMerger;
import com.umeng.newxp.controller.XpListenersCenter;

import java.util.List;

class ExchangeDataReceiver implements XpListenersCenter.ExchangeDataRequestListener {

    final ExchangeView owner;

    ExchangeDataReceiver(ExchangeView owner) {
        this.owner = owner;
    }

    @Override
    public void dataReceived(int ret_code, List<Promoter> data) {
        if (ret_code != 0) {
            owner.promoters = PromoterMerger.merge(null, data);
            owner.refreshView();
            if (owner.loadingView != null) {
                owner.loadingView.hide();
            }
        }
    }

}
