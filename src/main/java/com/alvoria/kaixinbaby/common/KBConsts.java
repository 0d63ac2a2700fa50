/*
 * Shared constants: page size, a request interval, gender parsing, captcha result codes and the
 * main screen's intent actions.
 */
package com.alvoria.kaixinbaby.common;

public final class KBConsts {
	public static final int LIST_NUM_PER_PAGE = 20;

	//请求的最近数据时间间隔
	public static final int REQUEST_LATESTDATA_TIME_INTERVAL = 20;

	public enum Gender {
		Male, Female;
		public static Gender parseGender(int gender) {
			// Only 0 maps to Male; any other value, such as 1 or 2, gives Female.
			return gender == 0 ? Male : Female;
		}
	}

	// 需要验证码
	public static int DATA_REQUEST_RET_CODE_NEEDCAPTCHA = 200302;
	// 验证码错误
	public static int DATA_REQUEST_RET_CODE_CAPCHA_INVALID = 200303;
	public static final String MAIN_INTENT_ACTION_PUSH = "com.alvoria.kaixinbaby.main.action.push";
	public static final String MAIN_INTENT_ACTION_IKP = "com.alvoria.kaixinbaby.main.action.ikp";
}
