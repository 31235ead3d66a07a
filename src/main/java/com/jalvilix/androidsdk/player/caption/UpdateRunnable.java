/*
 * Applies one row's text on the UI thread and switches that row between an empty, invisible,
 * weight-2 state and a visible, wrap-content, weight-0 state.
 */
package com.jalvilix.androidsdk.player.caption;

import android.view.View;

class UpdateRunnable implements Runnable {
	private final int row;
	private final String text;
	final CaptionState.CaptionScreen screen;
	
	UpdateRunnable(CaptionState.CaptionScreen screen, int row, String text) {
		this.screen = screen;
		this.row = row;
		this.text = text;
	}

	@Override
	public void run() {
		screen.views[row].setText(text);
			
		// Weights are recomputed only when visibility actually changes, so repeated updates to a
		// row that is already visible skip the relayout.
		if (text.length() == 0 && screen.layouts[row].getVisibility() != View.INVISIBLE) {
			screen.layouts[row].setVisibility(View.INVISIBLE);
			screen.rowWeights[row] = 2.0f;
			screen.updateLayoutWeights();
		} else if (text.length() != 0 && screen.layouts[row].getVisibility() != View.VISIBLE) {
			screen.layouts[row].setVisibility(View.VISIBLE);
			screen.rowWeights[row] = 0.0f;
			screen.updateLayoutWeights();
		}

	}
	
}
