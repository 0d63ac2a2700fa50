/*
 * Each request code pairs with a response one higher, e.g. CMD_PING 0x00 and RSP_PING 0x01, while
 * SIG_PUSH stands alone.
 */
package com.alvoria.kps.net;

/**
 * @description
 * 
 * Define the command code
 * */
public final class CmdCode {

	public static final byte CMD_PING = 0x00;
	public static final byte RSP_PING = 0x01;
	
	public static final byte SIG_PUSH = 0x20;

	public static final byte CMD_PUSH = 0x22;
	public static final byte RSP_PUSH = 0x23;

	/**
	 * Values above 0x7F need the byte cast and are stored negative, so 0x80 becomes -128.
	 */
	public static final byte CMD_INIT   = (byte)0x80;
	public static final byte RSP_INIT   = (byte)0x81;
	public static final byte CMD_LOGON  = (byte)0xA0;
	public static final byte RSP_LOGON  = (byte)0xA1;
	public static final byte CMD_REHOST = (byte)0x82;
	public static final byte RSP_REHOST = (byte)0x83;
	public static final byte CMD_BIND   = (byte)0x84;
	public static final byte RSP_BIND   = (byte)0x85;
	public static final byte CMD_UNBIND = (byte)0x86;
	public static final byte RSP_UNBIND = (byte)0x87;
}
