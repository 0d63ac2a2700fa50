// Stand-in for the Umeng exchange SDK's ReportRequest: the parameters of one report, by name.
package com.umeng.newxp.net;

import android.content.Context;

import com.umeng.newxp.Promoter;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder setter stores its value under a fixed key in the request's params map and returns
 * the builder. build returns that same request, so later setter calls still change it.
 */
public class ReportRequest {

	public final Map<String, Object> params = new HashMap<String, Object>();

	public static class ReportRequestBuilder {

		private final ReportRequest request = new ReportRequest();

		public ReportRequestBuilder(Context context) {
		}

		public ReportRequestBuilder setPage(int page) {
			return put("page", page);
		}

		public ReportRequestBuilder setOffset(int offset) {
			return put("offset", offset);
		}

		public ReportRequestBuilder setLimit(int limit) {
			return put("limit", limit);
		}

		public ReportRequestBuilder setAction(int action) {
			return put("action", action);
		}

		public ReportRequestBuilder setPosition(int position) {
			return put("position", position);
		}

		public ReportRequestBuilder setType(int type) {
			return put("type", type);
		}

		public ReportRequestBuilder setTimeConsuming(long time) {
			return put("time_consuming", time);
		}

		public ReportRequestBuilder setLayoutStyle(int style) {
			return put("layout_style", style);
		}

		public ReportRequestBuilder setLayoutType(int type) {
			return put("layout_type", type);
		}

		public ReportRequestBuilder setPromoters(Promoter[] promoters) {
			return put("promoters", promoters);
		}

		public ReportRequestBuilder setMerged(boolean merged) {
			return put("merged", merged);
		}

		public ReportRequestBuilder setSlotId(String slotId) {
			return put("slot_id", slotId);
		}

		public ReportRequestBuilder setSession(String sessionId, String psid) {
			put("sid", sessionId);
			return put("psid", psid);
		}

		public ReportRequest build() {
			return request;
		}

		private ReportRequestBuilder put(String key, Object value) {
			request.params.put(key, value);
			return this;
		}
	}
}
