package com.alvoria.kps.item;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * @description
 * 
 * This is a class for device token and host list which contains device token
 * and a serial of host address
 * */
public class DeviceTokenHostListItem {

	private String devcieToken;
	// String list separate by ","
	private String hostList;

	public DeviceTokenHostListItem(String devcieToken, String hostList) {
		this.devcieToken = devcieToken;
		this.hostList = hostList;

	}

	public String getDevcieToken() {
		return devcieToken;
	}

	public void setDevcieToken(String devcieToken) {
		this.devcieToken = devcieToken;
	}

	/**
	 * Returns null, not an empty list, when hostList is null or "".
	 */
	public ArrayList<String> getHostList() {
		if (TextUtils.isEmpty(hostList)) {
			return null;
		} else {
			// Inner empty entries are kept and trailing ones dropped: "a,,b" gives [a, "", b],
			// "a,b," gives [a, b].
			String strHostArray[] = hostList.split(",");
			return new ArrayList<String>(Arrays.asList(strHostArray));
		}
	}

	public void setHostList(String hostList) {
		this.hostList = hostList;
	}
}
