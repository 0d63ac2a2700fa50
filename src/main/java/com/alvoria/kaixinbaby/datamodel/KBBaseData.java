/*
 * Shared base for the app's data categories. It reports the logged-in user id, keeps every task
 * off the upload queue, and caches under a kaixinbaby folder in the cache directory.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.util.IKCacheUtils;
import com.alvoria.sdk.net.KXBaseData;
import com.alvoria.sdk.net.KXDataTask;

public abstract class KBBaseData extends KXBaseData {

	@Override
	public String getUserId()
	{
		return KBGlobalVars.getInstance().getUserId();
	}

	@Override
	public boolean isUploadQueueTask(KXDataTask task)
	{
		return false;
	}

	@Override
	public String getBaseDir()
	{
		return IKCacheUtils.getCacheDirectory() + "/kaixinbaby";
	}
}
