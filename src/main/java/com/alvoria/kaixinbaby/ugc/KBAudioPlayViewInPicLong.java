package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.util.AttributeSet;

import com.alvoria.kaixinbaby.R;

/**
 * The full-width player of an audio post, and the audio widget of the audio compose screen.
 */
public class KBAudioPlayViewInPicLong extends KBAudioPlayViewAbstract {

	public KBAudioPlayViewInPicLong(Context context) {
		super(context);
	}

	public KBAudioPlayViewInPicLong(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	int getContainerId() {
		return R.layout.audio_play_view_in_pic_long;
	}
}
