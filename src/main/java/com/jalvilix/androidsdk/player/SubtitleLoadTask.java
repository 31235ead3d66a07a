package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.SMPTEParser;
import com.jalvilix.androidsdk.player.playlist.Playable;

import java.io.InputStream;
import java.util.List;

/**
 * Downloads captions for a non-live stream.
 * 
 *
 */
class SubtitleLoadTask implements Runnable {
	final VideoPlayer.PlaybackSession session;
	/** The item whose captions are loaded; the session may move on to another during the download. */
	final Playable playable;

	SubtitleLoadTask(VideoPlayer.PlaybackSession session) {
		this.session = session;
		this.playable = session.playable;
	}

	@Override
	public void run() {
		// The download and parsing happen outside sessionLock, so a slow network never blocks
		// session changes.
		InputStream s = JalvilixNetwork
				.getInputStream(this.playable
						.getSubtitleLink());
		// A null stream ends the task silently.
		if (s != null) {
			List caps = SMPTEParser.getSmpteCaptions(s);
			synchronized (this.session.videoPlayer.sessionLock) {
				// The session may have closed or changed, or moved to another item, during the
				// download, so it is re-checked under the lock.
				if (this.session.videoPlayer.session == this.session
						&& this.session.playable == this.playable) {
					this.playable
							.setVodCCs(caps);
					// A null caption list is still stored on the playable, but the caption manager
					// and UI are only updated for a non-null list.
					if (caps != null) {
						this.session.videoPlayer.closedCaptionManager
								.addEvents(caps);
						this.session.videoPlayer.uiManager.onCaptionsLoaded();
					}
				} else {
					AnvtLog.d("JalvilixVideoPlayer",
							"CC download ended after session is closed.");
				}
			}
		}
	}

}
