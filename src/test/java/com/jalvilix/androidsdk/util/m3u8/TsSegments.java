/*
 * Builds byte-exact MPEG-TS segments for tests. segment lays out the PAT, the PMT, one video PES,
 * an optional ID3 PES and a second video PES one frame later. Each table or PES is first built
 * whole and then cut into 188-byte packets by packets, which pads any short packet with
 * adaptation-field stuffing. PSI sections end with a CRC from crc32, and the ID3 tag uses syncsafe
 * sizes. Nothing is shared between calls, so each call builds a new array.
 */
package com.jalvilix.androidsdk.util.m3u8;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small MPEG-TS segments as a muxer writes them for HLS: a PAT, a PMT naming an H.264 stream
 * (0x1B) and an ID3 stream (0x15), then two video frames, each a PES with a PTS, whose access
 * unit may carry CEA-608 data in an SEI, and optionally an ID3 PES whose first frame is GEOB.
 * Every packet whose payload is short is padded with an adaptation field, PAT and PMT included.
 */
public final class TsSegments {

    /**
     * The PAT built by pat points at PMT_PID, and the PMT points at VIDEO_PID and ID3_PID.
     */
    public static final int PMT_PID = 0x1000;
    public static final int VIDEO_PID = 0x100;
    public static final int ID3_PID = 0x101;

    private TsSegments() {
    }

    /**
     * @param ptsMillis time of the first frame and of the ID3 tag
     * @param geobObject the GEOB frame's object, or null for no ID3 tag
     * @param ccTriples cc_data triples (0xFC/0xFD, b1, b2, ...) for each frame's SEI, or null
     */
    public static byte[] segment(long ptsMillis, String geobObject, byte[] ccTriples) {
        // PTS runs on the 90 kHz MPEG clock, so 1000 ms becomes 90000 ticks.
        long pts = ptsMillis * 90;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PID 0 carries the PAT. The tables come first because a demuxer learns the stream PIDs
        // only from them.
        write(out, psiPackets(0, pat()));
        write(out, psiPackets(PMT_PID, pmt()));
        // Only video asks for a PCR, since the PMT names VIDEO_PID as the PCR PID.
        write(out, pesPackets(VIDEO_PID, videoPes(pts, ccTriples), true));
        if (geobObject != null) {
            write(out, pesPackets(ID3_PID, id3Pes(pts, geobObject), false));
        }
        // 3003 ticks is 33.37 ms (3003 / 90), which is one frame at 30000/1001 frames per second.
        write(out, pesPackets(VIDEO_PID, videoPes(pts + 3003, ccTriples), true));
        return out.toByteArray();
    }

    /** An ID3v2.4 tag whose only frame is GEOB holding the object. */
    public static byte[] id3Tag(String object) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0); // ISO-8859-1
        // The MIME type is followed by its own terminating zero byte.
        write(body, "text/plain".getBytes(StandardCharsets.US_ASCII));
        body.write(0);
        body.write(0); // no file name
        body.write(0); // no description
        // The object has no terminator; the frame size marks where it ends.
        write(body, object.getBytes(StandardCharsets.UTF_8));
        byte[] frameBody = body.toByteArray();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // Tag header: 'ID3', version 4.0, no flags.
        write(tag, new byte[] {'I', 'D', '3', 4, 0, 0});
        // The tag size leaves out the 10-byte tag header but counts the 10-byte frame header.
        // ID3v2.4 makes frame sizes syncsafe too.
        write(tag, syncsafe(10 + frameBody.length));
        write(tag, new byte[] {'G', 'E', 'O', 'B'});
        write(tag, syncsafe(frameBody.length));
        write(tag, new byte[] {0, 0});
        write(tag, frameBody);
        return tag.toByteArray();
    }

    private static byte[] pat() {
        // Program 1 maps to PMT_PID; 0xE0 sets the three reserved bits above the 13-bit PID.
        return section(0x00, 1, new byte[] {0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID});
    }

    private static byte[] pmt() {
        // Each stream entry (0x1B for video, 0x15 for ID3) ends with 0xF0 0x00, an empty
        // descriptor loop.
        return section(0x02, 1, new byte[] {
                (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, // PCR PID
                (byte) 0xF0, 0x00,                                // no program info
                0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0x00,
                0x15, (byte) (0xE0 | ID3_PID >> 8), (byte) ID3_PID, (byte) 0xF0, 0x00});
    }

    /** A PSI section with its CRC; the id field is the stream id (PAT) or program (PMT). */
    private static byte[] section(int tableId, int id, byte[] data) {
        // section_length counts everything after itself: 5 bytes of id, version and section
        // numbers, then the data and the CRC. The PAT's 4 data bytes give 13, written as 0xB0
        // 0x0D.
        int length = 5 + data.length + 4;
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // 0xB0 sets section_syntax_indicator plus reserved bits; 0xC1 is version 0 with
        // current_next_indicator set.
        write(s, new byte[] {(byte) tableId, (byte) (0xB0 | length >> 8), (byte) length,
                (byte) (id >> 8), (byte) id, (byte) 0xC1, 0x00, 0x00});
        write(s, data);
        // The CRC covers every byte from table_id to the end of the data, so it is taken before it
        // is appended.
        int crc = crc32(s.toByteArray());
        write(s, new byte[] {(byte) (crc >> 24), (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc});
        return s.toByteArray();
    }

    private static byte[] videoPes(long pts, byte[] ccTriples) {
        ByteArrayOutputStream es = new ByteArrayOutputStream();
        write(es, new byte[] {0, 0, 0, 1, 0x09, (byte) 0xF0}); // access unit delimiter
        if (ccTriples != null) {
            // ccTriples.length is expected to be a multiple of 3. The count must fit the low five
            // bits beside the 0x40 process_cc_data flag, so at most 31 triples.
            int count = ccTriples.length / 3;
            // SEI NAL type 6, payload type 4 (ITU-T T.35 user data). The size 11 + triples counts
            // ten bytes from country code 0xB5 through em_data 0xFF, plus the 0xFF marker after
            // the triples. The final 0x80 stop bit is not counted, so two triples give 17.
            write(es, new byte[] {0, 0, 0, 1, 0x06, 0x04, (byte) (11 + ccTriples.length),
                    (byte) 0xB5, 0x00, 0x31, 'G', 'A', '9', '4', 0x03, (byte) (0x40 | count), (byte) 0xFF});
            write(es, ccTriples);
            write(es, new byte[] {(byte) 0xFF, (byte) 0x80});
        }
        // NAL type 5, an IDR slice, so every frame is a key frame.
        write(es, new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xFF});
        // Because sized is false, PES_packet_length is 0, which TS allows for video only; the next
        // payload_unit_start ends the PES.
        return pes(0xE0, pts, 0x80, es.toByteArray(), false);
    }

    private static byte[] id3Pes(long pts, String object) {
        // 0xBD is private_stream_1. Flags 0x84 add data_alignment_indicator to the '10' marker
        // bits. The PES is sized because a zero length is allowed only for video.
        return pes(0xBD, pts, 0x84, id3Tag(object), true);
    }

    private static byte[] pes(int streamId, long pts, int flags, byte[] payload, boolean sized) {
        // The length counts the three flag and header-length bytes, the 5-byte PTS and the
        // payload.
        int length = sized ? 3 + 5 + payload.length : 0;
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // 0x80 in the second flag byte means PTS only. The 33-bit PTS is split 3/15/15 around
        // marker bits, and 0x21 is the '0010' prefix plus a marker. 90000 ticks encode as 21 00 05
        // BF 21.
        write(p, new byte[] {0, 0, 1, (byte) streamId, (byte) (length >> 8), (byte) length,
                (byte) flags, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) ((pts >> 14) | 1),
                (byte) (pts >> 7), (byte) ((pts << 1) | 1)});
        write(p, payload);
        return p.toByteArray();
    }

    private static byte[] psiPackets(int pid, byte[] section) {
        // A pointer_field of 0, already the new array's first byte, means the section starts right
        // after it.
        byte[] payload = new byte[section.length + 1]; // pointer field 0
        System.arraycopy(section, 0, payload, 1, section.length);
        return packets(pid, payload, false);
    }

    private static byte[] pesPackets(int pid, byte[] pes, boolean withPcr) {
        return packets(pid, pes, withPcr);
    }

    /** Splits a payload into packets; a short packet is filled with an adaptation field. */
    private static byte[] packets(int pid, byte[] payload, boolean pcrFirst) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        boolean first = true;
        // An empty payload yields no packets. Each pass fills one packet: a 4-byte header and 184
        // bytes shared by the adaptation field and the payload.
        while (pos < payload.length) {
            // When a PCR is needed, the first packet reserves 8 bytes: length byte, flags byte and
            // a 6-byte PCR.
            int minAf = first && pcrFirst ? 8 : 0;
            int room = 184 - minAf;
            int n = Math.min(room, payload.length - pos);
            // For example, the PAT payload is 17 bytes (a 16-byte section plus the pointer).
            // afLength is then 167: length byte 166, a zero flags byte and 165 bytes of 0xFF.
            int afLength = 184 - n; // bytes given to the adaptation field, its length byte included
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            // 0x40 is payload_unit_start_indicator, set only on the packet that begins the table
            // or PES.
            packet[1] = (byte) ((first ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            // 0x30 means adaptation field followed by payload; 0x10 means payload only.
            packet[3] = (byte) ((afLength > 0 ? 0x30 : 0x10));
            int i = 4;
            if (afLength > 0) {
                packet[i++] = (byte) (afLength - 1);
                // An afLength of 1 is a lone zero length byte with no flags byte.
                if (afLength > 1) {
                    boolean pcr = first && pcrFirst;
                    // 0x50 sets random_access_indicator and PCR_flag.
                    packet[i++] = (byte) (pcr ? 0x50 : 0x00);
                    if (pcr) {
                        // The PCR base and extension are zero; 0x7E fills the six reserved bits
                        // between them.
                        write(packet, i, new byte[] {0, 0, 0, 0, 0x7E, 0});
                        i += 6;
                    }
                    while (i < 4 + afLength) {
                        packet[i++] = (byte) 0xFF;
                    }
                }
            }
            System.arraycopy(payload, pos, packet, i, n);
            out.write(packet, 0, 188);
            pos += n;
            first = false;
        }
        return out.toByteArray();
    }

    /**
     * Each byte keeps 7 bits, so sizes up to 2^28 - 1 fit; 300 becomes 00 00 02 2C.
     */
    private static byte[] syncsafe(int n) {
        return new byte[] {(byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F)};
    }

    /**
     * This is an MSB-first CRC-32 with polynomial 0x04C11DB7, an all-ones start, no reflection and
     * no final XOR, as MPEG-2 PSI uses.
     */
    private static int crc32(byte[] data) {
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static void write(byte[] target, int at, byte[] bytes) {
        System.arraycopy(bytes, 0, target, at, bytes.length);
    }
}
