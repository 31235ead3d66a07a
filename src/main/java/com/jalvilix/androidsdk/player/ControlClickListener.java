package com.jalvilix.androidsdk.player;

import android.view.View;

/**
 * 
 * OnClickListener handles initial presses on Control Bar.
 * 
 */
class ControlClickListener implements View.OnClickListener {
	final JalvilixPlayerUI playerUi;

	ControlClickListener(JalvilixPlayerUI ui) {
		this.playerUi = ui;
	}

	@Override
	public void onClick(View v) {
		// The debug panel's close button: its lines are cleared and the panel slides away.
		playerUi.clearDebugMessages();
	}

}
