package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.widget.Toast;

class DebugModeToastTask implements Runnable {
	final VideoPlayer owner;

	DebugModeToastTask(VideoPlayer owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Shows a short toast announcing debug mode, unless the weakly held context is gone.
		Context ctx = owner.contextRef.get();
		if (ctx != null)
			Toast.makeText(ctx, "Running in debug mode!",
					Toast.LENGTH_SHORT).show();
	}

}
