package com.alvoria.sdk.base;

/**
 * Error handed to request observers: the domain names where it came from, the code is the server's
 * ret (or 0 for network and format errors).
 */
public class KXError extends Exception {

	private static final long serialVersionUID = 1L;

	private String mDomain;

	private int mCode;

	public KXError(String domain, String msg, int code) {
		super(msg);
		mDomain = domain;
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	@Override
	public String toString() {
		return String.format("KXError(%s, %d): %s", mDomain, mCode, getMessage());
	}
}
