/*
 * Feeds TS bytes built by TsSegments to an M3U8MpegTS parser and collects what its
 * MetadataCallback reports: ID3 payloads through newMetadata and 608 caption bytes through
 * newMetadata608, each Bundle holding metadata bytes and a timestamp in ms. The parser keeps state
 * between parseTSPacket calls, such as the PIDs learnt from the PAT and PMT and a PES that is not
 * yet complete, so segments are fed in order to one instance, and resetComponent clears that
 * state. Buffers are whole segments or uneven splits of them.
 */
package com.jalvilix.androidsdk.util.m3u8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Timed metadata out of TS segments: the ID3 tag's GEOB object and the 608 bytes of the video's
 * SEI, each with its PTS in ms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class M3U8MpegTSTest {

    @Test
    public void extractsId3GeobAnd608AcrossSegments() {
        final List<Bundle> id3 = new ArrayList<Bundle>();
        final List<Bundle> cc = new ArrayList<Bundle>();
        M3U8MpegTS.MetadataCallback callback = new M3U8MpegTS.MetadataCallback() {
            public void newMetadata(Bundle b) {
                id3.add(b);
            }

            public void newMetadata608(Bundle b) {
                cc.add(b);
            }
        };
        // Two three-byte caption entries, which TsSegments places in each frame's SEI.
        byte[] triples = {(byte) 0xFC, (byte) 0x94, 0x20, (byte) 0xFD, (byte) 0xC8, 0x49};
        M3U8MpegTS parser = new M3U8MpegTS();

        // The first frame after the PMT only starts the parser; the second frame's 608 is read.
        byte[] first = TsSegments.segment(10000, "type=cue&payload=type%3Dnad%26dur%3D30", triples);
        // The whole first segment goes in one call; the 10000 passed to segment returns as the ID3
        // timestamp.
        parser.parseTSPacket(first, first.length, callback);
        assertEquals(1, id3.size());
        assertEquals("type=cue&payload=type%3Dnad%26dur%3D30", new String(id3.get(0).getByteArray("metadata")));
        assertEquals(10000, id3.get(0).getLong("timestamp"));
        assertEquals(1, cc.size());
        // The reported 608 bytes are the two entries, with one more byte ahead of them.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFC, (byte) 0x94, 0x20, (byte) 0xFD, (byte) 0xC8, 0x49},
                cc.get(0).getByteArray("metadata"));
        // The 608 comes from the second frame, whose time is 33 ms after the segment's 10000.
        assertEquals(10033, cc.get(0).getLong("timestamp"));

        // The next segment, delivered in two uneven parts, keeps the PIDs learnt from the first.
        byte[] second = TsSegments.segment(12000, "type=beacon&payload=%7B%22event_id%22%3A7%7D", triples);
        // The split at byte 500 falls inside the third packet (bytes 376 to 563), so one packet
        // straddles the two calls.
        byte[] head = java.util.Arrays.copyOfRange(second, 0, 500);
        byte[] tail = java.util.Arrays.copyOfRange(second, 500, second.length);
        parser.parseTSPacket(head, head.length, callback);
        parser.parseTSPacket(tail, tail.length, callback);
        assertEquals(2, id3.size());
        assertEquals("type=beacon&payload=%7B%22event_id%22%3A7%7D", new String(id3.get(1).getByteArray("metadata")));
        assertEquals(12000, id3.get(1).getLong("timestamp"));
        // The parser is already started, so both frames of this segment give 608 data, the first
        // at 12000, and cc grows from 1 to 3.
        assertEquals(3, cc.size());
        assertEquals(12000, cc.get(1).getLong("timestamp"));
    }

    @Test
    public void id3SplitByAVideoFrameAndHeadersAtTheEdgesParseSafely() {
        final List<Bundle> id3 = new ArrayList<Bundle>();
        M3U8MpegTS.MetadataCallback callback = new M3U8MpegTS.MetadataCallback() {
            public void newMetadata(Bundle b) {
                id3.add(b);
            }

            public void newMetadata608(Bundle b) {
            }
        };
        M3U8MpegTS parser = new M3U8MpegTS();
        // 200 extra characters make the ID3 PES span two TS packets.
        String object = "type=beacon&payload=" + "x".repeat(200);
        // PAT, PMT, frame, ID3 in two packets, frame: the second frame comes between the ID3 packets.
        byte[] seg = TsSegments.segment(10000, object, new byte[] {(byte) 0xFC, (byte) 0x94, 0x20});
        byte[] mixed = seg.clone();
        // Swapping packets 4 and 5 puts the frame between the first ID3 packet (3) and its
        // continuation, now at 5.
        System.arraycopy(seg, 5 * 188, mixed, 4 * 188, 188);
        System.arraycopy(seg, 4 * 188, mixed, 5 * 188, 188);
        parser.parseTSPacket(mixed, mixed.length, callback);
        // The ID3 is still rebuilt whole from its two packets, with its timestamp.
        assertEquals(1, id3.size());
        assertEquals(object, new String(id3.get(0).getByteArray("metadata")));
        assertEquals(10000, id3.get(0).getLong("timestamp"));

        // After a reset, a segment holding only the second packet of an ID3 PES gives no tag.
        parser.resetComponent();
        // Packets 0 to 2 (PAT, PMT, frame), then packets 4 and 5: the ID3 continuation without its
        // start, followed by the frame.
        byte[] cut = new byte[5 * 188];
        System.arraycopy(seg, 0, cut, 0, 3 * 188);
        System.arraycopy(seg, 4 * 188, cut, 3 * 188, 2 * 188);
        parser.parseTSPacket(cut, cut.length, callback);

        // An SEI start code in the last bytes of the buffer's last packet is not read past the end.
        byte[] late = TsSegments.segment(12000, null, null);
        // The bytes 0, 0, 1, 6 and one more are written from 11 bytes before the end, so only 6
        // bytes follow them in the buffer.
        System.arraycopy(new byte[] {0, 0, 1, 6, 4}, 0, late, late.length - 11, 5);
        parser.parseTSPacket(late, late.length, callback);
        // Still one tag: neither the cut PES nor the late segment added one, and getting here
        // means neither call threw.
        assertEquals(1, id3.size());
    }
}
