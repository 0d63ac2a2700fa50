// Stand-in for the old Weibo SDK's WeiboException: a failed Weibo call. The stand-in sign-in never
// fails this way.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
