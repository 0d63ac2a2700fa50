// Stand-in for the app's changed copy of loopj's AsyncHttpResponseHandler: the request's outcome
// and upload progress, each delivered on the main thread together with the request. Nothing is
// delivered for a request whose Future was cancelled.
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

public class AsyncHttpResponseHandler {

	/**
	 * The response body of a 2xx reply.
	 */
	public void onSuccess(String content, AsyncHttpRequest request) {
	}

	/**
	 * A connection error, or a reply of 300 or more; content is its body when there was one.
	 */
	public void onFailure(Throwable error, String content, AsyncHttpRequest request) {
	}

	/**
	 * Bytes of the request body written so far, out of total.
	 */
	public void onProgress(long count, long total, AsyncHttpRequest request) {
	}

	void sendSuccessMessage(final String content, final AsyncHttpRequest request) {
		post(request, new Runnable() {
			@Override
			public void run() {
				onSuccess(content, request);
			}
		});
	}

	void sendFailureMessage(final Throwable error, final String content, final AsyncHttpRequest request) {
		post(request, new Runnable() {
			@Override
			public void run() {
				onFailure(error, content, request);
			}
		});
	}

	void sendProgressMessage(final long count, final long total, final AsyncHttpRequest request) {
		post(request, new Runnable() {
			@Override
			public void run() {
				onProgress(count, total, request);
			}
		});
	}

	private void post(final AsyncHttpRequest request, final Runnable callback) {
		if (request.isCancelled()) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!request.isCancelled()) {
					callback.run();
				}
			}
		});
	}
}
