/*
 * Passes each touch event on to the player UI's video view. It reports the event handled only when
 * the video view handled it.
 */
package com.jalvilix.androidsdk.player;

import android.view.MotionEvent;
import android.view.View;

/*
 * Forwards touch events to the player view.
 */
class TouchForwardListener implements View.OnTouchListener {
	final JalvilixPlayerUI playerUi;

	TouchForwardListener(JalvilixPlayerUI ui) {
		this.playerUi = ui;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return this.playerUi.videoView.dispatchTouchEvent(event);
	}

}
