// Stand-in for the QQ connect SDK's IUiListener: the outcome of a QQ login.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
