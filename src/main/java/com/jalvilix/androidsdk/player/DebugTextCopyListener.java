package com.jalvilix.androidsdk.player;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * 
 * OnLongClickListener that copies any pertinent text to the clipboard for user debugging purposes.
 *
 */
class DebugTextCopyListener implements View.OnLongClickListener {
	final JalvilixPlayerUI playerUi;
	private final Context context;

	DebugTextCopyListener(JalvilixPlayerUI ui, Context context) {
		this.playerUi = ui;
		this.context = context;
	}

	@Override
	public boolean onLongClick(View v) {
		// Copies whatever debugText shows at the moment of the long click.
		ClipboardManager clipBrd = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText(
				"Jalvilix Debug Message", playerUi.debugText.getText());
		clipBrd.setPrimaryClip(clipData); // Sets this text to be copied to the clipboard.
		Toast.makeText(context, "Copied to clipboard",
				Toast.LENGTH_SHORT).show();

		// Returns false, reporting the long click as not consumed, even after copying.
		return false;
	}

}
