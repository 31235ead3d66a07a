/*
 * Smoke test that builds the activity through a full Robolectric setup and checks that the
 * layout's player and control bar ids resolve to the SDK's own view classes.
 */
package com.jalvilix.intent.player;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalvilix.androidsdk.player.JalvilixControlBarUI;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app from the aapt-built resources and finds its player and control bar. */
@RunWith(RobolectricTestRunner.class)
public class IntentPlayerActivityStartTest {

    @Test
    public void startsWithPlayerAndControlBar() {
        // With no intent data the app plays this stream; nothing listens on port 1.
        System.setProperty("jalvilix.defaultStream", "http://127.0.0.1:1/none.m3u8");
        // setup() runs create, start and resume, so the view lookups below see the inflated
        // layout; the unreachable default stream keeps playback from finding a server.
        Activity activity = Robolectric.buildActivity(IntentPlayerActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.jalvilixPlayer) instanceof JalvilixPlayerUI);
        assertTrue(activity.findViewById(R.id.jalvilixControlBar) instanceof JalvilixControlBarUI);
    }
}
