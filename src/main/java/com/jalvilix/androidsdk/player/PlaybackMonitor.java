package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * 
 * This runnable monitors video playback, and dispatches
 * playback updates as needed.
 *
 */
class PlaybackMonitor implements Runnable {
	long lastPosition;
	final VideoManager playerManager;

	PlaybackMonitor(VideoManager player) {
		playerManager = player;
		lastPosition = 0;
	}

	/**
	 * Polls the player while it is active, dispatching buffering, start, timestamp and index update events.
	 */
	@Override
	public void run() {
		// Polls every 200 ms until the player goes inactive or the SDK stops running. An interrupt
		// only cuts one sleep short.
		while (playerManager.active && JalvilixCoreSDK.running) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// do nothing
			}
			// Re-checked after the sleep so that a player deactivated during the wait dispatches
			// nothing more.
			if (!playerManager.active) {
				return;
			}
			if (playerManager.state == VideoManager.MediaPlayerState.STARTED
					|| playerManager.state == VideoManager.MediaPlayerState.PREPARED) {
				try {

					long pos = playerManager.readCurrentPosition();
					// A lastPosition of 0 means no sample yet, so the first reading is only stored
					// and no buffering decision is made on it.
					if (lastPosition == 0) {
						lastPosition = pos;
					} else {
						// An unchanged position across one poll while not paused starts buffering.
						// lastEventTime marks when the stall began.
						if (!playerManager.viewPaused && lastPosition == pos
								&& !playerManager.loading) {
							playerManager.loading = true;
							playerManager.lastEventTime = System
									.currentTimeMillis();
							VideoPlayer.dispatchEvent(
									JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_BUFFERING_START,
									new Bundle());
						} else if ((playerManager.loading && lastPosition != pos)
								|| (playerManager.loading && playerManager.viewPaused)) {
							playerManager.loading = false;
							// Shifts startTime later by the stall length. For example, a 1500 ms
							// stall adds 1500.
							playerManager.startTime += System
									.currentTimeMillis()
									- playerManager.lastEventTime;
							VideoPlayer.dispatchEvent(
									JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_BUFFERING_COMPLETE,
									new Bundle());
						}
						lastPosition = pos;
					}
					// If the video begins playing, dispatch the appropriate event, plus anything else required.
					long ts = playerManager.getPlaybackPosition() + playerManager.seekPosition;
					// Fires once: the state moves to STARTED right after, so this branch is not
					// taken again.
					if(playerManager.state == VideoManager.MediaPlayerState.PREPARED && ts >= 40) {
						Bundle paramsO = new Bundle();
						paramsO.putLong("ts", ts);
						VideoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_STARTED, paramsO);
						playerManager.startTime = System.currentTimeMillis();
						playerManager.setState(VideoManager.MediaPlayerState.STARTED, "startVideo()");
						VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.UPDATE_PLAY_PAUSE_ICON, null);
					} else if(playerManager.state == VideoManager.MediaPlayerState.STARTED && !playerManager.loading) {
						// No timestamp updates are sent while buffering.
						Bundle paramsO = new Bundle();
						paramsO.putLong("ts", ts);
						VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_MEDIA_PLAYER_TS, paramsO);
					}
				} catch (IllegalStateException e) {
					AnvtLog.e(
									"VideoManager",
									"Video playing is in illegal state. Update just after stop??? (This is not critical): "
											+ e.getMessage());
				}
			} else if (playerManager.state != VideoManager.MediaPlayerState.PAUSED) {
				// Skips the index check below whenever the state is not STARTED, PREPARED or
				// PAUSED; a paused live stream still has its index requested.
				continue;
			}
			
			//Check if we need to update the index.
			if(System.currentTimeMillis() - playerManager.tsOffset > 8000 && 
					(playerManager.state == VideoManager.MediaPlayerState.STARTED || playerManager.state == VideoManager.MediaPlayerState.PAUSED) && !playerManager.vod) {
				// Live streams only, at most once per 8000 ms since tsOffset. tsOffset is reset
				// before dispatching.
				AnvtLog.d("VideoManager", "Requesting index for 10 sec.");
				playerManager.tsOffset = System.currentTimeMillis();
				Bundle paramsO = new Bundle();
				paramsO.putString("reason", "Index update");
				paramsO.putString("url", playerManager.playUrl);
				VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_PING_REQUEST, paramsO);
			}

		}
	}

}
