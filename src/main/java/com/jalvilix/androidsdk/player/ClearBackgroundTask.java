package com.jalvilix.androidsdk.player;

import android.graphics.Color;

/**
 * Makes the background of the player view transparent. Must be run on the UI thread.
 */
class ClearBackgroundTask implements Runnable {
	final JalvilixPlayerUI playerUi;

	ClearBackgroundTask(JalvilixPlayerUI ui) {
		this.playerUi = ui;
	}

	/**
	 * Touches a view, so it has to run on the UI thread. Running it again changes nothing further.
	 */
	@Override
	public void run() {
		this.playerUi.videoView
				.setBackgroundColor(Color.TRANSPARENT);
	}

}
