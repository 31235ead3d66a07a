package com.jalvilix.androidsdk.player;

import android.view.MotionEvent;
import android.view.View;

/*
 * Touch listener that allows the user to drag the view over the video view.
 */
class DragTouchListener implements View.OnTouchListener {
	final JalvilixPlayerUI playerUi;
	private boolean dragging;
	private float downX;
	private float downY;

	DragTouchListener(JalvilixPlayerUI ui) {
		this.playerUi = ui;
		dragging = false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Check if we're dragging or not; if so, update the element's X and Y position.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			downX = event.getX();
			downY = event.getY();
			break;
		// A move without a preceding down falls through and resets dragging to false.
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				// Event coordinates are relative to the view, so the finger's movement is the
				// distance from where it went down in the view.
				view.setX(view.getX() + event.getX() - downX);
				view.setY(view.getY() + event.getY() - downY);
				break;
			}
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
		}
		// All touches are consumed.
		return true;
	}
}
