package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;

/**
 * Loads the user's lottery record list as paged KBListData over GET. Static helpers send one-off
 * requests to delete a record, read the lottery config and draw. Each helper builds a
 * SimpleRequestHelper: its PrepareRequestHandler fills in the URL, method and params, and the
 * given AfterRequestHandler receives the outcome. query() sends the request at once.
 */
public class KBLotteryData extends KBListData {
	
	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task) {
		KXDataRequest request = super.getDataRequestForTask(task);
        request.requestParams.putAll(task.args);
        request.httpMethod = HttpMethod.Get;
        // Other data ids keep the URL set by the base request.
        if (task.dataId == DataIdType.Lottry_List.getValue()) {
        	request.url = "daily/lottery_record_list.json";
        }
		return request;
	}

	/** 删除我的抽奖记录 */
	public static void delete(final String rid, AfterRequestHandler afterRequestHandler) {
		SimpleRequestHelper requestHelper = new SimpleRequestHelper(new PrepareRequestHandler() {
			public void prepareRequest(KXDataRequest request) {
				request.url = "daily/lottery_record_del.json";
				// The record id is the only parameter this request adds.
				request.requestParams.put("rid", rid);
	            request.httpMethod = HttpMethod.Post;
			}
		}, afterRequestHandler);
		requestHelper.query();
	}
	
	/** 获取抽奖配置 */
	public static void getConfigList(AfterRequestHandler afterRequestHandler) {
		SimpleRequestHelper requestHelper = new SimpleRequestHelper(new PrepareRequestHandler() {
			public void prepareRequest(KXDataRequest request) {
				request.url = "daily/lottery_config.json";
	            request.httpMethod = HttpMethod.Get;
			}
		}, afterRequestHandler);
		requestHelper.query();
	}
	
	/** 抽奖 */
	public static void doLottery(AfterRequestHandler afterRequestHandler) {
		SimpleRequestHelper requestHelper = new SimpleRequestHelper(new PrepareRequestHandler() {
			public void prepareRequest(KXDataRequest request) {
				// A POST with no parameters beyond those the helper itself adds.
				request.url = "daily/lottery_do.json";
	            request.httpMethod = HttpMethod.Post;
			}
		}, afterRequestHandler);
		requestHelper.query();
	}
	
}
