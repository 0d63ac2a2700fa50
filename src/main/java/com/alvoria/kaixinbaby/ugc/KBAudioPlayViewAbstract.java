package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.AudioMan;

import java.util.HashMap;

/**
 * A play/stop button with the sound's length, playing a url or a local file with MediaPlayer.
 * Only one player plays at a time: starting one hands it to AudioMan, which clears the one
 * before. On the compose screen the player is also the audio widget: it takes the recording
 * ({url: path, duration: Long ms}) on enter and submits it as {filepath, duration}, the duration
 * in milliseconds as a String: play_time is in milliseconds (KBLeafAudio shows play_time / 1000).
 * <p>
 * The subclass layout holds audio_play_view_button (ImageButton), audio_play_view_time
 * (TextView) and audio_play_view_loading (ProgressBar).
 */
public abstract class KBAudioPlayViewAbstract extends KBUgcWidget {

	// Set in onInit, which runs from the base constructor: no field initializers here.
	private ImageButton mPlayButton;
	private TextView mTimeTextView;
	private ProgressBar mLoadingView;
	private Handler mHandler;
	private Runnable mTicker;

	private String mUrl;
	/** Seconds. */
	private int mPlayTime;
	/** The recording to send, only on the compose screen. */
	private String mFilePath;
	private MediaPlayer mMediaPlayer;

	public KBAudioPlayViewAbstract(Context context) {
		super(context);
	}

	public KBAudioPlayViewAbstract(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	void onInit() {
		mPlayButton = (ImageButton) container.findViewById(R.id.audio_play_view_button);
		mTimeTextView = (TextView) container.findViewById(R.id.audio_play_view_time);
		mLoadingView = (ProgressBar) container.findViewById(R.id.audio_play_view_loading);
		mHandler = new Handler();
		mTicker = new Runnable() {
			@Override
			public void run() {
				if (mMediaPlayer != null) {
					showTime((mPlayTime - mMediaPlayer.getCurrentPosition()) / 1000);
					mHandler.postDelayed(this, 500);
				}
			}
		};
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMediaPlayer != null) {
					AudioMan.getInstance().setAudioPlayView(null);
				} else {
					play();
				}
			}
		});
		showStopped();
	}

	/**
	 * url is a web address or a file path; playTime is in milliseconds. A player that is rebound to
	 * another sound stops.
	 */
	public void setUp(String url, int playTime) {
		if (mMediaPlayer != null && (url == null || !url.equals(mUrl))) {
			clear();
		}
		mUrl = url;
		mPlayTime = playTime;
		if (mMediaPlayer == null) {
			showStopped();
		}
	}

	/**
	 * Stops playing and shows the player at rest.
	 */
	public void clear() {
		mHandler.removeCallbacks(mTicker);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		showStopped();
	}

	private void play() {
		if (mUrl == null || mUrl.length() == 0) {
			return;
		}
		AudioMan.getInstance().setAudioPlayView(this);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp == mMediaPlayer) {
					mp.start();
					mLoadingView.setVisibility(View.INVISIBLE);
					mPlayButton.setVisibility(View.VISIBLE);
					mHandler.post(mTicker);
				}
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == mMediaPlayer) {
					clear();
				}
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp == mMediaPlayer) {
					clear();
				}
				return true;
			}
		});
		try {
			mMediaPlayer.setDataSource(mUrl);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			clear();
			return;
		}
		mPlayButton.setImageResource(R.drawable.btn_ugc_record_play_stop);
		mPlayButton.setVisibility(View.INVISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
	}

	private void showStopped() {
		mLoadingView.setVisibility(View.INVISIBLE);
		mPlayButton.setVisibility(View.VISIBLE);
		mPlayButton.setImageResource(R.drawable.btn_ugc_record_play_start);
		showTime(mPlayTime / 1000);
	}

	private void showTime(int seconds) {
		mTimeTextView.setText(String.format("%d\"", Math.max(0, seconds)));
	}

	/**
	 * Takes the recording the recorder passed to the compose screen.
	 */
	@Override
	public void onEnter(Object object) {
		if (object instanceof HashMap) {
			HashMap<?, ?> data = (HashMap<?, ?>) object;
			Object url = data.get("url");
			Object duration = data.get("duration");
			if (url instanceof String && duration instanceof Long) {
				mFilePath = (String) url;
				setUp(mFilePath, ((Long) duration).intValue());
			}
		}
	}

	/**
	 * Null when there is no recording to send.
	 */
	@Override
	public Object getValue() {
		if (mFilePath == null) {
			return null;
		}
		HashMap<String, Object> value = new HashMap<String, Object>();
		value.put("duration", String.valueOf(mPlayTime));
		value.put("filepath", mFilePath);
		return value;
	}

	@Override
	public String getKey() {
		return SUBMIT_KEY_UFILE;
	}
}
