/*
 * Keeps at most one MediaPlayer in mPlayer under the instance lock. requestPlayMedia stops and
 * releases the current player, then prepares the new file synchronously and starts it; a player
 * that finishes clears itself and is released.
 */
package com.alvoria.sdk.media;

import android.content.Context;
import android.media.MediaPlayer;

import com.alvoria.sdk.utils.LogUtil;

/**
 * Plays one media file at a time; asking for another stops the current one. Safe to call from
 * any thread.
 */
public class KXMediaManager {

	private static KXMediaManager sInstance;

	private MediaPlayer mPlayer;

	private KXMediaManager() {
	}

	public static synchronized KXMediaManager getInstance() {
		if (sInstance == null)
			sInstance = new KXMediaManager();
		return sInstance;
	}

	public synchronized void requestPlayMedia(Context context, KXMediaInfo info) {
		requestStopCurrentMedia();
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(info.path);
			player.prepare();
		} catch (Exception e) {
			LogUtil.e(this, "cannot play " + info.path, e);
			player.release();
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Clears mPlayer only if it still holds this player, since a newer request may
				// have replaced it; the release runs either way.
				synchronized (KXMediaManager.this) {
					if (mPlayer == mp)
						mPlayer = null;
				}
				mp.release();
			}
		});
		mPlayer = player;
		player.start();
	}

	public synchronized void requestStopCurrentMedia() {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				// already stopped
			}
			mPlayer.release();
			mPlayer = null;
		}
	}
}
