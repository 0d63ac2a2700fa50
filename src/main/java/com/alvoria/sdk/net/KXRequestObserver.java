/*
 * Callbacks a registered observer gets for each task: success, failure with its error, being
 * added, and data modification.
 */
package com.alvoria.sdk.net;

public interface KXRequestObserver {

	public void requestSuccessForTask(KXDataTask task);

	public void requestFailedForTask(KXDataTask task, Throwable error);

	public void taskAddedToRequestManager(KXDataTask task);

	public void requestDataModifyForTask(KXDataTask task);
}
