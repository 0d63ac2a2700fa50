// Stand-in for the Umeng exchange SDK's ExchangeConstants.
package com.umeng.newxp.common;

public class ExchangeConstants {

	public static final String LOG_TAG = "umeng_xp";

	public static boolean show_size = true;
}
