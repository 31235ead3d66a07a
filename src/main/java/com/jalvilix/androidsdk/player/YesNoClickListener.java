/*
 * Records which button of the yes/no dialog was pressed in the shared bundle. It then passes that
 * bundle to the UI callback as DIALOG_DISMISSED.
 */
package com.jalvilix.androidsdk.player;

import android.content.DialogInterface;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.UICallback;

class YesNoClickListener implements DialogInterface.OnClickListener {
	final YesNoDialogTask task;
	private final Bundle dialogBundle;

	YesNoClickListener(YesNoDialogTask task, Bundle dialogBundle) {
		this.task = task;
		this.dialogBundle = dialogBundle;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Any other button leaves isPositive as it was in the bundle, yet the callback is still
		// called. uiCallback must be set, since it is used without a null check.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			dialogBundle.putBoolean("isPositive", true);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dialogBundle.putBoolean("isPositive", false);
			break;
		}
		// Pass dialog result to the UI callback.
		task.playerUi.uiCallback
				.onUIEvent(UICallback.UIEvent.DIALOG_DISMISSED, dialogBundle);

	}

}
