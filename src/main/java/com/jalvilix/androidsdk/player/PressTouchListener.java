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
		// Set pressed to true on MotionEvent.ACTION_DOWN and to false on MotionEvent.ACTION_UP.
		int action = event.getAction();
		// Actions other than down and up leave pressed unchanged.
		if (action == MotionEvent.ACTION_DOWN) {
			playerUi.pressed = true;
		} else if (action == MotionEvent.ACTION_UP) {
			playerUi.pressed = false;
		}
		// Returns false so the touch is not consumed and the view still handles it.
		return false;
	}
}
