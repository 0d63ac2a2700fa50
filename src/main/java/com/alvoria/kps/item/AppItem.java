package com.alvoria.kps.item;

/**
 * @description
 * 
 * An application bound to the push service: its app key, package name and icon (PNG bytes, may be
 * null).
 * */
public class AppItem {

	private String appKey;
	private String packageName;
	private byte[] icon;

	public AppItem(String appKey, String packageName, byte[] icon) {
		this.appKey = appKey;
		this.packageName = packageName;
		this.icon = icon;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getPackageName() {
		return packageName;
	}

	public byte[] getIcon() {
		return icon;
	}
}
