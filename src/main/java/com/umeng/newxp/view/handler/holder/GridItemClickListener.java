/*
 * Handles a tap on a grid item by first reporting the click asynchronously and then opening the
 * promoter's url in a LandingDialog. The report carries only the one tapped promoter, plus
 * session, slot and timing data read from the shared ExchangeDataService at click time.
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

class GridItemClickListener implements View.OnClickListener {
    final GridItemHolder owner;
    final int position;
    final ExchangeDataService service;
    final UMEWallPromoter promoter;

    GridItemClickListener(GridItemHolder owner, int index, ExchangeDataService dataService, UMEWallPromoter p) {
        this.owner = owner;
        this.position = index;
        this.service = dataService;
        this.promoter = p;
    }

    @Override
    public void onClick(final View v) {
        // Action 2 and type 3 are fixed codes for this click report; the position is the index the
        // holder was bound with.
        ReportRequest report = new ReportRequest.ReportRequestBuilder(owner.context).setAction(2).setPosition(position).setType(3)
                .setLayoutType(service.layoutType).setPromoters(new Promoter[] {
                        promoter
                })
                .setTimeConsuming(service.getTimeConsuming()).setMerged(PromoterMerger.merge(owner.context, service)).setSlotId(service.slot_id).setSession(service.sessionId, service.psid).build();

        // Reportclient
        new XpReportClient(owner.context).sendAsync(report, null);

        // The dialog opens right after the send is queued, because sendAsync is given no callback
        // and nothing waits for its result.
        LandingDialog dialog = new LandingDialog(owner.context, promoter.url, true);
        dialog.setFlag(true);
        dialog.show();
    }
}
