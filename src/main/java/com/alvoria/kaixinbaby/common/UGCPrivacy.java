/*
 * Integer codes for content visibility: private, friends only, public.
 */
package com.alvoria.kaixinbaby.common;

public class UGCPrivacy {
	public static final int Private = 0x00;
	public static final int Friend = 0x01;
	public static final int Public = 0x02;
	
}
