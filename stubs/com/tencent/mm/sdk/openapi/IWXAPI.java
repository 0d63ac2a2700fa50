// Stand-in for the old WeChat SDK's IWXAPI: no WeChat app is reached; every request given to
// sendReq is kept in sentRequests, in order, for a test or a run to read.
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IWXAPI {

	public static final List<SendMessageToWX.Req> sentRequests = Collections
			.synchronizedList(new ArrayList<SendMessageToWX.Req>());

	IWXAPI() {
	}

	public boolean registerApp(String appId) {
		return true;
	}

	public boolean sendReq(SendMessageToWX.Req req) {
		sentRequests.add(req);
		return true;
	}
}
