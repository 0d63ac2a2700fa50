/*
 * Holds one network request (URL, HTTP method, three parameter maps, an env-args flag) and the
 * task it serves. Two requests count as equal when their tasks match.
 */
package com.alvoria.sdk.net;

import java.util.HashMap;

public class KXDataRequest {
	public KXDataTask task;
	public String url;
	public HttpMethod httpMethod;
	public HashMap<String, String> requestParams = new HashMap<String, String>();
	public HashMap<String, Object> dataParams = new HashMap<String, Object>();
	public HashMap<String, Object> imageParams = new HashMap<String, Object>();
	public boolean needEnvArgs = true;

	public boolean equals(KXDataRequest request) {
		if (request == this)
			return true;
		if (request == null)
			return false;
		boolean rslt = true;
		// Both tasks must be non-null. The args comparison runs only after category, request type
		// and id all match.
		if ((task.dataCategory != request.task.dataCategory)
				|| (task.dataRequestType != request.task.dataRequestType)
				|| (task.dataId != request.task.dataId))
			rslt = false;
		if (rslt)
			rslt = task.args.equals(request.task.args);
		return rslt;
	}
}
