/*
 * Runs on the UI thread to blank a screen's 15 text views, hide their rows and restore the equal
 * empty-row weights before the layout is redone.
 */
package com.jalvilix.androidsdk.player.caption;

import android.view.View;

class ClearRunnable implements Runnable {
	final CaptionState.CaptionScreen screen;

	ClearRunnable(CaptionState.CaptionScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		for (int i = 0; i < 15; i++) {
			screen.views[i].setText("");
			screen.layouts[i].setVisibility(View.INVISIBLE);
			screen.rowWeights[i] = 2.0f;
		}
		screen.updateLayoutWeights();
	}

}
