/*
 * Tests the HLS manifest classes that the proxy rewrites: M3U8MasterManifest picks a variant by
 * bitrate, M3U8IndexVODManifest splits a VOD playlist into blocks at discontinuities and serves
 * them one at a time, and M3U8IndexLiveManifest builds one block from a live window. Served
 * playlists point every segment at ProxyServer's port, with the original URL and ids in the query.
 * The VOD calls share state: playNextBlock, markWatched and proxySeek move a current block and a
 * seek offset that later calls and getSeekedTsOffset read, so the order of calls in each test
 * matters.
 */
package com.jalvilix.androidsdk.util.m3u8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvilix.androidsdk.player.ProxyServer;
import com.jalvilix.androidsdk.util.Duple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;

/**
 * The playlist rules the proxy rests on: variant choice, VOD blocks and ad positions, seek
 * offsets, and the live window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class M3U8ManifestTest {

    /**
     * Relative variant and segment URIs are resolved against this base.
     */
    private static final String BASE = "http://127.0.0.1:1/v/";

    /** content 3x10 s | ad 10 s | content 3x10 s | slate 5 s */
    private static final String VOD = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:5\n"
            + "#EXTINF:10.0,\na0.ts\n#EXTINF:10.0,\na1.ts\n#EXTINF:10.0,\na2.ts\n"
            + "#EXT-X-DISCONTINUITY\n#JALVILIX-SEGMENT-INFO: type=ad\n#EXTINF:10.0,\nad.ts\n"
            + "#EXT-X-DISCONTINUITY\n#JALVILIX-SEGMENT-INFO: type=content\n"
            + "#EXTINF:10.0,\nb0.ts\n#EXTINF:10.0,\nb1.ts\n#EXTINF:10.0,\nb2.ts\n"
            + "#EXT-X-DISCONTINUITY\n#JALVILIX-SEGMENT-INFO: type=slate\n#EXTINF:5.0,\nslate.ts\n#EXT-X-ENDLIST\n";

    @Test
    public void masterPicksTheVariantNearestTheTarget() {
        M3U8MasterManifest master = new M3U8MasterManifest(BASE);
        assertTrue(master.parseM3U8("#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000\nlow/i.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720\nhttp://cdn.example/hi/i.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=3000000\ntop/i.m3u8\n"));
        // Bitrates come from BANDWIDTH in playlist order, and PROGRAM-ID and RESOLUTION do not
        // disturb parsing.
        assertArrayEquals(new int[] {800000, 1500000, 3000000}, master.getBitrates());
        // 1240000 is 260000 from 1500000 and 440000 from 800000, so the nearer variant wins, and
        // its absolute URI is kept as given.
        assertEquals("http://cdn.example/hi/i.m3u8", master.getIndex(1240000).getURL());
        // Targets below the lowest or above the highest bitrate take the end variants, whose
        // relative URIs are joined to BASE.
        assertEquals(BASE + "low/i.m3u8", master.getIndex(500000).getURL());
        assertEquals(BASE + "top/i.m3u8", master.getIndex(5000000).getURL());
        // A media playlist without STREAM-INF lines is rejected as a master.
        assertFalse(new M3U8MasterManifest(BASE).parseM3U8("#EXTM3U\n#EXTINF:10,\na.ts\n"));

        M3U8MasterManifest secure = new M3U8MasterManifest(BASE);
        assertTrue(secure.parseM3U8("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhttps://cdn.example/s/i.m3u8\n"));
        assertEquals("https://cdn.example/s/i.m3u8", secure.getIndex(800000).getURL());
    }

    @Test
    public void vodIsSplitIntoBlocksWithAdPositions() throws Exception {
        M3U8IndexVODManifest vod = new M3U8IndexVODManifest(7, VOD, BASE);
        // Four blocks, one per run between discontinuities: content, ad, content, slate.
        assertEquals(4, vod.blocks.size());
        // Only content counts: 30 + 30 = 60 s, leaving out the ad and the slate's 5 s.
        assertEquals(60.0, vod.getContentDuration(), 0.001);
        // The values match each break's content offset as a percentage of 60 s: the ad after 30 s
        // gives 50 and the slate after all 60 s gives 100.
        assertArrayEquals(new double[] {50.0, 100.0}, vod.getAdlist(), 0.001);

        String block0 = vod.playNextBlock(0);
        // Served blocks put TARGETDURATION before VERSION, whatever the source's order.
        assertTrue(block0.startsWith("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-VERSION:3\n"));
        // Each segment goes through the proxy with its original URL encoded in oURL, isVod, the
        // sid given to the constructor (7), its sequence number as both file name and segmentID,
        // and the block id.
        assertTrue(block0.contains("http://127.0.0.1:" + ProxyServer.getPort() + "/segment.5.ts?oURL="
                + URLEncoder.encode(BASE + "a0.ts", "UTF-8") + "&isVod=true&sid=7&segmentID=5&requestType=segment&bid=0"));
        // Block 0 holds segments 5 to 7 and stops at the first discontinuity.
        assertTrue(block0.contains("segment.7.ts") && !block0.contains("segment.8.ts"));
        // Each block ends with ENDLIST and a blank line, making it a finished VOD playlist.
        assertTrue(block0.endsWith("#EXT-X-ENDLIST\n\n"));
        assertTrue(vod.hasMoreBlocks());

        // Asking for block 1 serves the ad, segment 8, alone and makes the current block an ad.
        assertTrue(vod.playNextBlock(1).contains("segment.8.ts"));
        assertTrue(vod.isAd());
        assertEquals(1, vod.getNumAds());
        vod.markWatched(1);
        // After markWatched the same request for block 1 moves on to block 2, so a watched ad is
        // not served again.
        String next = vod.playNextBlock(1);
        assertEquals(2, vod.getCurrentBlockID());
        assertTrue(next.contains("segment.9.ts") && !next.contains("segment.8.ts"));
        assertFalse(vod.isAd());
    }

    @Test
    public void vodKeepsTitledSegmentsSkipsAnAdInTheCooldownAndEndsPastTheContent() {
        // A title that itself holds a comma does not lose its segment: the content is still 60 s.
        M3U8IndexVODManifest vod = new M3U8IndexVODManifest(0, VOD.replace("10.0,\na1.ts", "10.0,Part 1, intro\na1.ts"), BASE);
        assertEquals(60.0, vod.getContentDuration(), 0.001);

        // The slate comes right after the watched ad, inside the cooldown, so only the end is left.
        vod.playNextBlock(1);
        vod.markWatched(1);
        vod.playNextBlock(2);
        vod.markWatched(2);
        // The end playlist: a header and ENDLIST with no segments.
        String end = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-ENDLIST\n\n";
        assertEquals(end, vod.playNextBlock(3));

        // A position past all content also gives only the end, after all 60 s of content.
        assertEquals(end, vod.playTimestamp(70000));
        assertOffset(60000, 0, vod.getSeekedTsOffset());
    }

    @Test
    public void seekServesAnUnwatchedAdFirstAndStartsTheTargetAtItsOffset() {
        M3U8IndexVODManifest vod = new M3U8IndexVODManifest(0, VOD, BASE);
        vod.playNextBlock(0);

        // To 45 s, before any position is known (-1), crosses the ad, which is served first.
        assertTrue(vod.proxySeek(-1, 45000).contains("segment.8.ts"));
        assertEquals(1, vod.getCurrentBlockID());
        // The offset holds the content before the target block, 30 s, and 0 into it, as the ad is
        // served first.
        assertOffset(30000, 0, vod.getSeekedTsOffset());

        // After the ad, the target block starts at the segment holding 45 s.
        vod.markWatched(1);
        String target = vod.playNextBlock(2);
        // 45 s is 15 s into block 2, inside b1 (10 to 20 s), so b0, segment 9, is left out and the
        // offset into the block is b1's start, 10 s.
        assertFalse(target.contains("segment.9.ts"));
        assertTrue(target.contains("segment.10.ts") && target.contains("segment.11.ts"));
        assertOffset(30000, 10000, vod.getSeekedTsOffset());

        // Back to 5 s: the first block from its start; forward again: the watched ad is skipped.
        assertTrue(vod.proxySeek(45000, 5000).contains("segment.5.ts"));
        // 5 s lies in block 0, which starts again from its first segment with both offsets at
        // zero.
        assertOffset(0, 0, vod.getSeekedTsOffset());
        // 52 s is 22 s into block 2, inside b2 (20 to 30 s); the ad is already watched, so block 2
        // becomes current at once with offsets of 30 s and 20 s.
        vod.proxySeek(5000, 52000);
        assertEquals(2, vod.getCurrentBlockID());
        assertOffset(30000, 20000, vod.getSeekedTsOffset());
    }

    @Test
    public void liveKeepsItsWindowAndEndsBlocksAndStreams() {
        // Segments 100 to 104, with the discontinuity before 103.
        String live = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:7\n#EXT-X-MEDIA-SEQUENCE:100\n"
                + "#EXTINF:1.5,\ns100.ts\n#EXTINF:6.006,\ns101.ts\n#EXTINF:4.9,\ns102.ts\n"
                + "#EXT-X-DISCONTINUITY\n#EXTINF:6.0,\ns103.ts\n#EXTINF:6.0,\ns104.ts\n";

        // The short first segment is dropped; the block ends at the discontinuity.
        M3U8IndexLiveManifest block0 = new M3U8IndexLiveManifest(3, 0, live, -1, -1, BASE);
        String text = block0.toString();
        // TARGETDURATION comes from the kept segments, where the largest, 6.006, gives 6 instead
        // of the source's 7, and MEDIA-SEQUENCE starts at 101 after the drop.
        assertTrue(text.startsWith("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:101\n#EXT-X-VERSION:3\n"));
        assertTrue(text.contains("segment.101.ts") && text.contains("segment.102.ts") && !text.contains("segment.103.ts"));
        // Live segment lines carry isVod=false with the same sid and id fields as VOD ones.
        assertTrue(text.contains("&isVod=false&sid=3&segmentID=101&requestType=segment&bid=0"));
        // The block is closed with ENDLIST although the stream goes on, because more blocks follow
        // it.
        assertTrue(text.contains("#EXT-X-ENDLIST"));
        assertTrue(block0.hasMoreBlocks());
        assertFalse(block0.isOStreamEnded());

        // The next block skips what the last one held.
        M3U8IndexLiveManifest block1 = new M3U8IndexLiveManifest(3, 1, live, block0.getLastSegmentID(), 102, BASE);
        // It starts after 102 and runs to the end of the window, 104; no discontinuity lies ahead
        // of it, so hasMoreBlocks is false, and while the stream is live no ENDLIST is written.
        assertEquals(103, block1.getFirstSegmentID());
        assertEquals(104, block1.getLastSegmentID());
        assertFalse(block1.hasMoreBlocks());
        assertFalse(block1.toString().contains("#EXT-X-ENDLIST"));

        // update with a window that now ends in ENDLIST marks the stream ended, and the block then
        // ends its playlist as well.
        block1.update(3, 1, live + "#EXT-X-ENDLIST\n", 102, 103, BASE);
        assertTrue(block1.isOStreamEnded());
        assertTrue(block1.toString().contains("#EXT-X-ENDLIST"));

        // A title with a comma keeps its segment and the IDs after it; a cut last #EXTINF is dropped.
        M3U8IndexLiveManifest titled = new M3U8IndexLiveManifest(3, 0, "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:100\n"
                + "#EXTINF:6.0,News, part 1\ns100.ts\n#EXTINF:6.0,\ns101.ts\n#EXTINF:6.0,\n", -1, -1, BASE);
        // Two segments remain, 100 and 101; the trailing #EXTINF without a URI is not counted.
        assertEquals(2, titled.size());
        assertEquals(101, titled.getLastSegmentID());
    }

    /**
     * Offsets come as a Duple of Longs: f1 is the time before the current block and f2 the time
     * into it, both in ms.
     */
    private static void assertOffset(long upToBlock, long inBlock, Duple offset) {
        assertEquals(upToBlock, ((Long) offset.f1).longValue());
        assertEquals(inBlock, ((Long) offset.f2).longValue());
    }
}
