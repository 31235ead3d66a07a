/*
 * Single-method listener that the player's UI calls with a UIEvent; the Bundle carries extras that
 * depend on the event, and its keys are not defined here.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * Receives what the user does on the player and the control bar.
 */
public interface UICallback {

    enum UIEvent {
        PLAY_BUTTON_CLICK,
        GO_LIVE_REQUEST,
        SEEK_REQUEST,
        SET_BITRATE_REQUEST,
        CC_BUTTON_CLICK,
        FULLSCREEN_BUTTON_CLICK,
        OVERLAY_BUTTON_CLICK,
        SWIPE,
        VIDEO_VIEW_CLICK,
        DIALOG_DISMISSED,
        UI_INTERRACT
    }

    void onUIEvent(UIEvent event, Bundle extra);
}
