/*
 * Runs the real IntentPlayerActivity under Robolectric against a local HTTP server that answers
 * with a VOD, a live or a master playlist, or a segment body, and checks how the control bar, seek
 * bar, dialogs, debug panel and SDK calls react. startApp builds a fresh activity for each test,
 * pulls out its SDK, player view, bar and controller, and registers a listener whose events fill
 * heard. Time moves only when a test moves it: until steps LocalMediaPlayer in 100 ms ticks, and
 * idle advances the main looper. Assertions read views by id and match recorded events through
 * heard's prefix or wildcard patterns.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.JalvilixCoreSDK.VideoEvent;
import com.jalvilix.androidsdk.JalvilixCoreSDK.VideoUpdate;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.UICallback;
import com.jalvilix.androidsdk.util.UICallback.UIEvent;
import com.jalvilix.androidsdk.util.m3u8.TsSegments;
import com.jalvilix.androidsdkcore.R;
import com.jalvilix.intent.player.IntentPlayerActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The player controls of issue 5, on IntentPlayerActivity as the app starts it, playing streams
 * from an origin on 127.0.0.1 with {@link LocalMediaPlayer} as the device's media player.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlBarControllerTest {

    /** VOD: three 1 s content segments, then a 1 s ad block (a marker at 75 %). */
    private static final String VOD = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#JALVILIX-SEGMENT-INFO: type=content\n#EXTINF:1.0,\nc0.ts\n#EXTINF:1.0,\nc1.ts\n#EXTINF:1.0,\nc2.ts\n"
            + "#EXT-X-DISCONTINUITY\n#JALVILIX-SEGMENT-INFO: type=ad\n#EXTINF:1.0,\na0.ts\n#EXT-X-ENDLIST\n";
    /**
     * Live playlist: no #EXT-X-ENDLIST, media sequence from 7, two 3 s segments; play() also marks
     * any path starting with "live" as not VOD.
     */
    private static final String LIVE = "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:7\n"
            + "#EXTINF:3.0,\nl7.ts\n#EXTINF:3.0,\nl8.ts\n";
    /**
     * Both variants point to vod.m3u8, so whichever one the player picks plays the same VOD; the
     * bitrate test expects row 0 of the list to be the 800000 entry, not the first one listed
     * here.
     */
    private static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1500000\nvod.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000\nvod.m3u8\n";

    /**
     * Shared by every test; started once in startOrigin and stopped in stopOrigin.
     */
    private static HttpServer origin;
    /**
     * Ends with a slash so test paths such as "vod/master.m3u8" append directly; the master's
     * relative "vod.m3u8" then resolves to "vod/vod.m3u8", which is answered with VOD.
     */
    private static String base;

    private IntentPlayerActivity activity;
    private JalvilixCoreSDK sdk;
    private JalvilixPlayerUI ui;
    private JalvilixControlBarUI bar;
    private ControlBarController controller;
    private LocalMediaPlayer media;
    /** What a listener registered after the app hears: "NAME" + the Bundle. */
    private final List<String> heard = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void startOrigin() throws Exception {
        // Port 0 lets the system pick a free port, read back below; a backlog of 0 means the
        // system default.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" handles every path, and the reply depends only on the path's ending.
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Anything not ending in master.m3u8 or live.m3u8 gets VOD, including the VAST test's
            // "ad/vod.m3u8".
            byte[] body = (path.endsWith("master.m3u8") ? MASTER : path.endsWith("live.m3u8") ? LIVE : VOD).getBytes("UTF-8");
            // Every .ts name gets the same body, built by TsSegments.
            if (path.endsWith(".ts")) {
                body = TsSegments.segment(0, null, null);
            }
            // The exact length gives a fixed-length reply, and it must be sent before the body is
            // written; closing the stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        // No executor is set, so the server's default one handles requests on its own thread,
        // apart from Robolectric's main looper.
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopOrigin() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        origin.stop(0);
    }

    @Before
    public void startApp() throws Exception {
        // Both point at port 1 on loopback, and they are set before the activity is built so they
        // are in place when it starts.
        System.setProperty("jalvilix.defaultStream", "http://127.0.0.1:1/none.m3u8");
        System.setProperty("jalvilix.adServer", "http://127.0.0.1:1/none.xml");
        // The one-second play limit is static; each test starts with a fresh one.
        Field last = JalvilixCoreSDK.class.getDeclaredField("lastPlayRequestTime");
        // Passing null to setLong works only because the field is static; the same reset is
        // repeated at the end of startApp.
        last.setAccessible(true);
        last.setLong(null, -1);
        // setup() drives the activity through create, start and resume, so the layout and the SDK
        // exist before the fields below are read.
        activity = Robolectric.buildActivity(IntentPlayerActivity.class).setup().get();
        // The SDK is private to the activity, so it is read by reflection; tests then drive the
        // very instance the activity uses.
        Field field = IntentPlayerActivity.class.getDeclaredField("jalvilixSDK");
        field.setAccessible(true);
        sdk = (JalvilixCoreSDK) field.get(activity);
        // These two ids come from the app's R, while the inner views used by the tests come from
        // the SDK core's R.
        ui = (JalvilixPlayerUI) activity.findViewById(com.jalvilix.intent.player.R.id.jalvilixPlayer);
        bar = (JalvilixControlBarUI) activity.findViewById(com.jalvilix.intent.player.R.id.jalvilixControlBar);
        // The view's uiCallback is the controller, so tests can call its handlers directly without
        // going through touches.
        controller = (ControlBarController) ui.uiCallback;
        // Each line is the enum name, a space, then the Bundle's text, which is why the patterns
        // used in the tests look for "key=value" inside a line; both methods return false so later
        // listeners still hear everything.
        assertTrue(sdk.registerListener(new JalvilixCoreSDK.JalvilixVideoEventListener() {
            public boolean onVideoEvent(VideoEvent event, Bundle extras) {
                heard.add(event + " " + extras);
                return false;
            }

            public boolean onVideoUpdate(VideoUpdate update, Bundle extras) {
                heard.add(update + " " + extras);
                return false;
            }
        }));
        // Bound to the player view; tests make a new one whenever the view is handed a URL again
        // (replay, go live).
        media = LocalMediaPlayer.of(ui);
        // The app's default stream fails (nothing serves it); its one retry has failed too, and
        // that error has stopped the playback, before a test plays its own stream.
        assertTrue(until(() -> heard("ERROR_MEDIA_PLAYER") || heard("EVENT_MEDIA_PLAYER_PREPARED")));
        // The default stream's play used up the limit again, and every test's sdk.play is asserted
        // true, so the limit is reset once more.
        last.setLong(null, -1);
    }

    @After
    public void closeApp() {
        // Two tests turn debug mode on, so it is switched off before the SDK is closed.
        sdk.setDebugMode(false);
        sdk.close();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * A plain text matches as a prefix; a text with "*" is also tried as a whole-line regular
     * expression with each "*" turned into ".*", so "REQUEST_SEEK *seekPercent=50*" matches a line
     * that starts "REQUEST_SEEK " and contains "seekPercent=50". Iterating the copy-on-write list
     * reads a snapshot, so callbacks adding lines meanwhile cannot break the loop.
     */
    private boolean heard(String text) {
        for (String line : heard) {
            if (line.startsWith(text) || (text.contains("*") && line.matches(text.replace("*", ".*")))) {
                return true;
            }
        }
        return false;
    }

    private void assertHeard(String text) {
        // The message carries the whole heard list, so a failure shows what did arrive.
        assertTrue(text + " in " + heard, heard(text));
    }

    /**
     * At most 80 rounds of 100 ms, about 8 s of playback; the condition is checked before each
     * round, so a condition that already holds costs nothing, and the last check is what callers
     * assert.
     */
    private boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            media.run(100);
        }
        return condition.getAsBoolean();
    }

    private void play(String path) {
        ArrayList<Playable> list = new ArrayList<Playable>();
        // The second argument is true for every path except those starting with "live".
        list.add(Playable.createNew(base + path, !path.startsWith("live")));
        // Cleared just before play, so later assertions see only this stream's events.
        heard.clear();
        assertTrue(sdk.play(list));
    }

    private void idle(long millis) {
        // Runs every main-looper task that falls due within the given span, such as hide timeouts
        // and posted view updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int iconOf(View button) {
        // Returns the drawable resource the button's image was made from, so tests compare it with
        // R.drawable ids; the cast fails for a view that is not an ImageButton.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View target, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // The x position comes from the caller, y is fixed at 100, and the down time equals the
        // event time.
        MotionEvent event = MotionEvent.obtain(t, t, action, x, 100, 0);
        target.dispatchTouchEvent(event);
        // Events from obtain come from a pool, so each one is handed back after dispatch.
        event.recycle();
    }

    private static void fling(View target, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Three events 20 ms apart move 250 px sideways but only 4 px down, so the gesture reads
        // as a quick horizontal swipe.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 102, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 104, 0));
    }

    // Job 1
    @Test
    public void controlBarFollowsVodPlaybackHidesAndShowsOnTouch() {
        // A 500 ms timeout lets the bar hide well within until's 8 s.
        bar.setHideTimeoutDur(500);
        // A master playlist: the bitrate list is filled, and its layout passes are no touch.
        play("vod/master.m3u8");
        // Right after play the spinning wheel shows, before the stream is prepared.
        idle(10);
        assertEquals(View.VISIBLE, view(R.id.spinningWheel).getVisibility());
        JalvilixSeekBarUI seekBar = (JalvilixSeekBarUI) view(R.id.seekBar);
        // Progress above 0 means playback has moved forward.
        assertTrue(until(() -> seekBar.progress > 0));
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.liveButton).getVisibility());
        assertEquals(R.drawable.pause, iconOf(view(R.id.playToggle)));
        // The total reads 0:03, three content seconds, so the one-second ad block is not counted
        // in the shown duration.
        assertTrue(((TextView) view(R.id.videoTime)).getText().toString().matches("0:0\\d/0:03"));
        // One marker view for the one ad block.
        assertEquals(1, ((android.view.ViewGroup) view(R.id.markerHolder)).getChildCount());
        assertEquals(View.INVISIBLE, view(R.id.spinningWheel).getVisibility());

        // With the 500 ms timeout the bar hides on its own; a touch anywhere on the decor view
        // brings it back.
        assertTrue(until(() -> bar.getVisibility() == View.INVISIBLE));
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 100);
        idle(10);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    // Job 2
    @Test
    public void playButtonPausesResumesAndReplaysAfterAnError() {
        play("vod/vod.m3u8");
        // Waits for both, so the first click below pauses a running stream.
        assertTrue(until(() -> sdk.isPlaying() && heard("EVENT_VIDEO_STARTED")));
        // The first click pauses; the overlay button then shows and the toggle switches to the
        // play icon.
        view(R.id.playToggle).performClick();
        assertTrue(until(() -> !sdk.isPlaying()));
        idle(10);
        assertEquals(View.VISIBLE, view(R.id.overlayButton).getVisibility());
        assertEquals(R.drawable.play, iconOf(view(R.id.playToggle)));
        view(R.id.playToggle).performClick();
        assertTrue(until(() -> sdk.isPlaying()));
        idle(10);
        assertEquals(View.INVISIBLE, view(R.id.overlayButton).getVisibility());

        // Calls the VideoView's error listener directly, as the media player would on a failure,
        // with the what and extra values shown.
        shadowOf((android.widget.VideoView) view(R.id.videoView)).getOnErrorListener().onError(null, 1, -1010);
        assertTrue(until(() -> heard("ERROR_MEDIA_PLAYER")));
        assertEquals(View.VISIBLE, view(R.id.errorText).getVisibility());
        heard.clear();
        // After an error the same button starts the stream over, heard as NEW_STREAM_STARTED,
        // instead of resuming it.
        view(R.id.playToggle).performClick();
        assertHeard("NEW_STREAM_STARTED");
        // The replay hands the view its URL again; a fresh stand-in prepares it as a device would.
        media = LocalMediaPlayer.of(ui);
        assertTrue(until(() -> sdk.isPlaying()));
        idle(10);
        assertEquals(View.INVISIBLE, view(R.id.errorText).getVisibility());
    }

    // Job 3
    @Test
    public void draggingTheSeekBarSeeksTheVod() {
        play("vod/vod.m3u8");
        assertTrue(until(() -> heard("EVENT_VIDEO_STARTED")));
        View seekBar = view(R.id.seekBar);
        // Down at a quarter, move to a third, up at a half: the release point sets the seek,
        // width/2 of width giving 50.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 4f);
        touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() / 3f);
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f);
        assertHeard("REQUEST_SEEK *seekPercent=50*");
        // A seek in a proxied VOD points the VideoView at a URI with proxySeek=true;
        // String.valueOf turns a not-yet-set URI into "null" rather than failing.
        assertTrue(until(() -> String.valueOf(shadowOf((android.widget.VideoView) view(R.id.videoView))
                .getVideoURIString()).contains("proxySeek=true")));
    }

    // Job 4 (and the LIVE mode of job 1)
    @Test
    public void goLiveWhilePausedJumpsToTheLiveEdge() {
        // A live stream hides the seek bar and shows the live button reading "LIVE".
        play("live/live.m3u8");
        assertTrue(until(() -> heard("EVENT_VIDEO_STARTED")));
        TextView goLive = (TextView) view(R.id.liveButton);
        assertEquals(View.VISIBLE, goLive.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.seekBar).getVisibility());
        assertEquals("LIVE", goLive.getText().toString());
        // Pausing a live stream changes the label to "Go LIVE".
        view(R.id.playToggle).performClick();
        assertTrue(until(() -> "Go LIVE".equals(goLive.getText().toString())));
        heard.clear();
        // Clicking while paused asks for the live edge; the wheel shows while the new URL loads,
        // and a new LocalMediaPlayer prepares it until the label is back to "LIVE".
        goLive.performClick();
        assertHeard("REQUEST_GO_LIVE");
        idle(10);
        assertEquals(View.VISIBLE, view(R.id.spinningWheel).getVisibility());
        media = LocalMediaPlayer.of(ui);
        assertTrue(until(() -> sdk.isPlaying() && "LIVE".equals(goLive.getText().toString())));
    }

    // Job 5
    @Test
    public void bitrateButtonListsKbpsAndPickingOneSetsTheTarget() {
        play("vod/master.m3u8");
        // The button appears only once the master playlist's bitrates have reached the bar.
        assertTrue(until(() -> view(R.id.bitrateListButton).getVisibility() == View.VISIBLE));
        view(R.id.bitrateListButton).performClick();
        ListView list = (ListView) view(R.id.bitrateList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Asks the adapter to build row 0 on its own; 800000 bps shows as "800 Kbps".
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("800 Kbps", ((TextView) row.findViewById(R.id.itemText)).getText().toString());
        heard.clear();
        // Picking row 0 sends SET_BIRATE with bitrate=800000.
        list.performItemClick(row, 0, 0);
        assertHeard("SET_BIRATE *bitrate=800000*");
    }

    // Job 6, with the slip of setClosedCaptionVisibitility (GAPS §7)
    @Test
    public void ccAndFullscreenButtonsToggle() {
        // Captions start shown; the first click hides them, marks CC inactive and sends
        // EVENT_CC_DISABLED, and the second shows them again with the selected icon.
        View captions = view(R.id.ccText);
        assertEquals(View.VISIBLE, captions.getVisibility());
        view(R.id.closedCaptionButton).performClick();
        idle(10);
        assertEquals(View.INVISIBLE, captions.getVisibility());
        assertFalse(bar.isButtonActive(JalvilixControlBarUI.ControlBarButtons.CC));
        assertHeard("EVENT_CC_DISABLED");
        view(R.id.closedCaptionButton).performClick();
        idle(10);
        assertEquals(View.VISIBLE, captions.getVisibility());
        assertEquals(R.drawable.captions_selected, iconOf(view(R.id.closedCaptionButton)));
        // Hiding twice in a row must still leave the captions hidden.
        ui.setClosedCaptionVisibitility(View.INVISIBLE);
        idle(10);
        ui.setClosedCaptionVisibitility(View.INVISIBLE);
        idle(10);
        assertEquals(View.INVISIBLE, captions.getVisibility());

        // One click flips both fullscreen buttons to the same icon and sends the toggle request;
        // the ad button's click flips them back.
        view(R.id.fullscreenButton).performClick();
        idle(10);
        assertEquals(R.drawable.fullscreen_none, iconOf(view(R.id.adFullScreenButton)));
        assertEquals(R.drawable.fullscreen_none, iconOf(view(R.id.fullscreenButton)));
        assertHeard("REQUEST_TOGGLE_FULLSCREEN");
        view(R.id.adFullScreenButton).performClick();
        idle(10);
        assertEquals(R.drawable.fullscreen, iconOf(view(R.id.adFullScreenButton)));
        assertTrue(bar.isButtonActive(JalvilixControlBarUI.ControlBarButtons.FULLSCREEN));
    }

    // Job 7
    @Test
    public void tapDuringVastAdAsksAndYesOpensTheClickThrough() throws Exception {
        // A one-second VAST ad with a CLICKTHROUGH tracking entry and an HLS media URL, which the
        // origin answers with the VOD playlist.
        JSONObject vast = new JSONObject("{\"duration\":1.0,\"ad_id\":\"a1\",\"companions\":[],"
                + "\"tracking\":[{\"type\":\"CLICKTHROUGH\",\"url\":\"http://ads.example/landing\"}],"
                + "\"media\":[{\"type\":\"application/x-mpegurl\",\"url\":\"" + base + "ad/vod.m3u8\"}]}");
        sdk.play(Playable.createNewUsingVast(vast, true));
        assertTrue(until(() -> heard("EVENT_VIDEO_STARTED")));
        // A touch on the video view during the ad brings up the yes/no dialog; answering yes
        // starts an ACTION_VIEW intent whose data is the clickthrough URL.
        touch(view(R.id.videoView), MotionEvent.ACTION_DOWN, 100);
        idle(10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to get more information?", String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // Reads the next activity start that the application shadow recorded.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://ads.example/landing", browser.getDataString());
    }

    // Job 8
    @Test
    public void swipesReachTheListenersAndOpenAndCloseTheDebugPanel() {
        // Debug mode is on, so a right swipe opens the debug panel and a left swipe closes it; dir
        // carries the SwipeEvent's ordinal.
        sdk.setDebugMode(true);
        View video = activity.getWindow().getDecorView();
        fling(video, 50, 300);
        // 600 ms lets the swipe's posted work run before the panel is checked.
        idle(600);
        assertHeard("EVENT_SWIPE *dir=" + JalvilixPlayerUI.SwipeEvent.SWIPE_RIGHT.ordinal() + "*");
        assertEquals(View.VISIBLE, view(R.id.debugArea).getVisibility());
        fling(video, 300, 50);
        idle(600);
        assertHeard("EVENT_SWIPE *dir=" + JalvilixPlayerUI.SwipeEvent.SWIPE_LEFT.ordinal() + "*");
        assertEquals(View.GONE, view(R.id.debugArea).getVisibility());
    }

    // Job 9
    @Test
    public void debugModeToastsEventsLogsToThePanelCopiesAndCloses() {
        sdk.setDebugMode(true);
        play("vod/vod.m3u8");
        assertTrue(until(() -> heard("EVENT_VIDEO_STARTED")));
        idle(10);
        // In debug mode each event is also shown as a toast "VideoEvent: NAME".
        assertTrue(ShadowToast.showedToast("VideoEvent: EVENT_MEDIA_PLAYER_PREPARED"));
        TextView debugText = (TextView) view(R.id.debugText);
        assertTrue(debugText.getText().toString().contains("JalvilixVideoPlayer: "));
        // A long click copies the whole panel text to the clipboard.
        debugText.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(debugText.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Even with debug mode turned off afterwards, the close button still clears the text and
        // hides the panel with GONE.
        ui.showDebugMenu();
        sdk.setDebugMode(false);
        idle(10);
        view(R.id.debugCloseButton).performClick();
        idle(600);
        assertEquals("", debugText.getText().toString());
        assertEquals(View.GONE, view(R.id.debugArea).getVisibility());
    }

    // Job 10
    @Test
    public void dialogAnswersReachThePlayerWithTheCallersBundle() {
        Bundle mine = new Bundle();
        mine.putString("k", "v");
        // The caller's Bundle comes back in the dismissal event with its own keys next to
        // id=message.
        ui.showMessageDialog("Hello", "OK", mine);
        idle(10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertHeard("EVENT_DIALOG_DISMISSED *id=message*");
        assertHeard("EVENT_DIALOG_DISMISSED *k=v*");
        heard.clear();
        Bundle yesNo = new Bundle();
        yesNo.putString("k", "w");
        // Negative answer: isPositive=false, id=YesNo, and the caller's k=w.
        controller.showYesNoDialog("Sure?", yesNo);
        idle(10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertHeard("EVENT_DIALOG_DISMISSED *isPositive=false*");
        assertHeard("EVENT_DIALOG_DISMISSED *id=YesNo*");
        assertHeard("EVENT_DIALOG_DISMISSED *k=w*");
    }

    // Job 11
    @Test
    public void sdkCallsDriveThePlayerAndBroadcast() {
        final List<String> broadcasts = new CopyOnWriteArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Records action and the "event" extra, so the checks below match both at once.
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra("event"));
            }
        };
        IntentFilter filter = new IntentFilter("AnvtoVideoEvent");
        filter.addAction("AnvtoVideoUpdate");
        // Not exported still receives the app's own broadcasts.
        RuntimeEnvironment.getApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        heard.clear();
        // The String overload plays one URL; the true flag marks it as VOD, as play() does.
        assertTrue(sdk.play(base + "vod/vod.m3u8", true));
        assertTrue(until(() -> heard("EVENT_VIDEO_STARTED")));
        // A plain stream is not an ad, and its bitrate list exists even with no master playlist.
        assertFalse(sdk.isPlayingAd());
        assertNotNull(sdk.getBitrates());
        assertTrue(sdk.pauseVideo());
        assertFalse(sdk.isPlaying());
        // A proxied VOD resumes by preparing again at its last position, so the call itself
        // reports false (the player is preparing, not paused); playback then goes on.
        sdk.resumeVideo();
        assertTrue(until(() -> sdk.isPlaying()));
        // Each control call returns true while a stream is loaded.
        assertTrue(sdk.mute());
        assertTrue(sdk.unmute());
        assertTrue(sdk.setVolume(0.5f));
        assertTrue(sdk.seekVideo(50));
        assertTrue(sdk.stopVideo());
        assertFalse(sdk.isPlaying());
        assertTrue(sdk.close());
        assertFalse(sdk.isPlaying());
        // Runs queued broadcast deliveries before the list is checked.
        idle(10);
        assertTrue(broadcasts.contains("AnvtoVideoEvent EVENT_VIDEO_STARTED"));
        assertTrue(broadcasts.contains("AnvtoVideoUpdate EVENT_CONTENT_DURATION"));
    }

    // Rule: each UI event becomes its player event or update
    @Test
    public void uiEventsMapToPlayerEvents() {
        // Each row names a UI event and the prefix expected in heard; "EVENT_CC_" matches either
        // CC event, and UI_INTERRACT expects nothing at all.
        String[][] table = {
                {"PLAY_BUTTON_CLICK", "REQUEST_TOGGLE_PP"}, {"OVERLAY_BUTTON_CLICK", "REQUEST_TOGGLE_PP"},
                {"GO_LIVE_REQUEST", "REQUEST_GO_LIVE"}, {"SET_BITRATE_REQUEST", "SET_BIRATE"},
                {"SWIPE", "EVENT_SWIPE"}, {"VIDEO_VIEW_CLICK", "EVENT_VV_CLICKED"},
                {"DIALOG_DISMISSED", "EVENT_DIALOG_DISMISSED"}, {"CC_BUTTON_CLICK", "EVENT_CC_"},
                {"FULLSCREEN_BUTTON_CLICK", "REQUEST_TOGGLE_FULLSCREEN"}, {"UI_INTERRACT", null}};
        for (String[] row : table) {
            heard.clear();
            Bundle extra = new Bundle();
            extra.putString("tag", row[0]);
            // valueOf throws for a name that UIEvent lacks, so a renamed value fails here.
            controller.onUIEvent(UIEvent.valueOf(row[0]), extra);
            idle(10);
            if (row[1] == null) {
                assertTrue(row[0] + " " + heard, heard.isEmpty());
            } else {
                assertTrue(row[0] + " " + heard, heard(row[1]));
            }
        }
        // The table covers every UIEvent but SEEK_REQUEST, so a new value fails this until a row
        // is added.
        assertEquals(UIEvent.values().length - 1, table.length);
    }

    // Rule: the bar hides after its timeout, a touch restarts the timeout, a pause keeps it
    @Test
    public void autoHideWaitsForTheTimeoutSinceTheLastTouch() {
        // As before each item: the failed default stream's error mark, which keeps the bar up, goes.
        controller.resetControls();
        // Traced: click at 0 ms, still shown at 900; the touch at 900 restarts the timer; at 1800
        // only 900 ms have passed, still shown; at 2500, 1600 ms after the touch, hidden. Without
        // the restart it would hide at 1000.
        bar.setHideTimeoutDur(1000);
        controller.onVideoViewClicked();
        idle(900);
        assertEquals(View.VISIBLE, bar.getVisibility());
        controller.onTouchUp();
        idle(900);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(700);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        Bundle vod = new Bundle();
        vod.putBoolean("curIsVod", true);
        // A VOD pause keeps the bar shown: after a click, 3 s pass and it has not hidden.
        controller.onVideoEvent(VideoEvent.EVENT_VIDEO_PAUSED, vod);
        controller.onVideoViewClicked();
        idle(3000);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    // Rule: a touch's percent is its share of the bar's width, kept within 0..100
    @Test
    public void seekBarPercentFollowsTheTouch() {
        final List<String> events = new ArrayList<String>();
        // Replaces the controller with a recorder; events with no Bundle record just their name.
        bar.setUICallback(new UICallback() {
            public void onUIEvent(UIEvent event, Bundle extra) {
                events.add(event + (extra == null ? "" : " " + extra.getInt("seekPercent")));
            }
        });
        // A duration of 600000 ms shows as 10:00.
        bar.updateTimeText(0, 600000);
        JalvilixSeekBarUI seekBar = (JalvilixSeekBarUI) view(R.id.seekBar);
        int width = seekBar.getWidth();
        assertTrue(width > 0);
        touch(seekBar, MotionEvent.ACTION_DOWN, width / 4f);
        touch(seekBar, MotionEvent.ACTION_MOVE, width / 4f);
        // While a finger is down, setProgress leaves the bar alone: the time shows the dragged
        // point (25 % of 10:00 = 2:30) and the progress width stays at width/4, within 1 px.
        seekBar.setProgress(90);
        assertEquals("2:30/10:00", ((TextView) view(R.id.videoTime)).getText().toString());
        assertEquals(width / 4, view(R.id.progress).getLayoutParams().width, 1);
        // Release at twice the width clamps to 100; a later down at 0 and release at -10 clamps to
        // 0.
        touch(seekBar, MotionEvent.ACTION_UP, width * 2f);
        touch(seekBar, MotionEvent.ACTION_DOWN, 0);
        touch(seekBar, MotionEvent.ACTION_UP, -10);
        assertEquals("[UI_INTERRACT, UI_INTERRACT, SEEK_REQUEST 100, UI_INTERRACT, SEEK_REQUEST 0]", events.toString());
        // Once released, progress applies again: 40 gives (int) (width × 0.4).
        seekBar.setProgress(40);
        assertEquals((int) (width * 0.4f), seekBar.findViewById(R.id.progress).getLayoutParams().width);
    }

    // Rule: the controller never consumes, so the listeners after it hear everything
    @Test
    public void controllerNeverStopsTheListenerChain() {
        // One Bundle holds every key the handlers read: position 1, duration 2, one ad at 50, one
        // bitrate, a caption and a title.
        Bundle extras = new Bundle();
        extras.putLong("position", 1);
        extras.putLong("duration", 2);
        extras.putDoubleArray("adlist", new double[] {50});
        extras.putIntArray("bitrates", new int[] {800000});
        extras.putString("caption", "x");
        extras.putString("title", "News at nine");
        // Every VideoEvent and VideoUpdate must return false, whatever it shows.
        for (VideoEvent event : VideoEvent.values()) {
            assertFalse(event.name(), controller.onVideoEvent(event, extras));
        }
        for (VideoUpdate update : VideoUpdate.values()) {
            assertFalse(update.name(), controller.onVideoUpdate(update, extras));
        }
        // Lets the posted view updates run before the title is read.
        idle(10);
        // EVENT_STREAM_BEACON's title is the video title (job 1).
        assertEquals("News at nine", ((TextView) view(R.id.videoTitle)).getText().toString());
    }
}
