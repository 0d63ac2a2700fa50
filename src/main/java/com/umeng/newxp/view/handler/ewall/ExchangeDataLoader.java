/*
 * Starts asynchronous exchange data requests on a shared ExchangeDataService and takes their
 * results through the two success hooks, which DataReceivedListener calls.
 */
package com.umeng.newxp.view.handler.ewall;

import android.content.Context;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeDataService;

import java.util.List;

public class ExchangeDataLoader {

    Context context;

    ExchangeDataService dataService;

    public ExchangeDataLoader(Context context, final ExchangeDataService dataService) {
        this.dataService = dataService;
        this.context = context;
    }

    /**
     * A refresh sets the service's session id to an empty string before the request, and
     * needPreload clears any preload data. needRefresh also goes to the listener, so results reach
     * onRefreshSuccess rather than onLoadMoreSuccess.
     */
    public void loadData(boolean needRefresh, boolean needPreload) {
        if (needRefresh) {
            dataService.sessionId = "";
        }
        if (needPreload && dataService.getPreloadData() != null) {
            dataService.getPreloadData().clear();
        }

        dataService.requestDataAsyn(context, new DataReceivedListener(this, needRefresh), needRefresh, UMEWallPromoter.class);
    }

    public void onRefreshSuccess(int status, List<Promoter> promoters) {

    }

    public void onLoadMoreSuccess(int status, List<Promoter> promoters) {

    }
}
