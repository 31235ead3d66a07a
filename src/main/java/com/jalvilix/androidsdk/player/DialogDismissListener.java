/*
 * Dismisses the dialog on any button press first. Then, if a UI callback is registered, it reports
 * DIALOG_DISMISSED with the bundle given at construction. Which button was pressed is not passed
 * on.
 */
package com.jalvilix.androidsdk.player;

import android.content.DialogInterface;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.UICallback;

/*
 * DialogInterface.OnClickListener that implements a UIEvent callback. Dismisses the dialog when a button is clicked.
 */
class DialogDismissListener implements DialogInterface.OnClickListener {
	final JalvilixPlayerUI playerUi;
	private final Bundle resultBundle;

	DialogDismissListener(JalvilixPlayerUI ui, Bundle resultBundle) {
		this.playerUi = ui;
		this.resultBundle = resultBundle;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		if (playerUi.uiCallback != null) {
			playerUi.uiCallback.onUIEvent(
					UICallback.UIEvent.DIALOG_DISMISSED,
					this.resultBundle);
		}
	}

}
