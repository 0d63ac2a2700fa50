/*
 * Holds server URLs containing an {ENV} placeholder, which init replaces with the environment
 * string passed to it.
 */
package com.alvoria.kaixinbaby.common;

public class KBEnvironment {
	public static String API_PREFIX = "http://api.baby.portal{ENV}.example/";
	public static String URL_REGISTER = "http://baby.portal{ENV}.example/wapapi/reg/reg.php?c_ver=1.0";
	public static String URL_FORGETPASSWORD = "http://baby.portal{ENV}.example/wapapi/reg/forget_password.php?c_ver=1.0";
	public static String URL_HELPER = "http://baby.portal{ENV}.example/wapapi/help/index.php?c_ver=1.0";
	public static String URL_QQ_LOGIN = "http://baby.portal{ENV}.example/login/qq_login.php";
	
	/**
	 * Each field is rewritten in place, so only the first call has an effect; later calls find no
	 * placeholder left to replace.
	 */
	public static void init(String env) {
		API_PREFIX = API_PREFIX.replace("{ENV}", env);
		URL_REGISTER = URL_REGISTER.replace("{ENV}", env);
		URL_FORGETPASSWORD = URL_FORGETPASSWORD.replace("{ENV}", env);
		URL_HELPER = URL_HELPER.replace("{ENV}", env);
		URL_QQ_LOGIN = URL_QQ_LOGIN.replace("{ENV}", env);
	}
}
