/*
 * Shows a short toast naming a video event. It reaches the context through the session's player.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.widget.Toast;

import com.jalvilix.androidsdk.JalvilixCoreSDK;

/**
 * Shows a toast naming a VideoEvent. Used for debugging purposes.
 */
class EventToastTask implements Runnable {
	final VideoPlayer.PlaybackSession session;
	private final JalvilixCoreSDK.VideoEvent event;

	EventToastTask(VideoPlayer.PlaybackSession session, JalvilixCoreSDK.VideoEvent event) {
		this.session = session;
		this.event = event;
	}

	@Override
	public void run() {
		// The context is held weakly and may already be collected; in that case nothing is shown.
		Context ctx = session.videoPlayer.contextRef.get();
		if (ctx != null) {
			Toast.makeText(ctx, "VideoEvent: " + event.toString(),
					Toast.LENGTH_SHORT).show();
		}
	}

}
