// Stand-in for the Umeng exchange SDK's BackgroundTask (its AsyncTask copy): the platform AsyncTask
// on Object parameters and results.
package com.umeng.newxp.view.handler.ewall.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class BackgroundTask extends AsyncTask<Object, Void, Object> {

	public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
}
