/*
 * Each test builds the activity from an intent and advances LocalMediaPlayer for a set time. It
 * then asserts on what reached a local HttpServer, on the URI handed to the VideoView, on the
 * dialogs shown and on the captured stdout and log. The origin is class-wide state started once,
 * and every test shares its request list. setUp points the app's default stream and ad server at
 * that origin before each test. It also tees stdout into a per-test buffer and clears the log, so
 * that assertions see only the current test's output.
 */
package com.jalvilix.intent.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.VideoView;

import com.jalvilix.androidsdk.player.LocalMediaPlayer;
import com.jalvilix.androidsdk.util.m3u8.TsSegments;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's jobs, each started as AppStart starts it, against an origin on a free port of this
 * machine. The host names of the config routes resolve to 127.0.0.1 through the test hosts file
 * (jdk.net.hosts.file in pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class IntentPlayerActivityTest {

    /**
     * Served for every path ending in .m3u8, so a variant request and a media request both get
     * this playlist. It holds one 1 s ad segment, a discontinuity, two 1 s content segments and an
     * end marker, so a 6000 ms run passes its end.
     */
    private static final String VOD = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#JALVILIX-SEGMENT-INFO: type=ad\n#EXTINF:1.0,\nseg0.ts\n#EXT-X-DISCONTINUITY\n"
            + "#JALVILIX-SEGMENT-INFO: type=content\n#EXTINF:1.0,\nseg1.ts\n#EXTINF:1.0,\nseg2.ts\n#EXT-X-ENDLIST\n";
    private static final String CONFIG = "{\"video_type\":1,\"published_urls\":[\"not-an-object\","
            + "{\"format\":\"m3u8-variant\",\"embed_url\":\"http://127.0.0.1/vod/prog.m3u8\"}]}";
    /**
     * JSONP form: the JSON is wrapped in a jalvilixVideoJSONLoaded(...) call. It lists the
     * m3u8-variant entry before the plain m3u8 one.
     */
    private static final String CONFIG_LIVE = "jalvilixVideoJSONLoaded({\"published_urls\":["
            + "{\"format\":\"m3u8-variant\",\"embed_url\":\"http://127.0.0.1/vod/variant.m3u8\"},"
            + "{\"format\":\"m3u8\",\"embed_url\":\"http://127.0.0.1/vod/prog.m3u8\"}]});";

    private static HttpServer origin;
    private static String host;
    /**
     * Copy-on-write because the server's handler thread appends while the test thread reads it
     * through contains, toString and streams.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * Static, so it survives across tests; failedConfigIsFetchedAgain resets it before use.
     */
    private static final AtomicInteger flakyConfigCalls = new AtomicInteger();
    /**
     * Per-test buffer of everything written to stdout, filled by the tee installed in setUp.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void startOrigin() throws Exception {
        // Port 0 lets the OS pick a free port; a backlog of 0 leaves the system default.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "127.0.0.1:" + origin.getAddress().getPort();
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Records the raw path plus query, so contains("/vod/prog.m3u8") matches only a
            // request that has no query string.
            requests.add(exchange.getRequestURI().toString());
            byte[] body;
            int status = 200;
            if (path.endsWith(".m3u8")) {
                body = VOD.getBytes("UTF-8");
            } else if (path.endsWith(".ts")) {
                body = TsSegments.segment(0, null, null);
            } else if (path.equals("/config.json")) {
                body = CONFIG.replace("127.0.0.1", host).getBytes("UTF-8");
            } else if (path.equals("/config.jsonp")) {
                body = CONFIG_LIVE.replace("127.0.0.1", host).getBytes("UTF-8");
            } else if (path.equals("/empty.json") || path.equals("/flaky.json") && flakyConfigCalls.incrementAndGet() == 1) {
                body = "{}".getBytes("UTF-8");
            } else if (path.equals("/flaky.json")) {
                body = CONFIG.replace("127.0.0.1", host).getBytes("UTF-8");
            } else {
                body = new byte[0];
                status = 404;
            }
            // A length of -1 tells HttpServer there is no body, so a 404 is sent with nothing
            // after the headers.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        origin.start();
    }

    @AfterClass
    public static void stopOrigin() {
        origin.stop(0);
    }

    @Before
    public void setUp() {
        // Reset before each test because the offline and start tests rely on the default stream
        // being this origin's playlist. The ad server path is not matched by the handler, so it
        // always gets a 404.
        System.setProperty("jalvilix.defaultStream", "http://" + host + "/vod/prog.m3u8");
        System.setProperty("jalvilix.adServer", "http://" + host + "/no-ads.xml");
        requests.clear();
        final PrintStream console = System.out;
        // The tee writes each byte to the test's buffer and to the previous stdout, and autoflush
        // is on, so console output still appears while out collects what the assertions search.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                console.write(b);
            }
        }, true));
        // Clears the log so that logged() searches only entries produced during the current test.
        ShadowLog.clear();
    }

    /**
     * Builds the activity the same way AppStart does; a null argument gives an intent with no
     * data.
     */
    private IntentPlayerActivity start(String data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        return Robolectric.buildActivity(IntentPlayerActivity.class, intent).setup().get();
    }

    private static String handedUrl(IntentPlayerActivity activity) {
        // Reads the URI that Robolectric's VideoView shadow recorded, which is the URL the app
        // actually handed to playback.
        return shadowOf((VideoView) activity.playerUI.findViewById(R.id.videoView)).getVideoURIString();
    }

    private static String latestDialogMessage() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dialog with no message gives the string "null" rather than null.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void noDataPlaysTheDefaultStreamAndTracksIt() {
        IntentPlayerActivity activity = start(null);
        LocalMediaPlayer.of(activity.playerUI).run(4500);
        assertTrue(requests.contains("/vod/prog.m3u8"));
        // The URL the app hands to the VideoView is on the loopback address, and is not the same
        // as the one it fetched.
        assertTrue(handedUrl(activity).startsWith("http://127.0.0.1:"));
        assertTrue(out.toString().contains("Stream playing"));
    }

    @Test
    public void m3u8PathPlaysTheRebuiltUrlLive() {
        // The origin's own port is kept, so the request reaches it.
        IntentPlayerActivity activity = start("http://user@" + host + "/vod/prog.m3u8?b=x%20y&a#frag");
        LocalMediaPlayer.of(activity.playerUI).run(1500);
        assertTrue(requests.toString(), requests.contains("/vod/prog.m3u8?b=x+y&a="));
        assertTrue(handedUrl(activity).contains("isVod=false"));
    }

    @Test
    public void configRoutesPlayTheirEmbedUrl() {
        String[][] routes = {
                {"http://andp.media.example/play?x=1&config=http://" + host + "/config.json", "isVod=true"},
                {host.replace("127.0.0.1", "qa.config.media.example") + "/config.jsonp", "isVod=false"},
                {"anvplayer://" + host + "/config.json", "isVod=true"}};
        for (String[] route : routes) {
            // Cleared per route so each assertion sees only the requests made for its own route.
            requests.clear();
            IntentPlayerActivity activity = start(route[0]);
            LocalMediaPlayer.of(activity.playerUI).run(1500);
            assertTrue(route[0] + " " + requests, requests.contains("/vod/prog.m3u8"));
            assertTrue(handedUrl(activity).contains(route[1]));
        }
    }

    @Test
    public void rejectedInputsReportThemselves() {
        IntentPlayerActivity activity = start("http://127.0.0.1/page.html");
        LocalMediaPlayer.of(activity.playerUI).run(200);
        assertTrue(((android.widget.TextView) activity.playerUI.findViewById(R.id.debugText)).getText().toString().contains("Invalid play URL: http://127.0.0.1/page.html"));
        activity = start("mailto:viewer@example.com");
        LocalMediaPlayer.of(activity.playerUI).run(200);
        assertTrue(((android.widget.TextView) activity.playerUI.findViewById(R.id.debugText)).getText().toString().contains("Invalid play URL: mailto:"));

        // A space in the host makes the input unparseable as a URL, which the app reports in a
        // dialog instead of the debug text.
        start("http://bad host/x.m3u8");
        LocalMediaPlayer.of(activity.playerUI).run(200);
        assertTrue(latestDialogMessage().startsWith("Bad media input: "));
    }

    @Test
    public void failedConfigIsFetchedAgain() {
        // Zeroed so that the counter's first hit is this test's first fetch.
        flakyConfigCalls.set(0);
        IntentPlayerActivity activity = start("anvplayer://" + host + "/flaky.json");
        LocalMediaPlayer.of(activity.playerUI).run(4000);
        // Exactly two fetches: the first returns {} with no entry and is retried, the second
        // returns the full config and no further fetch follows.
        assertEquals(2, flakyConfigCalls.get());
        assertTrue(requests.contains("/vod/prog.m3u8"));
    }

    @Test
    public void configWithoutEntryIsRetriedOffTheUiThreadUntilDestroyed() throws Exception {
        ActivityController<IntentPlayerActivity> controller = Robolectric.buildActivity(IntentPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("anvplayer://" + host + "/empty.json"))).setup();
        long longest = 0;
        // Each pass advances the main looper by 50 ms and then sleeps 50 ms of real time, over
        // about 3.5 s. If a config fetch or its retry delay ran on the UI thread, a single idle
        // pass would take that long.
        for (long end = System.currentTimeMillis() + 3500; System.currentTimeMillis() < end; Thread.sleep(50)) {
            long t = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            longest = Math.max(longest, System.currentTimeMillis() - t);
        }
        assertTrue(requests.toString(), requests.stream().filter("/empty.json"::equals).count() >= 2);
        assertTrue("main looper held for " + longest + " ms", longest < 1000);
        // After destroy, the first run gives any fetch already in progress time to finish. The
        // count is then taken, and the second run must add no further /empty.json request.
        controller.destroy();
        LocalMediaPlayer.of(controller.get().playerUI).run(2000);
        long fetched = requests.stream().filter("/empty.json"::equals).count();
        LocalMediaPlayer.of(controller.get().playerUI).run(2500);
        assertEquals(fetched, requests.stream().filter("/empty.json"::equals).count());
    }

    @Test
    public void offlineShowsRetryAndClose() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline at start.
        shadowOf(cm).setActiveNetworkInfo(null);
        IntentPlayerActivity activity = start(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is compared exactly, including its trailing space.
        assertEquals("No Internet Connection ! ", String.valueOf(shadowOf(dialog).getMessage()));
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button acts as retry: after it is clicked the app goes on to request the
        // default stream.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalMediaPlayer.of(activity.playerUI).run(1500);
        assertTrue(requests.contains("/vod/prog.m3u8"));
    }

    @Test
    public void endOfPlaylistThanksTheViewer() {
        IntentPlayerActivity activity = start(null);
        // 6000 ms covers the playlist's three 1 s segments, so playback reaches the end marker.
        LocalMediaPlayer.of(activity.playerUI).run(6000);
        assertEquals("The event coverage has ended. Thank you!", latestDialogMessage());
    }

    @Test
    public void adListAndSwipesReachTheApp() {
        IntentPlayerActivity activity = start(null);
        LocalMediaPlayer player = LocalMediaPlayer.of(activity.playerUI);
        player.run(1500);
        // The ad segment tagged in VOD has to show up in the log as an ad list entry.
        assertTrue(logged("Ad [0] at: "));

        View video = activity.playerUI.findViewById(R.id.videoView);
        long t = SystemClock.uptimeMillis();
        // A swipe from x 100 to 400 in 40 ms with only 10 px of vertical drift, so it reads as a
        // horizontal gesture to the right.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 105, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 110, 0));
        player.run(100);
        assertTrue(out.toString().contains("Right"));
    }

    @Test
    public void optionsMenuShowsSettings() {
        IntentPlayerActivity activity = start("http://127.0.0.1/page.html");
        // A PopupMenu is used here only as a convenient way to get an empty Menu to inflate into.
        Menu menu = new PopupMenu(activity, activity.playerUI).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
    }

    @Test
    public void getNewUrlAndSplitQueryFollowTheirComments() throws Exception {
        // User info and fragment are stripped while the explicit port is kept.
        assertEquals("http://h.example:8080/a/b.m3u8", IntentPlayerActivity.getNewURL("http://u:p@h.example:8080/a/b.m3u8#f"));
        Map<String, String> q = IntentPlayerActivity.splitQuery(new URL("http://h/p?a=1&b&a=3&t=a=b"));
        // For a repeated key the last value wins (a=3), a key with no '=' maps to "", and a value
        // is split only at its first '=', so t maps to "a=b".
        assertEquals("{a=3, b=, t=a=b}", q.toString());
        // The rebuilt query keeps a single a, gives b an empty value and encodes the '=' inside
        // t's value as %3D.
        assertEquals("http://h/p?a=3&b=&t=a%3Db", IntentPlayerActivity.getNewURL("http://h/p?a=1&b&a=3&t=a=b"));
        // A URL with no query still yields a map rather than null.
        assertNotNull(IntentPlayerActivity.splitQuery(new URL("http://h/p")));
    }
}
