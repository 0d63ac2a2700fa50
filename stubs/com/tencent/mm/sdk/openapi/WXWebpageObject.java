// Stand-in for the old WeChat SDK's WXWebpageObject: a web page link as a message's media.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {

	public String webpageUrl;

	public WXWebpageObject(String url) {
		webpageUrl = url;
	}
}
