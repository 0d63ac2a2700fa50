package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.util.AttributeSet;

import com.alvoria.kaixinbaby.R;

/**
 * The small player laid over a picture (photo posts with sound, feed rows).
 */
public class KBAudioPlayViewInPic extends KBAudioPlayViewAbstract {

	public KBAudioPlayViewInPic(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	int getContainerId() {
		return R.layout.audio_play_view_in_pic;
	}
}
