/*
 * Applies player-UI changes on the thread of the given looper, turning each message code into a
 * call on the owner's playerUi or controlBar. Each branch matches msg.what against one
 * ControlBarController.Message constant in turn and reads its arguments from the Bundle in
 * msg.obj. Most branches skip the call when the target view is null, and unmatched codes fall to
 * Handler's default. Some branches also dispatch player updates or start show/hide animations;
 * HideControlBarListener finishes the hide, and ShowControlBar schedules the next auto-hide.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * UI message handler for the player controls.
 */
class UiMessageHandler extends Handler {
	final ControlBarController owner;

	UiMessageHandler(ControlBarController owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		int message = msg.what;
		// Stays null when no Bundle was sent, and branches that read arguments then throw, so
		// those messages must carry one.
		Bundle extra = null;

		if (msg.obj != null) {
			// Any non-null obj must be a Bundle, or the cast throws.
			extra = (Bundle) msg.obj;
		}

		if (ControlBarController.Message.ShowSpinningWheel.matches(message)) {

			if (owner.playerUi != null)
				owner.playerUi.showSpinningWheel(); // show spinning wheel

		} else if (ControlBarController.Message.HideSpinningWheel.matches(message)) {

			if (owner.playerUi != null)
				owner.playerUi.hideSpinningWheel(); // hide spinning wheel

		} else if (ControlBarController.Message.ClearCCText.matches(message)) {

			if (owner.playerUi != null)
				owner.playerUi.clearCaptions(); // clear text

		} else if (ControlBarController.Message.HideAdFullScreenButton.matches(message)) {

			if (owner.playerUi != null)
				owner.playerUi.setAdFullScreenButtonVisibility(View.GONE);

		} else if (ControlBarController.Message.HideBlackScreen.matches(message)) {

			if (owner.playerUi != null)
				owner.playerUi.hideBlackScreen();

		} else if (ControlBarController.Message.HideControlBar.matches(message)) {

			// Fades out over 450 ms. The bar becomes invisible only when the animation ends, via
			// HideControlBarListener.
			if (owner.controlBar != null && owner.context != null) {

				Animation animationOut = AnimationUtils.loadAnimation(owner.context,
						android.R.anim.fade_out);
				animationOut.setDuration(450);
				animationOut.setAnimationListener(new HideControlBarListener(this));

				// With isTest set, the bar is hidden at once instead of waiting for the animation
				// end. This read means the message needs a Bundle even though it carries no other
				// arguments.
				if (extra.getBoolean("isTest", false))
					owner.controlBar.setVisibility(View.INVISIBLE);

				owner.controlBar.startAnimation(animationOut);
			}

		} else if (ControlBarController.Message.NewCC.matches(message)) {

			String text = extra.getString("text");

			if (owner.playerUi != null)
				owner.playerUi.setClosedCaptionText(text); // show CC text

		} else if (ControlBarController.Message.OnCCAvailable.matches(message)) {

			if (owner.controlBar != null)
				owner.controlBar.setButtonVisibility(JalvilixControlBarUI.ControlBarButtons.CC, View.VISIBLE);

		} else if (ControlBarController.Message.SetAdMarkers.matches(message)) {

			double[] markers = extra.getDoubleArray("markers");

			if (owner.controlBar != null)
				owner.controlBar.setAdMarkers(markers);

		} else if (ControlBarController.Message.SetAvailableBitrates.matches(message)) {

			// The bitrate data sits in a nested bundle under 'extra'.
			Bundle bundle = extra.getBundle("extra");

			if (owner.controlBar != null)
				owner.controlBar.setBitrates(bundle);

		} else if (ControlBarController.Message.SetDelayedLive.matches(message)) {

			boolean liveDelayed = extra.getBoolean("liveDelayed");

			if (owner.controlBar != null)
				owner.controlBar.setLive(liveDelayed);

		} else if (ControlBarController.Message.SetIsOnError.matches(message)) {

			boolean isOnError = extra.getBoolean("onError");

			// The error overlay is shown for true and made INVISIBLE for false, so it still takes
			// layout space.
			if (owner.playerUi != null) {
				if (isOnError) {
					owner.playerUi.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.ERROR,
							View.VISIBLE);
				} else {
					owner.playerUi.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.ERROR,
							View.INVISIBLE);
				}
			}

		} else if (ControlBarController.Message.SetIsPaused.matches(message)) {

			boolean isPaused = extra.getBoolean("isPaused");

			if (owner.playerUi != null) {
				// The play overlay is visible only while paused.
				if (!isPaused) {
					owner.playerUi.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.PLAY,
							View.INVISIBLE);
				} else {
					owner.playerUi.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.PLAY,
							View.VISIBLE);
				}
			}

		} else if (ControlBarController.Message.SetMode.matches(message)) {

			JalvilixControlBarUI.Mode mode = JalvilixControlBarUI.Mode.getMode(extra.getInt("mode"));

			if (owner.controlBar != null)
				owner.controlBar.setMode(mode);

		} else if (ControlBarController.Message.SetSeekProgress.matches(message)) {

			int progress = extra.getInt("progress");

			if (owner.controlBar != null)
				owner.controlBar.setProgress(progress);

		} else if (ControlBarController.Message.SetStartPlaying.matches(message)) {

			// Same effect as UpdatePlayIcon with isPlaying true.
			if (owner.controlBar != null)
				owner.controlBar.setPlaying(true);

		} else if (ControlBarController.Message.SetTitle.matches(message)) {
			String title = extra.getString("title");

			if (owner.controlBar != null)
				owner.controlBar.setTitle(title, true);

		} else if (ControlBarController.Message.SetVODTimes.matches(message)) {

			long current = extra.getLong("current");
			long duration = extra.getLong("duration");

			if (owner.controlBar != null)
				owner.controlBar.updateTimeText(current, duration);
		} else if (ControlBarController.Message.ShowAdFullScreenButton.matches(message)) {

			if (owner.playerUi != null)
				owner.playerUi.setAdFullScreenButtonVisibility(View.VISIBLE);

		} else if (ControlBarController.Message.ShowBlackScreen.matches(message)) {

			if (owner.playerUi != null)
				owner.playerUi.showBlackScreen();

		} else if (ControlBarController.Message.ShowDialog.matches(message)) {

			String displayMessage = extra.getString("message");
			String buttonText = extra.getString("buttonText");
			Bundle eventExtra = extra.getBundle("bundle");

			if (owner.playerUi != null) {
				owner.playerUi.showMessageDialog(displayMessage, buttonText, eventExtra);
			}

		} else if (ControlBarController.Message.ShowYesNoDialog.matches(message)) {

			String titleMessage = extra.getString("message");
			Bundle eventExtra = extra.getBundle("bundle");

			if (owner.playerUi != null) {
				owner.playerUi.showYesNoDialog(titleMessage, eventExtra);
			}

		} else if (ControlBarController.Message.UpdatePlayIcon.matches(message)) {

			boolean isPlaying = extra.getBoolean("isPlaying");

			if (owner.controlBar != null)
				owner.controlBar.setPlaying(isPlaying);

		} else if (ControlBarController.Message.UpdateUI.matches(message)) {

			boolean isStarting = extra.getBoolean("isStarting");
			boolean isAd = extra.getBoolean("isAd");
			boolean isVod = extra.getBoolean("isVOD");

			// Acts only when playback is starting and both views exist; otherwise the message does
			// nothing.
			if (owner.playerUi != null && owner.controlBar != null && isStarting) {
				owner.playerUi.hideBlackScreen();
				owner.playerUi.hideSpinningWheel(); // hide spinning wheel

				// On ad start, the ad full-screen button is shown, captions are cleared and the
				// control bar is hidden; for VOD ads the seek bar is also made invisible. On
				// content start, VOD shows the seek bar again, while live content leaves it as it
				// is.
				if (isAd) {
					// player in ad
					owner.playerUi.setAdFullScreenButtonVisibility(View.VISIBLE);
					if (isVod) {
						owner.controlBar.setButtonVisibility(JalvilixControlBarUI.ControlBarButtons.SEEKBAR, View.INVISIBLE);
					}

					owner.playerUi.clearCaptions(); // clear text

					// hide UI once ad starts playing
					owner.hideControlBar();

				}else if(isVod) //not ad
					owner.controlBar.setButtonVisibility(JalvilixControlBarUI.ControlBarButtons.SEEKBAR, View.VISIBLE);
			}

		} else if (ControlBarController.Message.ResetComponent.matches(message)) {
			if (owner.playerUi != null)
				owner.playerUi.resetErrorState();

			if (owner.controlBar != null)
				owner.controlBar.reset();

		} else if (ControlBarController.Message.AddDebugMessage.matches(message)) {

			String debugMsg = extra.getString("msg");

			if (owner.playerUi != null)
				owner.playerUi.addDebugMessage(debugMsg);
		} else if (ControlBarController.Message.ShowControlBar.matches(message)) {

			if (owner.controlBar != null && owner.context != null) {

				Animation animationIn = AnimationUtils.loadAnimation(owner.context,
						android.R.anim.fade_in);
				animationIn.setDuration(450);

				// The bar is brought to the front and made visible before the fade-in, so the
				// animation plays on a shown view. The auto-hide is then rescheduled each time the
				// bar is shown.
				owner.controlBar.bringToFront();
				owner.controlBar.setVisibility(View.VISIBLE);
				owner.controlBar.startAnimation(animationIn);
				owner.scheduleAutoHide();
			}

		} else if (ControlBarController.Message.CC_BUTTON_CLICK.matches(message)) {

			Bundle eventExtra = extra.getBundle("bundle");

			// Unlike the other branches, this one has no null check, so both playerUi and
			// controlBar must be set. A true result from toggleClosedCaptions is taken as captions enabled,
			// and the button state and the dispatched event follow it.
			if (owner.playerUi.toggleClosedCaptions()) {
				owner.controlBar.setButtonActive(JalvilixControlBarUI.ControlBarButtons.CC, true);
				VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_CC_ENABLED, eventExtra);
			} else {
				owner.controlBar.setButtonActive(JalvilixControlBarUI.ControlBarButtons.CC, false);
				VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_CC_DISABLED, eventExtra);
			}

		} else if (ControlBarController.Message.FULLSCREEN_BUTTON_CLICK.matches(message)) {

			Bundle eventExtra = extra.getBundle("bundle");

			// The bar's current FULLSCREEN button state sets the direction: active switches full
			// screen off, inactive switches it on, and the button flips to match. The toggle
			// request is dispatched either way. There are no null checks here, so both views must
			// exist.
			if (owner.controlBar.isButtonActive(JalvilixControlBarUI.ControlBarButtons.FULLSCREEN)) {
				owner.playerUi.setFullScreen(false);
				owner.controlBar.setButtonActive(JalvilixControlBarUI.ControlBarButtons.FULLSCREEN, false);
			} else {
				owner.playerUi.setFullScreen(true);
				owner.controlBar.setButtonActive(JalvilixControlBarUI.ControlBarButtons.FULLSCREEN, true);
			}

			AnvtLog.d("PlayerUI Manager", "Toggle fullscreen request dispatched.");
			VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.REQUEST_TOGGLE_FULLSCREEN, eventExtra);

		} else {
			// Unknown codes go to Handler's own handling.
			super.handleMessage(msg);
		}
	}
}
