// Stand-in for the app's changed copy of loopj's AsyncHttpRequest: one running request, with the
// caller's userInfo table and a reference to the Future that runs it (for cancel(true)).
package com.loopj.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncHttpRequest implements Runnable {

	public Hashtable<String, Object> userInfo = new Hashtable<String, Object>();
	public final AtomicReference<Future<?>> futureRef = new AtomicReference<Future<?>>();

	private final String method;
	private final String url;
	private final RequestParams params;
	private final Map<String, String> headers;
	private final int timeout;
	private final AsyncHttpResponseHandler handler;
	private volatile HttpURLConnection connection;
	private volatile boolean aborted;

	AsyncHttpRequest(String method, String url, RequestParams params, Map<String, String> headers, int timeout,
			AsyncHttpResponseHandler handler) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.headers = headers;
		this.timeout = timeout;
		this.handler = handler;
	}

	@Override
	public void run() {
		String content = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			if (isCancelled()) {
				return;
			}
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				RequestParams body = params != null ? params : new RequestParams(null);
				body.writeBody(conn, this, handler);
			}

			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			content = readString(in);
			if (status >= 300) {
				handler.sendFailureMessage(new IOException("HTTP " + status + " " + conn.getResponseMessage()), content, this);
			} else {
				handler.sendSuccessMessage(content, this);
			}
		} catch (IOException e) {
			// Any IOException, a timeout included, goes to onFailure on the first try; loopj's
			// AsyncHttpRequest instead retries through its client's retry handler before it
			// reports a failure.
			handler.sendFailureMessage(e, content, this);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	boolean isCancelled() {
		return aborted;
	}

	/** Called on every cancel, also once the request has run, so a reply not yet delivered is dropped. */
	void abort() {
		aborted = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private static String readString(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
