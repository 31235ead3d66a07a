/*
 * Runnable whose run does nothing; it only keeps a reference to its session.
 */
package com.jalvilix.androidsdk.player;

/**
 * A runnable that does nothing.
 */
class NoOpTask implements Runnable {
	final VideoPlayer.PlaybackSession session;

	NoOpTask(VideoPlayer.PlaybackSession session) {
		this.session = session;
	}

	@Override
	public void run() {}
}
