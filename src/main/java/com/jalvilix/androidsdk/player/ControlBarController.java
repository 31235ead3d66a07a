/*
 * Connects the player to its two views in both directions. Clicks and gestures from the player UI
 * and the control bar arrive through onUIEvent and go on to VideoPlayer as events or updates.
 * Player callbacks and the package-private calls become Message constants, posted with a Bundle to
 * a UiMessageHandler on the main looper, which does the view work. The paused and error flags
 * decide whether the bar may hide, and scheduleAutoHide keeps one pending hide timer and restarts
 * it after each interaction or resume. Every listener method returns false.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.util.InteractionListener;
import com.jalvilix.androidsdk.util.UICallback;

/**
 * Joins the player UI and the control bar to the player. What the user does on either view comes
 * in as a UIEvent and goes out as a player event or update; what the player reports becomes a
 * Message that UiMessageHandler shows on the main thread. As a listener it never consumes
 * anything, so the listeners after it still hear every event.
 */
class ControlBarController extends BaseComponent implements JalvilixCoreSDK.JalvilixVideoEventListener,
        UICallback, InteractionListener {

    /**
     * What UiMessageHandler shows. A Message is sent as its ordinal in Message.what, with a Bundle
     * in Message.obj.
     */
    enum Message {
        ShowSpinningWheel,
        HideSpinningWheel,
        ClearCCText,
        HideAdFullScreenButton,
        HideBlackScreen,
        HideControlBar,
        NewCC,
        OnCCAvailable,
        SetAdMarkers,
        SetAvailableBitrates,
        SetDelayedLive,
        SetIsOnError,
        SetIsPaused,
        SetMode,
        SetSeekProgress,
        SetStartPlaying,
        SetTitle,
        SetVODTimes,
        ShowAdFullScreenButton,
        ShowBlackScreen,
        ShowDialog,
        ShowYesNoDialog,
        UpdatePlayIcon,
        UpdateUI,
        ResetComponent,
        AddDebugMessage,
        ShowControlBar,
        CC_BUTTON_CLICK,
        FULLSCREEN_BUTTON_CLICK;

        /**
         * Handlers identify a message by its ordinal, so inserting or reordering constants changes
         * the number each one is sent as; both sides use this enum, so they stay in step within
         * the app.
         */
        boolean matches(int what) {
            return ordinal() == what;
        }
    }

    final Context context;
    final JalvilixPlayerUI playerUi;
    final JalvilixControlBarUI controlBar;
    private final UiMessageHandler handler;
    private final ControlBarAutoHider autoHider;
    /**
     * Volatile so a write from the thread that delivers player callbacks is seen by whichever
     * thread calls shouldAutoHide.
     */
    private volatile boolean paused;
    private volatile boolean onError;

    ControlBarController(Context context, JalvilixPlayerUI playerUi, JalvilixControlBarUI controlBar) {
        this.context = context;
        this.playerUi = playerUi;
        this.controlBar = controlBar;
        // Bound to the main looper, so every Message is handled on the UI thread, in the order
        // sent, whatever thread called send.
        this.handler = new UiMessageHandler(this, Looper.getMainLooper());
        this.autoHider = new ControlBarAutoHider(this, controlBar);
        // Set here, so the views can report to the player as soon as it exists.
        playerUi.setUICallback(this);
        controlBar.setUICallback(this);
        controlBar.setInteractionListener(this);
    }

    private void send(Message message, Bundle data) {
        // An empty Bundle replaces null, so the handler can always read Message.obj as a Bundle.
        handler.obtainMessage(message.ordinal(), data != null ? data : new Bundle()).sendToTarget();
    }

    private void send(Message message) {
        send(message, null);
    }

    private void sendBoolean(Message message, String key, boolean value) {
        Bundle data = new Bundle();
        data.putBoolean(key, value);
        send(message, data);
    }

    //////////////////////////////////////////////
    // Calls from the player
    //////////////////////////////////////////////

    void onPlaybackError() {
        // onError is set before the messages go out, so shouldAutoHide already refuses to hide the
        // bar while they are pending.
        onError = true;
        send(Message.HideSpinningWheel);
        sendBoolean(Message.SetIsOnError, "onError", true);
    }

    void showYesNoDialog(String message, Bundle bundle) {
        Bundle data = new Bundle();
        data.putString("message", message);
        // The caller's bundle is nested under "bundle", next to the text, and is not merged into
        // it.
        data.putBundle("bundle", bundle);
        send(Message.ShowYesNoDialog, data);
    }

    void showMessageDialog(String message, String buttonText, Bundle bundle) {
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("buttonText", buttonText);
        data.putBundle("bundle", bundle);
        send(Message.ShowDialog, data);
    }

    void onVideoViewClicked() {
        send(Message.ShowControlBar);
    }

    void updatePlayPauseIcon(boolean isPlaying) {
        sendBoolean(Message.UpdatePlayIcon, "isPlaying", isPlaying);
    }

    /**
     * Before each item: the error and pause marks are dropped and both views go back to their
     * first state.
     */
    void resetControls() {
        // The flags are cleared here, before the messages are handled, so the next auto-hide
        // decision already sees the cleared state.
        onError = false;
        paused = false;
        send(Message.ResetComponent);
        sendBoolean(Message.SetIsOnError, "onError", false);
    }

    void onPrepareStarted() {
        send(Message.ShowSpinningWheel);
    }

    void onSegmentContinued() {
        send(Message.ShowSpinningWheel);
    }

    /**
     * A new stream is prepared: the spinner shows over a black video view until it starts.
     */
    void onStreamStarted() {
        // Message order is kept, so the main thread blackens the view before the spinner appears
        // over it.
        send(Message.ShowBlackScreen);
        send(Message.ShowSpinningWheel);
    }

    void setMode(JalvilixControlBarUI.Mode mode) {
        Bundle data = new Bundle();
        data.putInt("mode", mode.ordinal());
        send(Message.SetMode, data);
    }

    void enableClosedCaptions() {
        send(Message.OnCCAvailable);
    }

    /**
     * Sends the same message as enableClosedCaptions; either call marks captions as available.
     */
    void onCaptionsLoaded() {
        send(Message.OnCCAvailable);
    }

    void printDebug(String msg) {
        Bundle data = new Bundle();
        data.putString("msg", msg);
        send(Message.AddDebugMessage, data);
    }

    //////////////////////////////////////////////
    // Showing and hiding the control bar
    //////////////////////////////////////////////

    void hideControlBar() {
        // isTest is always false on this path.
        sendBoolean(Message.HideControlBar, "isTest", false);
    }

    /**
     * The bar stays up while playback is paused or failed, where its buttons are needed.
     */
    boolean shouldAutoHide() {
        // For example, after EVENT_VIDEO_PAUSED this gives false until EVENT_VIDEO_RESUMED or a
        // new EVENT_VIDEO_STARTED clears paused.
        return !paused && !onError;
    }

    /**
     * Starts the hide timeout again; an earlier pending hide is dropped.
     */
    void scheduleAutoHide() {
        // Removing first keeps at most one hide pending, so every interaction pushes the hide a
        // full timeout later and an earlier timer never fires.
        handler.removeCallbacks(autoHider);
        handler.postDelayed(autoHider, controlBar.getHideTimeoutDuration());
    }

    @Override
    public void onTouchUp() {
        scheduleAutoHide();
    }

    //////////////////////////////////////////////
    // UICallback
    //////////////////////////////////////////////

    @Override
    public void onUIEvent(UIEvent event, Bundle extra) {
        // Any UIEvent without a case here falls through the switch and does nothing.
        switch (event) {
            case PLAY_BUTTON_CLICK:
            // The play button and the overlay button both toggle play and pause.
            case OVERLAY_BUTTON_CLICK:
                VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.REQUEST_TOGGLE_PP, extra);
                break;
            case GO_LIVE_REQUEST:
                VideoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.REQUEST_GO_LIVE, extra);
                break;
            case SEEK_REQUEST:
                VideoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.REQUEST_SEEK, extra);
                break;
            case SET_BITRATE_REQUEST:
                VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.SET_BIRATE, extra);
                break;
            case SWIPE:
                VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_SWIPE, extra);
                break;
            case VIDEO_VIEW_CLICK:
                VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_VV_CLICKED, extra);
                break;
            case DIALOG_DISMISSED:
                VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_DIALOG_DISMISSED, extra);
                break;
            case CC_BUTTON_CLICK:
            // These two stay in the UI: they go to the main-thread handler with extra nested under
            // "bundle" and never reach the player.
            case FULLSCREEN_BUTTON_CLICK: {
                Bundle data = new Bundle();
                data.putBundle("bundle", extra);
                send(event == UIEvent.CC_BUTTON_CLICK ? Message.CC_BUTTON_CLICK : Message.FULLSCREEN_BUTTON_CLICK, data);
                break;
            }
            // UI_INTERRACT only restarts the auto-hide timer; nothing reaches the player.
            case UI_INTERRACT:
                scheduleAutoHide();
                break;
        }
    }

    //////////////////////////////////////////////
    // Listener
    //////////////////////////////////////////////

    @Override
    public boolean onVideoEvent(JalvilixCoreSDK.VideoEvent eventType, Bundle extras) {
        if (eventType == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_STARTED) {
            // Bundle.getBoolean gives false for a missing key, so a start event without curIsAd
            // counts as content, not an ad.
            boolean isAd = extras.getBoolean("curIsAd");
            boolean isVod = extras.getBoolean("curIsVod");
            paused = false;
            sendBoolean(Message.SetIsPaused, "isPaused", false);
            // The ad full-screen button is hidden only when content starts; an ad start leaves it
            // as it was.
            if (!isAd) {
                send(Message.HideAdFullScreenButton);
            }
            if (!isVod) {
                // A new live start plays at the live edge.
                sendBoolean(Message.SetDelayedLive, "liveDelayed", false);
            }
            Bundle data = new Bundle();
            data.putBoolean("isStarting", true);
            data.putBoolean("isAd", isAd);
            data.putBoolean("isVOD", isVod);
            send(Message.UpdateUI, data);
            // Only content starts arm the hide timer; an ad start leaves any hide already pending
            // as it is.
            if (!isAd) {
                scheduleAutoHide();
            }
        } else if (eventType == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_BUFFERING_START) {
            send(Message.ShowSpinningWheel);
        } else if (eventType == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_BUFFERING_COMPLETE) {
            send(Message.HideSpinningWheel);
        } else if (eventType == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_PAUSED) {
            paused = true;
            sendBoolean(Message.SetIsPaused, "isPaused", true);
            if (!extras.getBoolean("curIsVod")) {
                // Paused live falls behind the live edge, so the button offers to go back to it.
                sendBoolean(Message.SetDelayedLive, "liveDelayed", true);
            }
        } else if (eventType == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_RESUMED) {
            paused = false;
            sendBoolean(Message.SetIsPaused, "isPaused", false);
            // Resuming arms the hide again, since paused no longer keeps the bar up.
            scheduleAutoHide();
        }
        return false;
    }

    @Override
    public boolean onVideoUpdate(JalvilixCoreSDK.VideoUpdate updateType, Bundle extras) {
        if (updateType == JalvilixCoreSDK.VideoUpdate.EVENT_BITRATES_AVAILABLE) {
            Bundle data = new Bundle();
            data.putBundle("extra", extras);
            send(Message.SetAvailableBitrates, data);
        } else if (updateType == JalvilixCoreSDK.VideoUpdate.EVENT_AD_LIST) {
            Bundle data = new Bundle();
            // getDoubleArray gives null when "adlist" is missing, and that null is passed on as
            // the markers.
            data.putDoubleArray("markers", extras.getDoubleArray("adlist"));
            send(Message.SetAdMarkers, data);
        } else if (updateType == JalvilixCoreSDK.VideoUpdate.EVENT_VOD_PROGRESS) {
            long position = extras.getLong("position");
            long duration = extras.getLong("duration");
            Bundle progress = new Bundle();
            // For example, 150000 of 600000 ms is 25.
            progress.putInt("progress", (int) (position * 100 / duration));
            send(Message.SetSeekProgress, progress);
            Bundle times = new Bundle();
            times.putLong("current", position);
            times.putLong("duration", duration);
            send(Message.SetVODTimes, times);
        } else if (updateType == JalvilixCoreSDK.VideoUpdate.EVENT_STREAM_BEACON) {
            // A beacon without a title leaves the current title alone.
            if (extras.containsKey("title")) {
                Bundle data = new Bundle();
                data.putString("title", extras.getString("title"));
                send(Message.SetTitle, data);
            }
        } else if (updateType == JalvilixCoreSDK.VideoUpdate.REQUEST_CC_PRINT_TO_TEXTBOX) {
            if (extras.getBoolean("is608")) {
                // 608 byte data is decoded right away on the calling thread through playerUi and
                // is not posted to the handler; only plain text goes through NewCC.
                playerUi.decodeCaptions(extras.getByteArray("caption"));
            } else {
                Bundle data = new Bundle();
                data.putString("text", extras.getString("caption"));
                send(Message.NewCC, data);
            }
        } else if (updateType == JalvilixCoreSDK.VideoUpdate.REQUEST_CC_CLEAR_FROM_TEXTBOX) {
            send(Message.ClearCCText);
        }
        return false;
    }

    /**
     * Nothing more is shown once the player has closed.
     */
    @Override
    protected void close() {
        // Every pending message and the pending auto-hide are dropped before the component is
        // marked closed, so queued UI work does not run after close.
        handler.removeCallbacksAndMessages(null);
        super.close();
    }
}
