package com.alvoria.kaixinbaby.util.request;

import com.alvoria.sdk.net.KXDataRequest;

/**
 * <p>
 * 发送KXDataRequest前的一些准备接口
 * 
 */
public interface PrepareRequestHandler {
	
	/**
	 * 准备KXDataRequest的接口。
	 * @param req
	 */
	public void prepareRequest(KXDataRequest req);

}
