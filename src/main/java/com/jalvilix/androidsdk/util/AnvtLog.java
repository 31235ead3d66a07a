/*
 * Sends each log line to logcat at its level, then, when a player has been registered through
 * setPlayer and DebugMode is enabled, also to that player's debug panel on the main thread.
 */
package com.jalvilix.androidsdk.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalvilix.androidsdk.DebugMode;
import com.jalvilix.androidsdk.player.VideoPlayer;

/**
 * The SDK's log. In debug mode each line also goes to the player's debug panel, posted to the
 * main thread so that a logging thread never waits on the player.
 */
public class AnvtLog {

    private static volatile VideoPlayer player;
    private static Handler mainHandler;

    public static void setPlayer(VideoPlayer videoPlayer) {
        player = videoPlayer;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        forward(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        forward(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        forward(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        forward(tag, msg);
    }

    private static void forward(final String tag, final String msg) {
        // Read once, so the check and the posted task use the same player even if setPlayer
        // changes it meanwhile.
        final VideoPlayer target = player;
        if (target == null || !DebugMode.isEnabled()) {
            return;
        }
        // The lock makes concurrent first loggers share a single Handler.
        synchronized (AnvtLog.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The panel line is the tag, a colon and the message.
                target.printDebug(tag + ": " + msg);
            }
        });
    }
}
