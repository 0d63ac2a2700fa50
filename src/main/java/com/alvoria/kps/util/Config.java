package com.alvoria.kps.util;

public final class Config {
	
	/**
	 * Volatile so that a change made on one thread is seen by threads that read it later.
	 */
	public static volatile boolean DEBUG = false;
	
	/**
	 * 心跳包间隔时间 (单位  秒) 180s
	 */
	public static int SOCKET_PING_INTERVAL_TIME = 180;
	
	/**
	 * socket 连接检查重试间隔 (单位  秒)
	 */
	public static final int SOCKET_CHECK_APP_INTERVAL_TIME = 3 * 60 * 60;
	
}
