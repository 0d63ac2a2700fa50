// Stand-in for the Umeng SDK's SizeFormatter: an app size as text.
package com.umeng.common.ufp.util;

import android.content.Context;
import android.text.format.Formatter;

public class SizeFormatter {

	public static String format(Context context, long size) {
		return Formatter.formatFileSize(context, size);
	}
}
