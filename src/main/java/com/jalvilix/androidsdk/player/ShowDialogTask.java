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
		// messageDialogBuilder must be set before this runs. The created dialog replaces playerUi.dialog.
		playerUi.dialog = playerUi.messageDialogBuilder.create();
		playerUi.dialog.show();
	}

}
