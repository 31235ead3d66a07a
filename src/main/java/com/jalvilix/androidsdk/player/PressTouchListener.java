package com.jalvilix.androidsdk.player;

import android.view.MotionEvent;
import android.view.View;

/*
 * Touch listener for the player UI. Used to catch control interactions from the video view.
 */
class PressTouchListener implements View.OnTouchListener {
	final JalvilixPlayerUI playerUi;

	PressTouchListener(JalvilixPlayerUI ui) {
		this.playerUi = ui;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// While the debug text is pressed, new debug lines do not scroll it: debugScrollLocked is
		// true from MotionEvent.ACTION_DOWN until MotionEvent.ACTION_UP or ACTION_CANCEL.
		int action = event.getAction();
		// Other actions leave debugScrollLocked unchanged.
		if (action == MotionEvent.ACTION_DOWN) {
			playerUi.debugScrollLocked = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			playerUi.debugScrollLocked = false;
		}
		// Returns false so the touch is not consumed and the view still handles it.
		return false;
	}
}
