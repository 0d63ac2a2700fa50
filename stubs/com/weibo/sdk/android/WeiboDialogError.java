// Stand-in for the old Weibo SDK's WeiboDialogError: a failed sign-in page. The stand-in sign-in
// never fails this way.
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
}
