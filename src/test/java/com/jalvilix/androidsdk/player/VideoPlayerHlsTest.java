/*
 * Runs the SDK end to end against an HlsOrigin serving playlists and segments on this machine.
 * Each test first puts content on the origin and then starts play() through a helper. It then
 * drives the main looper and LocalMediaPlayer with runUntil until an expected event appears.
 * Finally it asserts on the recorded event bundles and on the origin's per-path request counts.
 * setUp registers a listener that records every event and update into seen, and answers the key
 * request for keyref "k1". Helpers such as all, first, last and ints filter seen by enum identity.
 * vod and putSegments build the content; cipher and hex encrypt a cue and encode the key so that
 * the two agree.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.JalvilixCoreSDK.VideoEvent;
import com.jalvilix.androidsdk.JalvilixCoreSDK.VideoUpdate;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.UtilityFunctions;
import com.jalvilix.androidsdk.util.m3u8.HlsOrigin;
import com.jalvilix.androidsdk.util.m3u8.TsSegments;
import com.jalvilix.intent.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The HLS jobs as the app runs them: JalvilixCoreSDK over the app's player layout, playing from an
 * origin on this machine through the local proxy, with LocalMediaPlayer as the device's player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VideoPlayerHlsTest {

    /**
     * Used both to encrypt the cue in cipher() and, hex-encoded, as the key the listener returns
     * for keyref "k1"; the two must match for the encrypted cue to be read.
     */
    private static final String KEY = "0123456789abcdef";

    private HlsOrigin origin;
    private JalvilixPlayerUI playerUI;
    private JalvilixControlBarUI controlBar;
    private JalvilixCoreSDK sdk;
    private LocalMediaPlayer device;
    /**
     * Each entry is {event or update enum, its Bundle}; the copy-on-write list lets the helpers
     * iterate it while listener calls append to it without a ConcurrentModificationException.
     */
    private final List<Object[]> seen = new CopyOnWriteArrayList<Object[]>();

    @Before
    public void setUp() throws IOException {
        // A fresh origin per test, stopped in tearDown, so request counts start at zero.
        origin = new HlsOrigin();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        playerUI = (JalvilixPlayerUI) activity.findViewById(R.id.jalvilixPlayer);
        controlBar = (JalvilixControlBarUI) activity.findViewById(R.id.jalvilixControlBar);
        sdk = new JalvilixCoreSDK();
        // initPlayer must succeed before the listener is registered and before any play.
        assertTrue(sdk.initPlayer(activity.getApplicationContext(), playerUI, controlBar));
        sdk.registerListener(new JalvilixCoreSDK.JalvilixVideoEventListener() {
            public boolean onVideoEvent(VideoEvent event, Bundle extras) {
                // Fills in the same Bundle the SDK passed in, marking it resolved and giving the
                // hex key.
                if (event == VideoEvent.SYNC_REQUIRED && "k1".equals(extras.getString("keyref"))) {
                    extras.putBoolean("resolved", true);
                    extras.putString("key", hex(KEY));
                }
                seen.add(new Object[] {event, extras});
                return false;
            }

            public boolean onVideoUpdate(VideoUpdate update, Bundle extras) {
                seen.add(new Object[] {update, extras});
                return false;
            }
        });
        // Built from the inflated layout's player so it watches the same video view the SDK
        // drives.
        device = LocalMediaPlayer.of(playerUI);
    }

    @After
    public void tearDown() {
        // The SDK is closed before the origin is stopped.
        sdk.close();
        origin.stop();
    }

    /** Job 1: master, variant, blocks, ad list, duration, blocks in turn, playlist end. */
    @Test
    public void vodFromMasterPlaysEachBlockUntilThePlaylistCompletes() {
        // Two variants are listed, but only the hi playlist is put on the origin; the assertions
        // below show the SDK requests only that one.
        origin.put("/v/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000\nhi/index.m3u8\n");
        // Yields three blocks: content c0 and c1 (bid 0), ad ad0 (bid 1) and content c2 (bid 2),
        // each 1 s long.
        origin.put("/v/hi/index.m3u8", vod("c0", "c1", "|ad", "ad0", "|content", "c2"));
        putSegments("/v/hi/", "c0", "c1", "ad0", "c2");

        play(origin.url("/v/master.m3u8"), true);
        runUntil(() -> has(VideoEvent.EVENT_PLAYLIST_COMPLETED), 15000);

        assertArrayEquals(new int[] {800000, 1500000}, first(VideoUpdate.EVENT_BITRATES_AVAILABLE).getIntArray("bitrates"));
        assertEquals(0, origin.gets("/v/low/index.m3u8"));
        assertEquals(1, origin.gets("/v/hi/index.m3u8"));
        // The ad begins after 2 of the 3 one-second segments, and 2/3 times 100 is the expected
        // 200/3.
        assertArrayEquals(new double[] {200.0 / 3}, first(VideoUpdate.EVENT_AD_LIST).getDoubleArray("adlist"), 0.01);
        assertEquals(3000, first(VideoUpdate.EVENT_CONTENT_DURATION).getInt("dur"));
        assertEquals("[0, 1, 2]", ints(VideoUpdate.EVENT_UPDATE_BID, "bid").toString());
        assertEquals(1, all(VideoUpdate.EVENT_AD_PERIOD).size());
        // One prepared event per block, because each block is handed to the view as its own URL.
        assertEquals(3, all(VideoEvent.EVENT_MEDIA_PLAYER_PREPARED).size());
        // The later blocks' segments come from DownloadManager's prefetch, fetched once.
        assertEquals(1, origin.gets("/v/hi/ad0.ts"));
        assertEquals(1, origin.gets("/v/hi/c2.ts"));
    }

    /** Job 2: a seek across an unwatched ad plays the ad first; once watched, it is skipped. */
    @Test
    public void vodSeekPlaysAnUnwatchedAdFirstAndSkipsAWatchedOne() {
        // Nine one-second segments: block 0 (a0 to a3), the ad block 1 (ad0) and block 2 (b0 to
        // b3).
        origin.put("/s/index.m3u8", vod("a0", "a1", "a2", "a3", "|ad", "ad0", "|content", "b0", "b1", "b2", "b3"));
        putSegments("/s/", "a0", "a1", "a2", "a3", "ad0", "b0", "b1", "b2", "b3");
        play(origin.url("/s/index.m3u8"), true);

        runUntil(() -> has(VideoEvent.EVENT_VIDEO_STARTED), 8000);
        // The 75 seek crosses the unwatched ad, so bid 1 must be played before bid 2 is reached.
        assertTrue(sdk.seekVideo(75));
        runUntil(() -> ints(VideoUpdate.EVENT_UPDATE_BID, "bid").contains(2), 8000);
        assertEquals("[0, 1, 2]", ints(VideoUpdate.EVENT_UPDATE_BID, "bid").toString());
        assertEquals(1, all(VideoUpdate.EVENT_AD_PERIOD).size());
        assertOffset(4000, 1000, last(VideoUpdate.EVENT_STREAM_VOD_TS_OFFSET));

        // Waits until playback has gone past the ad's end before seeking back to 25, which returns
        // to block 0.
        runUntil(() -> position() > 5300, 8000);
        assertTrue(sdk.seekVideo(25));
        runUntil(() -> ints(VideoUpdate.EVENT_UPDATE_BID, "bid").size() == 4, 8000);
        assertOffset(0, 1000, last(VideoUpdate.EVENT_STREAM_VOD_TS_OFFSET));

        runUntil(() -> position() > 2300 && position() < 4000, 8000);
        // The ad is now watched, so this seek goes straight from bid 0 to bid 2 and no second ad
        // period appears.
        assertTrue(sdk.seekVideo(75));
        runUntil(() -> ints(VideoUpdate.EVENT_UPDATE_BID, "bid").size() == 5, 8000);
        assertEquals("[0, 1, 2, 0, 2]", ints(VideoUpdate.EVENT_UPDATE_BID, "bid").toString());
        assertEquals(1, all(VideoUpdate.EVENT_AD_PERIOD).size());
        assertOffset(4000, 1000, last(VideoUpdate.EVENT_STREAM_VOD_TS_OFFSET));
    }

    /** Job 3: live blocks at a discontinuity, index pings, and ENDLIST ending the playlist. */
    @Test
    public void liveFollowsItsBlocksPingsItsIndexAndEndsAtEndList() {
        // The discontinuity splits the two segments into two live blocks; ENDLIST lets the
        // playlist complete.
        origin.put("/l/index.m3u8", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:10\n"
                + "#EXTINF:2.0,\ns10.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:2.0,\ns11.ts\n#EXT-X-ENDLIST\n");
        putSegments("/l/", "s10", "s11");
        // false makes the Playable non-VOD.
        play(origin.url("/l/index.m3u8"), false);

        runUntil(() -> has(VideoEvent.EVENT_PLAYLIST_COMPLETED), 15000);
        assertEquals(0, first(VideoUpdate.EVENT_STREAM_HAS_MORE_BLOCKS).getInt("bid"));
        assertEquals(2, all(VideoEvent.EVENT_MEDIA_PLAYER_PREPARED).size());
        assertEquals("Index update", first(VideoUpdate.EVENT_PING_REQUEST).getString("reason"));
        assertEquals("Index update", first(VideoUpdate.EVENT_PING_COMPLETE).getString("reason"));
        // Two block requests and at least one index ping reached the origin.
        assertTrue(origin.gets("/l/index.m3u8") >= 3);
    }

    /** Job 4: a live segment gone from the origin restarts the stream at the next one. */
    @Test
    public void liveRestartsAfterAMissingSegment() throws Exception {
        // s21 is listed but never put on the origin, so its request fails and the SDK restarts the
        // stream.
        origin.put("/r/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:20\n"
                + "#EXTINF:2.0,\ns20.ts\n#EXTINF:1.0,\ns21.ts\n#EXTINF:2.0,\ns22.ts\n#EXTINF:2.0,\ns23.ts\n#EXT-X-ENDLIST\n");
        putSegments("/r/", "s20", "s22", "s23");
        play(origin.url("/r/index.m3u8"), false);

        runUntil(() -> has(VideoEvent.EVENT_RESTART_STREAM), 10000);
        int restart = first(VideoEvent.EVENT_RESTART_STREAM).getInt("anvStrSegment");
        // Either later segment is accepted as the restart point.
        assertTrue(restart == 22 || restart == 23);
        runUntil(() -> shadowOf(playerUI.getVideoView()).getVideoURIString().contains("anvStrSegment=" + restart), 5000);
        // The playlist now handed to the view must begin at the restart segment's media sequence.
        String playlist = get(shadowOf(playerUI.getVideoView()).getVideoURIString());
        assertTrue(playlist, playlist.contains("#EXT-X-MEDIA-SEQUENCE:" + restart));
        runUntil(() -> has(VideoEvent.EVENT_PLAYLIST_COMPLETED), 10000);
    }

    /** Job 5: a bitrate picked on the control bar selects the variant of the next request. */
    @Test
    public void bitrateFromTheControlBarPicksTheNextVariant() throws Exception {
        // Three variants; the first assertion shows the SDK starts on mid.
        origin.put("/b/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nlo/i.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1200000\nmid/i.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=3000000\nhi/i.m3u8\n");
        for (String v : new String[] {"lo", "mid", "hi"}) {
            // Every variant has the same two blocks, so the pick can only show in which variant's
            // playlist is requested next.
            origin.put("/b/" + v + "/i.m3u8", vod("s0", "|content", "s1"));
            putSegments("/b/" + v + "/", "s0", "s1");
        }
        play(origin.url("/b/master.m3u8"), true);
        runUntil(() -> has(VideoEvent.EVENT_MEDIA_PLAYER_PREPARED), 8000);
        assertEquals(1, origin.gets("/b/mid/i.m3u8"));

        ListView list = (ListView) controlBar.findViewById(com.jalvilix.androidsdkcore.R.id.bitrateList);
        // The bitrate list fills after playback starts, so the test waits for all three rows
        // before clicking.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 3000);
        View row = list.getAdapter().getView(2, null, list);
        // Clicking row 2 picks the 3000000 variant, which the request counts below confirm.
        list.performItemClick(row, 2, list.getAdapter().getItemId(2));

        runUntil(() -> all(VideoEvent.EVENT_MEDIA_PLAYER_PREPARED).size() == 2, 8000);
        assertEquals(1, origin.gets("/b/hi/i.m3u8"));
        assertEquals(0, origin.gets("/b/lo/i.m3u8"));
        String block1 = get(shadowOf(playerUI.getVideoView()).getVideoURIString());
        // The playlist for block 1 must refer to the hi variant's segment, which appears
        // URL-encoded in it.
        assertTrue(block1, block1.contains(URLEncoder.encode(origin.url("/b/hi/s1.ts"), "UTF-8")));
    }

    /** Job 6: ID3 GEOB metadata reaches MetadataHandler, 608 data the caption manager. */
    @Test
    public void timedMetadataInSegmentsReachesItsHandlers() throws Exception {
        origin.put("/m/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:2.0,\nm0.ts\n#EXTINF:1.0,\nm1.ts\n#EXTINF:1.0,\nm2.ts\n#EXTINF:1.0,\nm3.ts\n#EXT-X-ENDLIST\n");
        // The same caption bytes go into every segment alongside its GEOB payload.
        byte[] cc = {(byte) 0xFC, (byte) 0x94, 0x20, (byte) 0xFC, (byte) 0xC8, 0x49};
        // The first argument of TsSegments.segment matches the "ts" the test expects from that
        // segment, for example 10000 for the caption and 12000 for the ad.
        origin.put("/m/m0.ts", TsSegments.segment(10000, geob("caption", "text=Hello"), cc));
        origin.put("/m/m1.ts", TsSegments.segment(12000, geob("cue", "type=nad&dur=30"), cc));
        origin.put("/m/m2.ts", TsSegments.segment(13000, geob("cue", "type=cid&upid=42"), cc));
        origin.put("/m/m3.ts", TsSegments.segment(14000,
                geob("beacon", "{\"event_id\":7,\"external_id\":\"x7\",\"title\":\"News\"}"), cc));
        play(origin.url("/m/index.m3u8"), false);

        runUntil(() -> has(VideoUpdate.EVENT_STREAM_BEACON), 8000);
        // One metadata update per segment, four in all.
        assertEquals(4, all(VideoUpdate.EVENT_NEW_METADATA).size());
        Bundle caption = first(VideoUpdate.EVENT_INCOMING_CC_TEXT);
        assertEquals(10000, caption.getLong("ts"));
        assertEquals("Hello", caption.getBundle("bundle").getString("caption"));
        Bundle ad = first(VideoUpdate.EVENT_NEW_BROADCAST_AD);
        assertEquals("nad", ad.getString("type"));
        assertEquals(30, ad.getInt("dur"));
        assertEquals(12000, ad.getLong("ts"));
        assertEquals(42, first(VideoUpdate.EVENT_NEW_EVENT).getInt("id"));
        Bundle beacon = first(VideoUpdate.EVENT_STREAM_BEACON);
        assertEquals(7, beacon.getInt("event_id"));
        assertEquals("News", beacon.getString("title"));
        Bundle c608 = first(VideoUpdate.EVENT_NEW_METADATA_608);
        // The expected bytes are the segment's six caption bytes preceded by one more byte.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFC, (byte) 0x94, 0x20, (byte) 0xFC, (byte) 0xC8, 0x49},
                c608.getByteArray("metadata"));
        assertEquals(10033, c608.getLong("timestamp"));
    }

    /** Job 7: after a stop, or an error and the play button, a new playlist plays. */
    @Test
    public void aNewPlaylistPlaysAfterStopOrAfterAnError() throws Exception {
        // put returns the origin, so the two playlists can be chained.
        origin.put("/p/one.m3u8", vod("x0")).put("/p/two.m3u8", vod("x1"));
        putSegments("/p/", "x0", "x1");
        ArrayList<Playable> list = new ArrayList<Playable>();
        list.add(Playable.createNew(origin.url("/p/one.m3u8"), true));
        list.add(Playable.createNew(origin.url("/p/two.m3u8"), true));
        play(list);
        runUntil(() -> all(VideoEvent.EVENT_VIDEO_STARTED).size() == 2, 8000);

        // An unsupported format on the second item (session 1), then the play button.
        shadowOf(playerUI.getVideoView()).getOnErrorListener().onError(new MediaPlayer(), 1, -1010);
        runUntil(() -> has(VideoEvent.ERROR_MEDIA_PLAYER), 3000);
        controlBar.findViewById(com.jalvilix.androidsdkcore.R.id.playToggle).performClick();
        runUntil(() -> all(VideoEvent.EVENT_VIDEO_STARTED).size() == 3, 8000);
        // The play button loads the item again, so a third prepared event follows the error.
        assertEquals(3, all(VideoEvent.EVENT_MEDIA_PLAYER_PREPARED).size());

        // After a stop, play() must still go through, waiting out the one-second window if needed.
        assertTrue(sdk.stopVideo());
        play(origin.url("/p/one.m3u8"), true);
        runUntil(() -> all(VideoEvent.EVENT_MEDIA_PLAYER_PREPARED).size() == 4, 8000);
    }

    /** Job 8: server-stitched cues give ad periods, the session id and the VAST metadata. */
    @Test
    public void liveStreamCuesGiveAdPeriodsAndVastMetadata() throws Exception {
        // One ad entry with a companion, then a vast_meta entry whose impression URL points back
        // at the origin.
        String vastMeta = "[{\"ad_id\":\"a1\",\"duration\":15,\"companions\":[{\"id\":\"c1\",\"width\":300,\"height\":250}],"
                + "\"tracking\":[],\"media\":[]},{\"type\":\"vast_meta\",\"raw_url\":\"r\",\"url\":\"u\","
                + "\"tracking\":[{\"type\":\"impression\",\"url\":\"" + origin.url("/imp") + "\"}]}]";
        origin.put("/vm.json", vastMeta);
        // Carried twice in the playlist: in clear as Base64, and encrypted with KEY under keyref
        // k1, which raises the SYNC_REQUIRED answered in setUp.
        String cue = "{\"vast_meta_url\":\"" + origin.url("/vm.json") + "\",\"sequence\":1,\"duration\":15,\"pod_duration\":30}";
        origin.put("/c/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:30\n"
                + "#JALVILIX-SESSION-ID: sess-1\n#JALVILIX-SEGMENT-INFO: type=ad\n"
                + "#JALVILIX-STREAM-CUE: dur=15,json=" + base64(cue) + "\n"
                + "#JALVILIX-STREAM-CUE-SEC: keyref=k1,data=" + cipher(cue) + "\n"
                + "#EXTINF:2.0,\nc30.ts\n#EXT-X-DISCONTINUITY\n#JALVILIX-SEGMENT-INFO: type=content\n"
                + "#EXTINF:2.0,\nc31.ts\n#EXT-X-ENDLIST\n");
        putSegments("/c/", "c30", "c31");
        play(origin.url("/c/index.m3u8"), false);

        runUntil(() -> has(VideoUpdate.EVENT_INCOMING_VIDEO_PERIOD), 10000);
        assertEquals("sess-1", first(VideoUpdate.EVENT_AD_SESSION_ID).getString("adSessionID"));
        assertTrue(has(VideoUpdate.EVENT_AD_PERIOD));
        // Confirms the encrypted cue asked for its key by keyref.
        assertEquals("k1", first(VideoEvent.SYNC_REQUIRED).getString("keyref"));
        Bundle smart = first(VideoUpdate.EVENT_SMART_XML);
        assertEquals("impression", smart.getString("type"));
        Bundle vast = first(VideoUpdate.EVENT_INCOMING_VAST_AD);
        assertEquals("a1", vast.getString("adid"));
        assertTrue(vast.getString("vast").contains("\"seq\":1"));
        assertTrue(vast.getString("vast").contains("\"pod_duration\":30"));
        Bundle pod = first(VideoUpdate.EVENT_AD_POD);
        assertEquals(30, pod.getInt("podDur"));
        assertEquals(1, pod.getInt("numAds"));
        Bundle ad = first(VideoUpdate.EVENT_AD);
        assertEquals(15, ad.getInt("dur"));
        assertTrue(ad.getString("companions").contains("\"c1\""));
    }

    // ---- helpers ----

    private void play(String url, boolean vod) {
        ArrayList<Playable> list = new ArrayList<Playable>();
        list.add(Playable.createNew(url, vod));
        play(list);
    }

    /** Plays once the SDK's one-second window since the last play has passed. */
    private void play(ArrayList<Playable> list) {
        // sdk.play is retried on every pass until it returns true or 2 s pass.
        runUntil(() -> sdk.play(list), 2000);
    }

    /**
     * The condition is checked first, so a condition that is already true returns without running;
     * otherwise each pass runs the looper and player for 100 ms, and a missed deadline fails with
     * the names of all events seen.
     */
    private void runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; seen: " + names(), System.currentTimeMillis() < end);
            device.run(100);
        }
    }

    private String names() {
        StringBuilder sb = new StringBuilder();
        for (Object[] e : seen) {
            sb.append(e[0]).append(' ');
        }
        return sb.toString();
    }

    /** A VOD playlist of 1 s segments; "|type" starts a block of that type. */
    private static String vod(String... parts) {
        // For example vod("c0", "|ad", "ad0") gives the header, c0.ts, a discontinuity with
        // type=ad, ad0.ts and ENDLIST; a leading "|type" gets no discontinuity.
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
        boolean first = true;
        for (String p : parts) {
            if (p.startsWith("|")) {
                sb.append(first ? "" : "#EXT-X-DISCONTINUITY\n").append("#JALVILIX-SEGMENT-INFO: type=").append(p.substring(1)).append('\n');
            } else {
                sb.append("#EXTINF:1.0,\n").append(p).append(".ts\n");
            }
            first = false;
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    private void putSegments(String dir, String... names) {
        // Pre-increment, so the first segment gets 11000, the next 12000, and so on.
        long t = 10000;
        for (String name : names) {
            origin.put(dir + name + ".ts", TsSegments.segment(t += 1000, null, null));
        }
    }

    private long position() {
        Bundle b = last(VideoUpdate.EVENT_VOD_PROGRESS);
        // -1 before any progress update, so "position() > x" waits.
        return b == null ? -1 : b.getLong("position");
    }

    private List<Bundle> all(Enum<?> type) {
        List<Bundle> list = new ArrayList<Bundle>();
        for (Object[] e : seen) {
            // Enums are singletons, so identity picks the matching event or update.
            if (e[0] == type) {
                list.add((Bundle) e[1]);
            }
        }
        return list;
    }

    private boolean has(Enum<?> type) {
        return !all(type).isEmpty();
    }

    private Bundle first(Enum<?> type) {
        List<Bundle> list = all(type);
        // Fails with the missing type's name rather than an index error.
        assertFalse("no " + type, list.isEmpty());
        return list.get(0);
    }

    private Bundle last(Enum<?> type) {
        List<Bundle> list = all(type);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private List<Integer> ints(Enum<?> type, String key) {
        List<Integer> values = new ArrayList<Integer>();
        for (Bundle b : all(type)) {
            values.add(b.getInt(key));
        }
        return values;
    }

    private static void assertOffset(long upToBlock, long inBlock, Bundle b) {
        assertNotNull(b);
        assertEquals(upToBlock, b.getLong("tsOffsetUpToBlock"));
        assertEquals(inBlock, b.getLong("tsOffsetInTheBlock"));
    }

    private static String geob(String type, String payload) throws Exception {
        return "type=" + type + "&payload=" + URLEncoder.encode(payload, "UTF-8");
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The cue as the stream carries it: padded to the cipher's blocks, encrypted, in Base64. */
    private static String cipher(String json) {
        StringBuilder padded = new StringBuilder(json);
        // Pads with spaces to a multiple of 16; for example a 70-character cue becomes 80.
        while (padded.length() % 16 != 0) {
            padded.append(' ');
        }
        return Base64.encodeToString(UtilityFunctions.encryptData(padded.toString().getBytes(StandardCharsets.UTF_8), KEY), Base64.NO_WRAP);
    }

    private static String hex(String key) {
        StringBuilder sb = new StringBuilder();
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            // Two lowercase hex digits per byte, so the 16-character KEY gives 32 digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body as UTF-8; used to inspect the playlist URL the view was given.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
