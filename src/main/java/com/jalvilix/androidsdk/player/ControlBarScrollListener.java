package com.jalvilix.androidsdk.player;

import android.widget.AbsListView;

/*
 * Listens for scroll events on the list view. Used to get user interactions.
 */
class ControlBarScrollListener implements AbsListView.OnScrollListener {
	final JalvilixControlBarUI controlBar;

	ControlBarScrollListener(JalvilixControlBarUI controlBar) {
		this.controlBar = controlBar;
	}

	/**
	 * Every scroll callback reports a touch-up, if a listener is set. Scroll state changes are
	 * ignored.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisible, int visibleCount,
			int totalCount) {
		if (this.controlBar.interactionListener != null) { // A scroll counts as a touch interaction.
			this.controlBar.interactionListener.onTouchUp();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Do nothing
	}
}
