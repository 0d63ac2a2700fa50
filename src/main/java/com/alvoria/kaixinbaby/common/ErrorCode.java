/*
 * Holds the failure code that Initializer treats as an invalid access token.
 */
package com.alvoria.kaixinbaby.common;

public class ErrorCode {

	public static int ERROR_CODE_ACCESS_TOKEN_INVALID = 100015;

}
