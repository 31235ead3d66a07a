package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.jalvilix.androidsdk.DebugMode;
import com.jalvilix.androidsdk.util.UICallback;

/**
 * 
 * Listens for global gesture events associated with the player UI.
 *
 */
class PlayerGestureListener extends SwipeGestureListener {
	final JalvilixPlayerUI playerUi;

	PlayerGestureListener(JalvilixPlayerUI ui, Context context) {
		super(context);
		this.playerUi = ui;
	}

	@Override
	public void onSwipe(JalvilixPlayerUI.SwipeEvent direction) {
		// Debug swipe handling runs before the callback, which receives every swipe once registered.
		if(DebugMode.isEnabled()) { // Horizontal swipes are only handled in debug mode.
			if (direction == JalvilixPlayerUI.SwipeEvent.SWIPE_RIGHT) {
				playerUi.showDebugMenu();
			} else if (direction == JalvilixPlayerUI.SwipeEvent.SWIPE_LEFT) {
				playerUi.hideDebugMenu();
			}
		}
		Bundle params = new Bundle();
		// The direction is sent as its enum ordinal, so reordering SwipeEvent changes the value
		// receivers see.
		params.putInt("dir", direction.ordinal());
		if (playerUi.uiCallback != null)
			playerUi.uiCallback.onUIEvent(UICallback.UIEvent.SWIPE, params); // User can respond to the event, if needed.
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a down event reports a video view click. Every event still reaches the swipe
		// detection in super.
		if (event.getAction() == MotionEvent.ACTION_DOWN && playerUi.uiCallback != null) {
			playerUi.uiCallback.onUIEvent(UICallback.UIEvent.VIDEO_VIEW_CLICK,
					new Bundle());
		}
		return super.onTouch(v, event);
	}
}
