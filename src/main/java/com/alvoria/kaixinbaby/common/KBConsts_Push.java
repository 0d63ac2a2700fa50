/*
 * Names the integer push location type codes, spaced in groups: 1 and 2, 10, 20, 30 and 33, 40 and
 * 41, and 50 to 52. Values in the gaps have no constant here.
 */
package com.alvoria.kaixinbaby.common;

public class KBConsts_Push {
	public static final int PushLocationTypeWebView = 1;
	public static final int PushLocationTypeWebViewTrusted = 2;
	public static final int PushLocationTypeModule = 10;
	public static final int PushLocationTypeAlert = 20;
	public static final int PushLocationTypeCustomActionFinal = 30;
	public static final int PushLocationTypeCustomBBSFinal = 33;
	public static final int PushLocationTypeCustomUserPortal = 40;
	public static final int PushLocationTypeCustomMessage = 41;
	public static final int PushLocationTypeCustomShowSide = 50;
	public static final int PushLocationTypeCustomShowChannel = 51;
	public static final int PushLocationTypeCustomShowShowUgcNew = 52;
}
