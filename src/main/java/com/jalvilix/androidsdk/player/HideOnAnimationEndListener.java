/*
 * Hides the player UI's debug area once an animation ends; GONE also removes it from layout.
 * Animation start and repeat are ignored.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;
import android.view.animation.Animation;

class HideOnAnimationEndListener implements Animation.AnimationListener {
	final JalvilixPlayerUI playerUi;

	HideOnAnimationEndListener(JalvilixPlayerUI ui) {
		this.playerUi = ui;
	}

	@Override
	public void onAnimationEnd(Animation anim) {
		this.playerUi.debugArea.setVisibility(View.GONE);

	}

	@Override
	public void onAnimationRepeat(Animation anim) {

	}

	@Override
	public void onAnimationStart(Animation anim) {

	}
}
