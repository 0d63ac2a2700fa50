// Stand-in for the QQ connect SDK's UiError: a failed QQ login. The stand-in login never fails,
// so it carries nothing.
package com.tencent.tauth;

public class UiError {
}
