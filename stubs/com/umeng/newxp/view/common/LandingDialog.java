// Stand-in for the Umeng exchange SDK's LandingDialog: shows the promoter's landing address; the
// page itself is not loaded.
package com.umeng.newxp.view.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class LandingDialog extends Dialog {

	public LandingDialog(Context context, String url, boolean cancelable) {
		super(context);
		setCancelable(cancelable);
		TextView text = new TextView(context);
		text.setText(url);
		setContentView(text);
	}

	/** true: a touch outside closes the dialog. */
	public void setFlag(boolean flag) {
		setCanceledOnTouchOutside(flag);
	}
}
