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
		// All control-bar press handling is delegated to the player UI.
		playerUi.handleControlClick();
	}

}
