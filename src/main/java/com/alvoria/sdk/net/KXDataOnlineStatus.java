package com.alvoria.sdk.net;

/**
 * Whether the data of one data id has come from the server in this process.
 */
public enum KXDataOnlineStatus {
	NotGained,
	Gained,
}
