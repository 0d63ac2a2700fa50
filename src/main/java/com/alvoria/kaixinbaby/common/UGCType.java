/*
 * Integer type codes for kinds of user content; custom uses 1000, well apart from the built-in
 * codes.
 */
package com.alvoria.kaixinbaby.common;

public class UGCType {
	public static final int custom = 1000;
	public static final int note = 1;
	public static final int video = 2;
	public static final int audio= 3;
	public static final int photo = 4;
	public static final int album = 5;
	public static final int checkIn = 6;
}
