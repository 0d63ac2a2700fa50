/*
 * Passes the result of an exchange data request to the ExchangeDataLoader that started it. The
 * boolean fixed at construction chooses between the refresh hook and the load-more hook. A
 * non-empty result is copied into a new list and handed on. It is then reported through an
 * asynchronous report request built from the loader's context and data service. A null or empty
 * result reaches the same hook as null and sends no report.
 */
package com.umeng.newxp.view.handler.ewall;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.PromoterMerger;
import com.umeng.newxp.controller.XpListenersCenter;
import com.umeng.newxp.net.ReportRequest;
import com.umeng.newxp.net.XpReportClient;

import java.util.ArrayList;
import java.util.List;

class DataReceivedListener implements XpListenersCenter.ExchangeDataRequestListener {
    final ExchangeDataLoader owner;
    final boolean isRefresh;

    DataReceivedListener(ExchangeDataLoader owner, boolean isRefresh) {
        this.owner = owner;
        this.isRefresh = isRefresh;
    }

    @Override
    public void dataReceived(int status, List<Promoter> promoters) {
        // Null and empty lists both take the else branch, so a hook receives either a non-empty
        // list or null.
        if (promoters != null && promoters.size() > 0) {
            List<Promoter> list = new ArrayList<Promoter>();
            list.addAll(promoters);
            if (isRefresh) {
                owner.onRefreshSuccess(status, list);
            } else {
                owner.onLoadMoreSuccess(status, list);
            }

            // The report fixes page and offset at 0 and limit at 5, and carries the same promoters
            // the hook received.
            ReportRequest request = new ReportRequest.ReportRequestBuilder(owner.context)
                    .setPage(0)
                    .setOffset(0)
                    .setTimeConsuming(owner.dataService.getTimeConsuming())
                    .setLimit(5)
                    .setLayoutStyle(owner.dataService.layoutType)
                    .setPromoters(list.toArray(new Promoter[0]))
                    .setMerged(PromoterMerger.merge(owner.context, owner.dataService))
                    .setSlotId(owner.dataService.slot_id)
                    .setSession(owner.dataService.sessionId, owner.dataService.psid)
                    .build();

            XpReportClient reportClient = new XpReportClient(owner.context);
            reportClient.sendAsync(request, null);
        } else {
            if (isRefresh) {
                owner.onRefreshSuccess(status, null);
            } else {
                owner.onLoadMoreSuccess(status, null);
            }
        }
    }
}
