/*
 * Forwards a click to the registered UI callback as FULLSCREEN_BUTTON_CLICK with null parameters.
 * Without a callback the click does nothing.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;

import com.jalvilix.androidsdk.util.UICallback;

/**
 * 
 * Implements a UIEvent callback on click.
 * 
 *
 */
class FullscreenClickListener implements View.OnClickListener {
	final JalvilixPlayerUI playerUi;

	FullscreenClickListener(JalvilixPlayerUI ui) {
		this.playerUi = ui;
	}

	@Override
	public void onClick(View v) {
		if (playerUi.uiCallback != null) {
			playerUi.uiCallback.onUIEvent(UICallback.UIEvent.FULLSCREEN_BUTTON_CLICK,
					null);
		}

	}
}
