// Stand-in for the app's changed copy of loopj's android-async-http AsyncHttpClient: GET and POST
// over HttpURLConnection on a thread pool (so the JVM's http.proxyHost/proxyPort apply). get and
// post return the AsyncHttpRequest they started; httpRequests is a list the caller keeps itself.
package com.loopj.android.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

public class AsyncHttpClient {

	private static final int DEFAULT_TIMEOUT = 10 * 1000;

	// Filled and emptied by the caller; get and post never touch it.
	public ArrayList<AsyncHttpRequest> httpRequests = new ArrayList<AsyncHttpRequest>();

	private final LinkedHashMap<String, String> clientHeaderMap = new LinkedHashMap<String, String>();
	private int timeout = DEFAULT_TIMEOUT;

	private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncHttpClient");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Connect and read timeout of later requests, in milliseconds.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * A header sent with every later request; a second value for the same name replaces the first.
	 */
	public void addHeader(String header, String value) {
		clientHeaderMap.put(header, value);
	}

	/**
	 * url with the params' url-encoded fields appended as its query string (files are left out).
	 */
	public static String getUrlWithQueryString(String url, RequestParams params) {
		if (params != null) {
			String paramString = params.getParamString();
			if (paramString.length() > 0) {
				url += (url.indexOf("?") == -1 ? "?" : "&") + paramString;
			}
		}
		return url;
	}

	public AsyncHttpRequest get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return sendRequest(new AsyncHttpRequest("GET", getUrlWithQueryString(url, params), null,
				new LinkedHashMap<String, String>(clientHeaderMap), timeout, responseHandler));
	}

	/**
	 * Multipart when params hold files or streams, url-encoded otherwise.
	 */
	public AsyncHttpRequest post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return sendRequest(new AsyncHttpRequest("POST", url, params,
				new LinkedHashMap<String, String>(clientHeaderMap), timeout, responseHandler));
	}

	private AsyncHttpRequest sendRequest(final AsyncHttpRequest request) {
		// Cancelling the future also marks the request and closes its connection: a waiting read ends at
		// once, and no reply is delivered.
		FutureTask<Object> task = new FutureTask<Object>(request, null) {
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				request.abort();
				return super.cancel(mayInterruptIfRunning);
			}
		};
		request.futureRef.set(task);
		threadPool.execute(task);
		return request;
	}
}
