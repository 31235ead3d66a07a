/*
 * Reports a click to the registered UI callback as OVERLAY_BUTTON_CLICK with null parameters.
 * Clicks are dropped when no callback is set.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;

import com.jalvilix.androidsdk.util.UICallback;

/**
 * Implements a UIEvent callback on click.
 */
class OverlayClickListener implements View.OnClickListener {
	final JalvilixPlayerUI playerUi;

	OverlayClickListener(JalvilixPlayerUI ui) {
		this.playerUi = ui;
	}

	@Override
	public void onClick(View clickedView) {
		if (playerUi.uiCallback != null) {
			playerUi.uiCallback.onUIEvent(
					UICallback.UIEvent.OVERLAY_BUTTON_CLICK, null);
		}

	}
}
