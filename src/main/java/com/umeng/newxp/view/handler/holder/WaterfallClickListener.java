/*
 * Handles a tap on a waterfall cell by sending one asynchronous click report for the tapped
 * UMEWallPromoter and then opening its url in a LandingDialog. The report's layout type, timing,
 * slot and session values are all read from the shared ExchangeDataService when the click happens.
 */
package com.umeng.newxp.view.handler.holder;

import android.view.View;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.PromoterMerger;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.net.ReportRequest;
import com.umeng.newxp.net.XpReportClient;
import com.umeng.newxp.view.common.LandingDialog;
import com.umeng.newxp.view.handler.ewall.UMEWallPromoter;

/*
 * 用户点击瀑布流的响应函数
 */
class WaterfallClickListener implements View.OnClickListener {
    final WaterfallHolder owner;
    final int position;
    final ExchangeDataService service;
    final UMEWallPromoter promoter;

    WaterfallClickListener(WaterfallHolder owner, int index, ExchangeDataService dataService, UMEWallPromoter p) {
        this.owner = owner;
        this.position = index;
        this.service = dataService;
        this.promoter = p;
    }

    @Override
    public void onClick(final View v) {
        // The position is the index bound by WaterfallHolder, and promoters is a one-element array
        // holding only the clicked item.
        ReportRequest report = new ReportRequest.ReportRequestBuilder(owner.context).setAction(2).setPosition(position).setType(3)
                .setLayoutType(service.layoutType).setPromoters(new Promoter[] {
                        promoter
                })
                .setTimeConsuming(service.getTimeConsuming()).setMerged(PromoterMerger.merge(owner.context, service)).setSlotId(service.slot_id).setSession(service.sessionId, service.psid).build();

        // Report客户端发送报告请求
        new XpReportClient(owner.context).sendAsync(report, null);
        // Because sendAsync gets a null callback, no result is awaited and the dialog opens
        // straight after the report is queued.
        LandingDialog dialog = new LandingDialog(owner.context, promoter.url, true);
        dialog.setFlag(true);
        dialog.show();
    }
}
