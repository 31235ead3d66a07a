/*
 * Builds and shows a yes/no alert dialog with the given message, using the player UI's weakly held
 * context. A single YesNoClickListener serves both buttons. It fills in the caller's bundle,
 * already tagged with id "YesNo", before handing it to the UI callback.
 */
package com.jalvilix.androidsdk.player;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.AnvtLog;

/*
 * Shows an AlertDialog with Yes/No buttons to user. User response is then returned using UIEvent.
 */
class YesNoDialogTask implements Runnable {
	final JalvilixPlayerUI playerUi;
	private final Bundle dialogBundle;
	private final String message;

	YesNoDialogTask(JalvilixPlayerUI ui, Bundle dialogBundle, String message) {
		this.playerUi = ui;
		this.dialogBundle = dialogBundle;
		this.message = message;
	}

	@Override
	public void run() {
		// If the context has been collected, only an error is logged and no dialog appears.
		Context activity = playerUi.contextRef.get();
		if (activity == null) {
			AnvtLog.e("Jalvilix Player UI",
					"showMessageDialog() fails as context is freed");
		} else {
			if (dialogBundle == null) {
				AnvtLog.e("Jalvilix Player UI",
						"Bundle is null for YesNoDialog dialog");
				return;
			}
			dialogBundle.putString("id", "YesNo");
			YesNoClickListener listener = new YesNoClickListener(
					this, dialogBundle);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setMessage(this.message)
					.setPositiveButton(
							"Yes",
							listener)
					.setNegativeButton(
							"No",
							listener);
			builder.show();
		}
	}
}
