/*
 * Runnable that hides the control bar when run, but only if the bar's own auto-hide setting and
 * the controller's shouldAutoHide check both allow it at that moment.
 */
package com.jalvilix.androidsdk.player;

/**
 * Auto hider class for {@link JalvilixControlBarUI} to auto hide.
 */
class ControlBarAutoHider implements Runnable {
	final private ControlBarController playerController;
	private final JalvilixControlBarUI controlBar;

	ControlBarAutoHider(ControlBarController playerController, JalvilixControlBarUI controlBar) {
		this.playerController = playerController;
		this.controlBar = controlBar;
	}

	@Override
	public void run() {
		if (controlBar.isAutoHide() && playerController.shouldAutoHide())
			playerController.hideControlBar();
	}
}
