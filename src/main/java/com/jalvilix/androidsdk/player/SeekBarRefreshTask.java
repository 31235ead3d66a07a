package com.jalvilix.androidsdk.player;

/**
 * Sets progress and ad markers to the current values. Used to refresh view so nothing out of date is displayed.
 */
class SeekBarRefreshTask implements Runnable {
	final JalvilixSeekBarUI seekBarUi;

	SeekBarRefreshTask(JalvilixSeekBarUI ui) {
		this.seekBarUi = ui;
	}

	@Override
	public void run() {
		// Redraws from the stored progress and adMarkers, so it shows the last known values, not
		// newly read ones.
		seekBarUi.setBar(JalvilixSeekBarUI.BarType.PROGRESS, seekBarUi.progress,
				false);
		this.seekBarUi.setAdMarkers(seekBarUi.adMarkers);
	}

}
