/*
 * The HTTP verb a data request is sent with.
 */
package com.alvoria.sdk.net;

public enum HttpMethod {
	Get,
	Post,
}
