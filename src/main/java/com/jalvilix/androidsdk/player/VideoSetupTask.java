/*
 * Runnable that points the manager's video view at its play URL and requests focus, unless the
 * manager is closed. Argument, state and security exceptions raised while parsing or setting the
 * URI are printed, not rethrown.
 */
package com.jalvilix.androidsdk.player;

import android.net.Uri;

import com.jalvilix.androidsdk.util.AnvtLog;

class VideoSetupTask implements Runnable {
	final private VideoManager manager;

	VideoSetupTask(VideoManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			if (manager.isClosed()) {
				AnvtLog.e("VideoManager", this.getClass().toString()
						+ " is called after being closed.");
			} else {
				Uri uri = Uri.parse(manager.playUrl);
				manager.videoView.setVideoURI(uri);
				manager.videoView.requestFocus();
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
}
