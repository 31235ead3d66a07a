/*
 * Puts the player UI's debugText contents on the system clipboard as a plain-text clip labeled
 * "Jalvilix Debug Message". The text is read when the click happens, so it holds whatever lines
 * are shown at that moment.
 */
package com.jalvilix.androidsdk.player;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Same behavior as DebugTextCopyListener: a long click copies the debugText text and shows a
 * toast.
 */
class DebugTextCopyLongListener implements View.OnLongClickListener {
	final JalvilixPlayerUI playerUi;
	private final Context context;

	DebugTextCopyLongListener(JalvilixPlayerUI ui, Context context) {
		this.playerUi = ui;
		this.context = context;
	}

	@Override
	public boolean onLongClick(View v) {
		ClipboardManager clipBrd = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText(
				"Jalvilix Debug Message", this.playerUi.debugText.getText());
		clipBrd.setPrimaryClip(clipData);
		Toast.makeText(context, "Copied to clipboard",
				Toast.LENGTH_SHORT).show();

		// Returning false does not report the long click as consumed.
		return false;
	}

}
