/*
 * Implements all four request-observer callbacks with empty bodies, so a subclass such as
 * Initializer overrides only the events it reacts to and ignores the rest.
 */
package com.alvoria.kaixinbaby.common;

import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestObserver;

public class DataRequester implements KXRequestObserver {
	
	@Override
	public void requestSuccessForTask(KXDataTask task) {
		
	}

	@Override
	public void requestFailedForTask(KXDataTask task, Throwable error) {
		
	}

	@Override
	public void taskAddedToRequestManager(KXDataTask task) {
		
	}

	@Override
	public void requestDataModifyForTask(KXDataTask task) {
		
	}
	
}
