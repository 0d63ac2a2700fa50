/*
 * Video slot in the post form: it uses layout ugc_widget_video, does no setup in onInit, and
 * submits null under SUBMIT_KEY_UFILE.
 */
package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.util.AttributeSet;

import com.alvoria.kaixinbaby.R;

public class KBUgcWidgetVideo extends KBUgcWidget {

	public KBUgcWidgetVideo(Context context) {
		super(context);
	}

	public KBUgcWidgetVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KBUgcWidgetVideo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	int getContainerId() {
		return R.layout.ugc_widget_video;
	}

	@Override
	void onInit() {
		
	}

	@Override
	public Object getValue() {
		// This is always null, so the widget carries no value of its own.
		return null;
	}

	@Override
	public String getKey() {
		return SUBMIT_KEY_UFILE;
	}
}
