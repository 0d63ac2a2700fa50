package com.alvoria.kps.net;

/**
 * @description
 * Abstraction of CommandExecutor which get the request and return KpsMessage
 * 
 * @see {KpsMessage}
 * 
 * */
public interface CmdExecutor {

	/**
	 * To process the request and respond with {KpsMessage}
	 * */
	public KpsMessage process(KpsConn conn, KpsMessage req) throws Exception;
}
