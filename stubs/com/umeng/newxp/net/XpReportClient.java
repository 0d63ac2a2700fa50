// Stand-in for the Umeng exchange SDK's XpReportClient: reports are kept in sent; nothing leaves the
// device.
package com.umeng.newxp.net;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class XpReportClient {

	public static final List<ReportRequest> sent = new ArrayList<ReportRequest>();

	public XpReportClient(Context context) {
	}

	/** done, if given, runs once the report is kept. */
	public void sendAsync(ReportRequest request, Runnable done) {
		sent.add(request);
		if (done != null) {
			done.run();
		}
	}
}
