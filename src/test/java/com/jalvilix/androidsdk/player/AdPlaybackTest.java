/*
 * Plays a VAST ad through the SDK and the player, wired together as an app would wire them: an
 * activity with the activity_main layout, the SDK bound to its player and control bar, and a
 * listener that records events in heard. HlsOrigin serves a three-segment VOD, the VAST document
 * and the tracking URLs, and its hit counts show which tracking requests went out. runUntil
 * advances LocalMediaPlayer in 100 ms steps until a condition holds. Other tests check ping
 * requests, HttpPinger's reset of its worker threads, and that closing the SDK waits for a
 * listener still running on another thread.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.player.playlist.VastPlayableList;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.m3u8.HlsOrigin;
import com.jalvilix.androidsdk.util.m3u8.TsSegments;
import com.jalvilix.androidsdk.util.vast.VastDocs;
import com.jalvilix.intent.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Issue 7, jobs 4 and 5, through JalvilixCoreSDK and VideoPlayer as the app joins them: a VAST ad
 * item plays with its tracking requested on a local server, and HttpPinger answers ping requests.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPlaybackTest {

    private HlsOrigin origin;
    private JalvilixCoreSDK sdk;
    private LocalMediaPlayer mediaPlayer;
    /**
     * A copy-on-write list, because listeners may add to it from player or handler threads while
     * the test reads it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        origin = new HlsOrigin();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        JalvilixPlayerUI playerUi = (JalvilixPlayerUI) activity.findViewById(R.id.jalvilixPlayer);
        sdk = new JalvilixCoreSDK();
        sdk.initPlayer(activity.getApplicationContext(), playerUi,
                (JalvilixControlBarUI) activity.findViewById(R.id.jalvilixControlBar));
        sdk.registerListener(new JalvilixCoreSDK.JalvilixVideoEventListener() {
            public boolean onVideoEvent(JalvilixCoreSDK.VideoEvent event, Bundle extras) {
                heard.add(event.name());
                return false;
            }

            public boolean onVideoUpdate(JalvilixCoreSDK.VideoUpdate update, Bundle extras) {
                if (update == JalvilixCoreSDK.VideoUpdate.EVENT_AD) {
                    // The companions string is kept so the test can find the companion image
                    // a1.png in it.
                    heard.add("EVENT_AD " + extras.getString("companions"));
                } else if (update == JalvilixCoreSDK.VideoUpdate.EVENT_PING_COMPLETE) {
                    heard.add("EVENT_PING_COMPLETE " + extras.getString("reason"));
                }
                return false;
            }
        });
        mediaPlayer = LocalMediaPlayer.of(playerUi);
        // A 3-second VOD.
        origin.put("/a1.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:1.0,\ns0.ts\n#EXTINF:1.0,\ns1.ts\n#EXTINF:1.0,\ns2.ts\n#EXT-X-ENDLIST\n");
        for (int i = 0; i < 3; i++) {
            origin.put("/s" + i + ".ts", TsSegments.segment(i * 1000, null, null));
        }
        // The SDK ignores play requests less than a second after the previous one, in any test.
        Thread.sleep(1100);
    }

    @After
    public void tearDown() {
        sdk.close();
        origin.stop();
    }

    /** Runs the player until the condition holds, for at most the given time. */
    private boolean runUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each step advances the player by 100 ms. The condition is checked again after the
            // loop, so a condition that first holds on the last step still counts.
            mediaPlayer.run(100);
        }
        return condition.getAsBoolean();
    }

    private boolean fired(String event) {
        // The tracking URLs built by VastDocs.inline for ad a1 are /t/a1/<event> on the origin.
        return origin.gets("/t/a1/" + event) > 0;
    }

    @Test
    public void vastAdItemPlaysWithItsTracking() {
        String base = origin.url("");
        // An inline ad named a1 whose media file is the HLS VOD served in setUp.
        origin.put("/vast.xml", VastDocs.vast(VastDocs.inline(base, "a1", 0, 3, "application/x-mpegURL", base + "/a1.m3u8")));

        assertTrue(sdk.play(VastPlayableList.createNew(origin.url("/vast.xml"), true)));
        assertTrue(runUntil(5000, () -> fired("impression") && fired("start")));
        assertTrue(sdk.isPlayingAd());
        // The first recorded entry must be the EVENT_AD update, arriving before any video event.
        assertTrue(heard.toString(), heard.get(0).startsWith("EVENT_AD [{") && heard.get(0).contains("a1.png"));

        sdk.pauseVideo();
        assertTrue(runUntil(2000, () -> fired("pause")));
        sdk.resumeVideo();
        assertTrue(runUntil(2000, () -> fired("resume")));

        // A click on the ad asks first; Yes requests the click tracking and opens the click-through.
        VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_VV_CLICKED, new Bundle());
        // One step lets the player post the confirmation dialog before its Yes button is pressed.
        mediaPlayer.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(2000, () -> fired("click")));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://click.example/a1", opened.getDataString());
        // A click on the video must not fire the companion click tracking.
        assertEquals(0, origin.gets("/t/a1/companionClick"));

        String[] events = {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
        // Each ping is sent on its own thread, so one may still be on its way when another lands.
        assertTrue(runUntil(6000, () -> Arrays.stream(events).allMatch(this::fired)));
        for (String event : events) {
            assertEquals(event, 1, origin.gets("/t/a1/" + event));
        }
    }

    @Test
    public void pingRequestIsRequestedAndAnswered() {
        // Answering the index lets the ping succeed.
        origin.put("/index.m3u8", "#EXTM3U\n");
        // Updates reach the listeners while a session plays.
        assertTrue(sdk.play(Playable.createNew(origin.url("/a1.m3u8"), true)));
        Bundle request = new Bundle();
        request.putString("reason", "Index update");
        request.putString("url", origin.url("/index.m3u8"));
        // dispatchUpdate is static and reaches the listeners of the playing session; HttpPinger
        // fetches the URL and answers with EVENT_PING_COMPLETE carrying the same reason.
        VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_PING_REQUEST, request);
        assertTrue(runUntil(3000, () -> heard.contains("EVENT_PING_COMPLETE Index update")));
        // Exactly one GET, so the ping is not repeated.
        assertEquals(1, origin.gets("/index.m3u8"));
    }

    @Test
    public void pingerResetStopsTheWorkersItReplaces() throws Exception {
        HttpPinger pinger = new HttpPinger();
        // The workers are copied before onNextItem, which replaces the list's contents with new
        // workers.
        List<Thread> replaced = new ArrayList<Thread>(pinger.pingers);
        // The player resets its components before each new item.
        pinger.onNextItem();
        for (Thread worker : replaced) {
            worker.join(3000);
            assertFalse(worker.getName(), worker.isAlive());
        }
        // release stops the workers that replaced the ones checked above.
        pinger.release();
    }

    /** Closing waits for a handler still running on another thread, which may call the player. */
    @Test
    public void closeWaitsForARunningHandlerThatCallsThePlayer() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch proceed = new CountDownLatch(1);
        // An array, so that the listener running on the handler thread can write the result.
        boolean[] stopped = {false};
        sdk.registerListener(new JalvilixCoreSDK.JalvilixVideoEventListener() {
            public boolean onVideoEvent(JalvilixCoreSDK.VideoEvent event, Bundle extras) {
                return false;
            }

            public boolean onVideoUpdate(JalvilixCoreSDK.VideoUpdate update, Bundle extras) {
                if ("hold".equals(extras.getString("reason"))) {
                    entered.countDown();
                    try {
                        proceed.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return false;
                    }
                    // This calls back into the SDK from the handler thread while close may already
                    // be waiting for that same handler.
                    stopped[0] = sdk.stopVideo();
                }
                return false;
            }
        });
        assertTrue(sdk.play(Playable.createNew(origin.url("/a1.m3u8"), true)));
        Bundle hold = new Bundle();
        hold.putString("reason", "hold");
        // The dispatch runs on its own thread, so close can run on another thread while the
        // listener is held.
        Thread handler = new Thread(() -> VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_PING_COMPLETE, hold));
        handler.setDaemon(true);
        handler.start();
        // From here on, the handler is blocked inside the listener.
        assertTrue(entered.await(5, TimeUnit.SECONDS));

        JalvilixCoreSDK closing = sdk;
        Thread closer = new Thread(closing::close);
        closer.setDaemon(true);
        closer.start();
        // Only closeSession's wait for the handler leaves the closer WAITING without a timeout.
        long end = System.currentTimeMillis() + 10000;
        // The handler is released only once the closer is parked, so the release happens while
        // close waits; the loop gives up after 10 seconds.
        while (closer.isAlive() && closer.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        proceed.countDown();
        handler.join(5000);
        closer.join(5000);
        if (closer.isAlive()) {
            // Deadlocked: tearDown must not call into the stuck player.
            sdk = new JalvilixCoreSDK();
        }
        assertFalse("close and the handler deadlocked", closer.isAlive());
        // stopVideo returning true shows the session was still open when the handler ran, meaning
        // close waited for it.
        assertTrue("the session was closed under the running handler", stopped[0]);
    }
}
