package com.alvoria.sdk.net;

import com.alvoria.sdk.utils.KXJson;

/**
 * Sees the "result" object of every successful reply, before the observers do.
 */
public interface KXGlobalJsonHook {

	public void globalJsonHook(KXJson json, KXDataTask task);
}
