/*
 * Runs IntentPlayerActivity under Robolectric with an empty VIEW intent and checks that a VMAP
 * pre-roll plays before any content is requested. An HlsOrigin serves the ad's HLS stream and the
 * VMAP, and a plain HttpServer serves the content and counts requests. System properties point the
 * app at both servers, and a tee on System.out lets the test search the app's log lines. All of
 * this is set up before the activity is built.
 */
package com.jalvilix.intent.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalvilix.androidsdk.player.LocalMediaPlayer;
import com.jalvilix.androidsdk.util.m3u8.HlsOrigin;
import com.jalvilix.androidsdk.util.m3u8.TsSegments;
import com.jalvilix.androidsdk.util.vast.VastDocs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Issue 7, job 3: the app's pre-roll. With no intent data the app plays its default stream, and
 * the VMAP pre-roll that jalvilix.adServer points at plays before it. The content and the ads
 * are served on ports of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPrerollTest {

    /**
     * Three 1 s segments and an ENDLIST make a short VOD stream; both servers serve this same
     * playlist.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:1.0,\ns0.ts\n#EXTINF:1.0,\ns1.ts\n#EXTINF:1.0,\ns2.ts\n#EXT-X-ENDLIST\n";

    private HlsOrigin ads;
    private com.sun.net.httpserver.HttpServer content;
    private int contentRequests;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void setUp() throws Exception {
        ads = new HlsOrigin();
        ads.put("/ad.m3u8", PLAYLIST);
        for (int i = 0; i < 3; i++) {
            // Segment i starts at i seconds, so PTS runs on across the three files.
            ads.put("/s" + i + ".ts", TsSegments.segment(i * 1000, null, null));
        }
        String base = ads.url("");
        ads.put("/vmap.xml", VastDocs.vmap("start", VastDocs.vast(
                VastDocs.inline(base, "pre", 1, 3, "application/x-mpegURL", base + "/ad.m3u8"))));
        content = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        content.createContext("/", exchange -> {
            // Playlist and segment requests are all counted, so zero proves no content was fetched
            // before the ad.
            contentRequests++;
            String path = exchange.getRequestURI().getPath();
            // Segment paths resolve next to the playlist, e.g. /vod/s1.ts. Its digits give 1, so
            // that segment starts at 1000 ms.
            byte[] body = path.endsWith(".m3u8") ? PLAYLIST.getBytes("UTF-8")
                    : TsSegments.segment(Integer.parseInt(path.replaceAll("\\D", "")) * 1000, null, null);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        content.start();
        // The server was bound to port 0, so the real port is read back after start.
        System.setProperty("jalvilix.defaultStream", "http://127.0.0.1:" + content.getAddress().getPort() + "/vod/prog.m3u8");
        System.setProperty("jalvilix.adServer", ads.url("/vmap.xml"));
        console = System.out;
        // Each byte goes to both the buffer and the real console, so log lines can be searched
        // while still shown; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                console.write(b);
            }
        }, true));
        // The SDK ignores play requests less than a second after the previous one, in any test.
        Thread.sleep(1100);
    }

    @After
    public void tearDown() {
        if (console != null) {
            // System.out is restored first, so later output stops going into the buffer.
            System.setOut(console);
        }
        System.clearProperty("jalvilix.adServer");
        System.clearProperty("jalvilix.defaultStream");
        if (content != null) {
            content.stop(0);
        }
        ads.stop();
    }

    @Test
    public void prerollPlaysBeforeTheContent() {
        IntentPlayerActivity activity = Robolectric.buildActivity(IntentPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup().get();
        LocalMediaPlayer player = LocalMediaPlayer.of(activity.playerUI);
        long end = System.currentTimeMillis() + 6000;
        // run(100) is called repeatedly until the SDK reports an ad or 6 s pass.
        while (!activity.jalvilixSDK.isPlayingAd() && System.currentTimeMillis() < end) {
            player.run(100);
        }
        assertTrue(activity.jalvilixSDK.isPlayingAd());
        // No content request yet, so the pre-roll came first.
        assertEquals(0, contentRequests);
        end = System.currentTimeMillis() + 12000;
        // Waits up to 12 s for both a content request and the 'Stream playing' log line.
        while (!(contentRequests > 0 && out.toString().contains("Stream playing")) && System.currentTimeMillis() < end) {
            player.run(100);
        }
        assertTrue(out.toString().contains("Ad Playing"));
        assertTrue(out.toString().contains("Stream playing"));
        // The ad's impression and complete URLs each reached the ads server exactly once.
        assertEquals(1, ads.gets("/t/pre/impression"));
        assertEquals(1, ads.gets("/t/pre/complete"));
        activity.jalvilixSDK.close();
    }
}
