package com.jalvilix.androidsdk.player;

/*
 * Runnable that creates the dialog from the prepared builder and shows it.
 */
class ShowDialogTask implements Runnable {
	final JalvilixPlayerUI playerUi;

	ShowDialogTask(JalvilixPlayerUI ui) {
		this.playerUi = ui;
	}

	@Override
	public void run() {
		// dialogBuilder must be set before this runs. The created dialog replaces playerUi.dialog.
		playerUi.dialog = playerUi.dialogBuilder.create();
		playerUi.dialog.show();
	}

}
