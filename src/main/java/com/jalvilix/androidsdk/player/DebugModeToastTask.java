package com.jalvilix.androidsdk.player;

import android.widget.Toast;

class DebugModeToastTask implements Runnable {
	final VideoPlayer owner;

	DebugModeToastTask(VideoPlayer owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Shows a short toast announcing debug mode.
		Toast.makeText(owner.contextRef.get(), "Running in debug mode!",
				Toast.LENGTH_SHORT).show();
	}

}
