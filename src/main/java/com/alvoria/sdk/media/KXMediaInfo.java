package com.alvoria.sdk.media;

/**
 * A media file to play: its path, its length in milliseconds and a state code from the caller.
 */
public class KXMediaInfo {

	String path;

	long duration;

	int state;

	public void setPath(String path) {
		this.path = path;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setState(int state) {
		this.state = state;
	}
}
