package com.alvoria.kaixinbaby.util.request;

import com.alvoria.sdk.utils.KXJson;

/**
 * <p>
 * 网路请求后的回调接口。
 * 
 */
public interface AfterRequestHandler {
	
	/**
	 * 网络请求后的回调方法。
	 * @param succuess  是否请求成功。
	 * @param data  网络返回的数据。
	 */
	public void afterRequest(Boolean succuess, KXJson data);

}
