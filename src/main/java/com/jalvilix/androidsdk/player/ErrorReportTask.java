/*
 * Runnable that, under the manager's lock, dispatches the stored error info as a media-player
 * error event and then clears it.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.JalvilixCoreSDK;

class ErrorReportTask implements Runnable {
	final private VideoManager manager;

	ErrorReportTask(VideoManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		synchronized (manager.lock) {
			VideoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.ERROR_MEDIA_PLAYER, manager.errorInfo);
			manager.errorInfo = null;
		}
	}
}
