/*
 * Animation listener for the control bar's fade-out. Only the end callback acts, making the bar
 * invisible once the fade finishes so it stays hidden.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;
import android.view.animation.Animation;

class HideControlBarListener implements Animation.AnimationListener {
	final private UiMessageHandler parent;

	HideControlBarListener(UiMessageHandler parent) {
		this.parent = parent;
	}

	public void onAnimationStart(Animation animation) {
	}
	public void onAnimationRepeat(Animation animation) {
	}
	public void onAnimationEnd(Animation animation) {
		parent.owner.controlBar.setVisibility(View.INVISIBLE);
	}
}
