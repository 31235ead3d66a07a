/*
 * Scans a byte stream for MPEG transport stream packets and pulls timed metadata out of them,
 * reporting it through a MetadataCallback. parseTSPacket finds each sync byte, joins packets split
 * across calls and hands each 187-byte body to processPacket. Its state machine reads the PAT to
 * learn the PMT pid, then the PMT to learn the ID3, video and PCR pids, then the first video PES
 * header for a PTS. After that, parseId3 gathers ID3 packets into one PES payload and reports its
 * GEOB object with a millisecond time, while video packets that start a PES supply a PTS and are
 * scanned for caption bytes. Fields keep this state between calls, so one instance serves one
 * stream and resetComponent must run before it is reused on another.
 */
package com.jalvilix.androidsdk.util.m3u8;

import android.os.Bundle;
import android.util.Log;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.Arrays;

/**
 * MPEG TS parser that extracts timed metadata from a stream.
 * 1) Parses PAT and PMT to find the ID3, video and PCR pids
 * 2) Parses the ID3v2 tag (GEOB frame) carried in the ID3 stream and reports it with its timestamp
 * 3) Looks for CEA-608 caption data in the video stream and reports it with its timestamp
 */
public class M3U8MpegTS
{
    /**
     * Every packet starts with this byte; parseTSPacket consumes it while scanning, so it is never
     * stored with the packet body.
     */
    private static final char  SYNC_BYTE     = 'G';                                          //0x47
    /**
     * Bytes that follow the sync byte in a 188-byte transport packet, so offsets given to
     * processPacket point at the byte holding the payload start flag and the high PID bits.
     */
    private static final int   PACKET_SIZE   = 187;
    private static final String LOG_TAG =  "MetadataFilter";

    /**
     * Each state advances only once the table or header it waits for has been read;
     * WAITING_METADATA stays until resetComponent.
     */
    private enum State {
        WAITING_PAT, WAITING_PMT, WAITING_VIDEO, WAITING_METADATA
    }

    private boolean   syncFound;
    private int       bufferedLength;
    /**
     * Holds the body of a packet split across two parseTSPacket calls; bufferedLength counts how
     * much of it is filled.
     */
    private byte[]    packetBuffer;
    private State     state;
    /**
     * Pids start at -1 after reset, which no 13-bit PID read from a packet can equal, so nothing
     * matches until the tables set them.
     */
    private int       pmtPid;
    private int       videoPid;
    private int       id3Pid;
    private int       pcrPid;
    private long      pcr;
    /**
     * PTS of the latest video PES start, used as the caption timestamp.
     */
    private long pts;
    /**
     * ID3 PES payload being assembled across packets; null means none is in progress and
     * continuation packets are ignored.
     */
    private byte[]    pesBuffer;
    /**
     * Number of payload bytes already copied into pesBuffer.
     */
    private int       bufferOffset;
    /**
     * PES header bytes still to skip when a header runs past the end of a packet; also set from
     * the first video PES header.
     */
    private int       pendingBytes;
    private int       pesLength;
    /**
     * PTS in 90 kHz ticks reported with each ID3 object; first set from the first video PES, then
     * from each ID3 PES start.
     */
    private long      pesPts;
    /**
     * Object bytes of the last complete GEOB frame, handed to the callback.
     */
    private byte[]    metadata;

    public M3U8MpegTS() {
        syncFound       = false;
        packetBuffer    = new byte[PACKET_SIZE];
        resetComponent();
    }

    /**
     * Reads the program list of a PAT section starting at its table_id byte and takes the PMT pid
     * of the first program whose number is not 0. The 8 bytes skipped are table_id, the 2-byte
     * section length, stream id, version, section number and last section number; the section
     * length also counts five of those bytes and the 4-byte CRC, hence the 9. For example, section
     * length 13 gives (13-9)/4 = 1 entry of 4 bytes.
     */
    private  void parsePat(byte [] buffer, int offset)
    {
        int sectionLength = ((buffer[offset + 1] & 0x0F) << 8 | (buffer[offset + 2] & 0xFF));

        offset += 8;

        for (int programCount = (sectionLength - 9) / 4; programCount > 0; --programCount) {
            int programNumber = (buffer[offset] & 0xFF) << 8 | (buffer[offset + 1] & 0xFF);
            offset += 2;

            int pmtPid = (buffer[offset] & 0x1F) << 8 | (buffer[offset + 1] & 0xFF);
            offset += 2;

            if (programNumber != 0) {
                this.pmtPid = pmtPid;
                state = State.WAITING_PMT;
                break;
            }
        }
    }

    /**
     * Dispatches one packet body by the current state; offset points just past the sync byte, so
     * the PID is the low 5 bits of the first byte plus the second byte, and the third byte holds
     * the adaptation field control in bits 4-5.
     */
    private  void processPacket(byte [] buffer, int offset, MetadataCallback callback)
    {
        int pid = ((buffer[offset] & 0x1F) << 8 | (buffer[offset + 1] & 0xFF));

        switch (state) {
            case WAITING_PAT: {
                if (pid == 0) {
                    // 1 means payload only, 2 adaptation field only, 3 both; pos starts at the
                    // first byte after the 3-byte header.
                    int adaptationValue = (buffer[offset + 2] & 48) >> 4;

                    int pos = offset + 3;

                    // check if an adaptation field exists
                    if (adaptationValue == 2 || adaptationValue == 3) {
                        // The adaptation field length byte counts the bytes after it, so a length
                        // of 7 moves pos past 8 bytes.
                        pos += (buffer[pos] & 0xFF) + 1;
                    }

                    if (adaptationValue == 1 || adaptationValue == 3) {
                        // skip the pointer field
                        pos++;
                        // parsePat moves to WAITING_PMT only when it finds a non-zero program;
                        // otherwise later PAT packets are tried.
                        parsePat(buffer, pos);
                    }
                }
                break;
            }
            case WAITING_PMT: {
                if (pid == pmtPid) {
                    int adaptationValue = (buffer[offset + 2] & 48) >> 4;

                    int pos = offset + 3;

                    // check if an adaptation field exists
                    if (adaptationValue == 2 || adaptationValue == 3) {
                        pos += (buffer[pos] & 0xFF) + 1;
                    }

                    if (adaptationValue == 1 || adaptationValue == 3) {
                        // skip the pointer field
                        pos++;
                        // parsePmt moves to WAITING_VIDEO once it sees an ID3 or video stream;
                        // until then every PMT packet is read again.
                        parsePmt(buffer, pos);
                    }
                }
                break;
            }
            case WAITING_VIDEO: {
                // next packet after PMT should be the first video packet and should follow
                // the specification of a PES payload_unit_start_indicator = 1

                if (pid == videoPid) {
                    int adaptationValue = (buffer[offset + 2] & 48) >> 4;

                    // Payload unit start indicator, bit 6 of the first byte; only a packet that
                    // begins a PES carries the header read below.
                    int pesStart = (buffer[offset] & 64) >> 6;

                    int pos = offset + 3;

                    // check if an adaptation field exists
                    if (adaptationValue == 2 || adaptationValue == 3)
                        pos += (buffer[pos] & 0xFF) + 1;

                    if (adaptationValue == 1 || adaptationValue == 3)
                        if (pesStart == 1) {

                             // skip START CODE + STREAM ID + PES PACKET LENGTH
                            if((buffer[pos] == 0)&&(buffer[pos+1] == 0)&&(buffer[pos+2] == 1)) {
                                // Six bytes cover the 3-byte start code, stream id and 2-byte PES
                                // length; pos+1 is then the flags byte and pos+2 the header data
                                // length.
                                pos = pos + 6;
                                int ptsDtsFlag = (buffer[pos + 1] & 0xC0) >> 6;
                                pendingBytes = buffer[pos + 2] & 0xFF;
                                pos = pos + 3;

                                // The 33-bit PTS is spread over five bytes: bits 32-30 come from
                                // bits 3-1 of the first byte, 29-15 from the next two and 14-0
                                // from the last two, the low bit of bytes 2 and 4 being a marker
                                // that is masked off.
                                pesPts = (long) (buffer[pos] & 0x0E) << 29;
                                pesPts += (buffer[pos + 1] & 0xFF) << 22 | (buffer[pos + 2] & 0xFE) << 14 | (buffer[pos + 3] & 0xFF) << 7 | (buffer[pos + 4] & 0xFE) >> 1;

                                // Once the first video PES header is read the parser stays here,
                                // handling ID3, PCR and video packets together.
                                state = State.WAITING_METADATA;
                            }
                            else {
                                AnvtLog.e(LOG_TAG, "PES START CODE not found");
                            }
                        }
                }
                break;
            }
            case WAITING_METADATA: {

                // check whether this packet contains a PES packet
                int adaptationValue;
                int pesStart;
                int pos;
                //Extracting metadata
                if (pid == id3Pid) {
                    adaptationValue = (buffer[offset + 2] & 48) >> 4;
                    pesStart = (buffer[offset] & 64) >> 6;
                    pos = offset + 3;

                    if (adaptationValue == 2 || adaptationValue == 3)
                        pos += (buffer[pos] & 0xFF) + 1;

                    if (adaptationValue == 1 || adaptationValue == 3)
                        if(parseId3(buffer, offset, pos, pesStart) == true) {
                            // Reached when parseId3 has a complete GEOB object; the PTS is divided
                            // by 90 to turn 90 kHz ticks into milliseconds, e.g. 900000 becomes
                            // 10000.
                            Bundle metadatain = new Bundle();
                            metadatain.putByteArray("metadata", metadata);
                            metadatain.putLong("timestamp", pesPts / 90);
                            callback.newMetadata(metadatain);
                        }
                } else {
                    // For any other pid pos goes back to the packet start, so the PCR check below
                    // reads the header bytes from there.
                    pos = offset;
                }
                //Extraction pcr
                if (pid == pcrPid) {
                    adaptationValue = (buffer[pos + 2] & 48) >> 4;

                    if (adaptationValue == 2 || adaptationValue == 3) {
                        pos =pos + 3;
                        // pos now points at the adaptation field length byte, which parsePcr
                        // expects.
                        parsePcr(buffer, pos);
                    }
                }
                //Extracting video pts and 608 captions
                if (pid == videoPid) {
                    adaptationValue = (buffer[offset + 2] & 48) >> 4;
                    pesStart = (buffer[offset] & 64) >> 6;
                    pos = offset + 3;

                    if (adaptationValue == 2 || adaptationValue == 3)
                        pos += (buffer[pos] & 0xFF) + 1;

                    if ((adaptationValue == 1 || adaptationValue == 3) && pesStart == 1) {
                        if (buffer[pos] != 0 || buffer[pos + 1] != 0 || buffer[pos + 2] != 1) {
                            AnvtLog.e(LOG_TAG, "PES START CODE not found");
                            // Leaves the switch, so this packet is not scanned for captions.
                            break;
                        }
                        // skip START CODE + STREAM ID + PES PACKET LENGTH
                        pos = pos + 6;
                        int ptsDtsFlag = (buffer[pos + 1] & 0xC0) >> 6;
                        // Kept apart from pendingBytes, which an ID3 PES still being assembled uses.
                        int headerLength = buffer[pos + 2] & 0xFF;
                        pos = pos + 3;

                        // Same PTS layout as the first video header, but stored in pts rather than
                        // pesPts so captions and ID3 objects keep separate timestamps.
                        pts = (long) (buffer[pos] & 0x0E) << 29;
                        pts += (buffer[pos + 1] & 0xFF) << 22 | (buffer[pos + 2] & 0xFE) << 14 | (buffer[pos + 3] & 0xFF) << 7 | (buffer[pos + 4] & 0xFE) >> 1;
                    }
                    // Only packets that begin a PES are scanned for captions, which are stamped
                    // with the pts just read.
                    if (pesStart == 1) {
                        parseCaption608(buffer, offset, callback);
                    }
                }
                break;
            }
        }
    }
    //ID3V2 metadata parsing
    private boolean parseId3(byte[] buffer, int offset, int pos, int pesStart)
    {
        boolean found = false;

        // pos past the packet end means the adaptation field filled the whole packet.
        if (pos > PACKET_SIZE + offset)
            return false;

        if (pesStart == 1) {
            // START CODE, STREAM ID, PES PACKET LENGTH, header flags and PTS must fit in the packet
            if ((PACKET_SIZE + offset) - pos < 14)
                return false;
            // skip 3 bytes START CODE
            if((buffer[pos] == 0)&&(buffer[pos+1] == 0)&&(buffer[pos+2] == 1)) {
                int pos1 = pos + 3;
                int ID = (buffer[pos1] & 0xFF);

                // The PES length counts the bytes after the length field.
                pesLength = (buffer[pos1 + 1] & 0xFF) << 8 | (buffer[pos1 + 2] & 0xFF);
                // skip STREAM ID + PES PACKET LENGTH
                pos1 = pos1 + 3;

                int ptsDtsFlag = (buffer[pos1 + 1] & 0xC0) >> 6;
                pendingBytes = buffer[pos1 + 2] & 0xFF;
                pos1 += 3;

                pesPts = (long) (buffer[pos1] & 0x0E) << 29;
                pesPts += (buffer[pos1 + 1] & 0xFF) << 22 | (buffer[pos1 + 2] & 0xFE) << 14 | (buffer[pos1 + 3] & 0xFF) << 7 | (buffer[pos1 + 4] & 0xFE) >> 1;

                // PES length minus the 2 flag bytes, the header length byte and the header data
                // leaves the payload size; e.g. length 100 with 5 header bytes gives 92.
                int payloadLength = pesLength - 3 - pendingBytes;
                if (payloadLength < 0) {
                    Log.e(LOG_TAG, "Invalid PES packet length");
                    pesBuffer = null;
                    return false;
                }
                pesBuffer = new byte[payloadLength];
                bufferOffset = 0;
                // If the header data ends inside this packet it is skipped now; otherwise the rest
                // of the packet is header, the remainder goes to pendingBytes and nothing is
                // copied.
                if (pendingBytes < (PACKET_SIZE + offset) - pos1) {
                    pos1 += pendingBytes;
                    pendingBytes = 0;
                } else {
                    pendingBytes -= (PACKET_SIZE + offset) - pos1;
                    return false;
                }
                pos = pos1;
            } else {
                Log.e(LOG_TAG, "PES START CODE not found");
                return  false;
            }
        }
        // Continuation packets that arrive with no payload in progress, or after a rejected one,
        // are ignored.
        if (pesBuffer == null)
            return false;
            // Skips header bytes left over from the previous packet before copying.
            if (pendingBytes != 0) {
                if (pendingBytes < (PACKET_SIZE + offset) - pos) {
                    pos += pendingBytes;
                    pendingBytes = 0;
                }
            }
            // Copies the rest of the packet, or only what pesBuffer still needs, so bufferOffset
            // never exceeds the buffer length.
            if (pesBuffer.length - bufferOffset > (PACKET_SIZE + offset) - pos) {
                System.arraycopy(buffer, pos, pesBuffer, bufferOffset, (PACKET_SIZE + offset) - pos);
                bufferOffset += (PACKET_SIZE + offset) - pos;
              } else {
               System.arraycopy(buffer, pos, pesBuffer, bufferOffset, pesBuffer.length - bufferOffset);
               bufferOffset = pesBuffer.length;
            }
            if (bufferOffset == pesBuffer.length) {
                // The ID3v2 tag header is 10 bytes ("ID3", version, flags, four size bytes of 7
                // bits each), so the first frame id starts at index 10; more than 20 bytes are
                // needed to reach the GEOB encoding byte.
                if ((pesBuffer.length > 20) && (pesBuffer[0] == 'I') && (pesBuffer[1] == 'D') && (pesBuffer[2] == '3')) {
                    int frameLength = ((pesBuffer[6] & 0x7F) << 21) + ((pesBuffer[7] & 0x7F) << 14) + ((pesBuffer[8] & 0x7F) << 7) + (pesBuffer[9] & 0x7F);
                    if ((pesBuffer[10] == 'G') && (pesBuffer[11] == 'E') && (pesBuffer[12] == 'O') && (pesBuffer[13] == 'B')) {
                        // GEOB frame size from bytes 14-17, 7 bits per byte; bytes 18-19 are frame
                        // flags and byte 20 the text encoding, which the -1 below accounts for.
                        frameLength = ((pesBuffer[14] & 0x7F) << 21) + ((pesBuffer[15] & 0x7F) << 14) + ((pesBuffer[16] & 0x7F) << 7) + (pesBuffer[17] & 0x7F);
                        int enc = pesBuffer[20] & 0xFF;
                        int geobFrameLength = frameLength - 1;

                        String mimeType = "";
                        String filename = "";
                        String description = "";

                        // Three zero-terminated strings follow the encoding byte: MIME type, file
                        // name and description; every byte read, terminators included, is taken
                        // off geobFrameLength so what remains is the object size.
                        int counter = 21;
                        while (counter < pesBuffer.length) {
                            char c = (char) pesBuffer[counter++];
                            geobFrameLength--;
                            if (c == 0) {
                                break;
                            }
                            mimeType = mimeType + c;
                        }

                        while (counter < pesBuffer.length) {
                            char c = (char) pesBuffer[counter++];
                            geobFrameLength--;
                            if (c == 0) {
                                break;
                            }
                            filename = filename + c;
                        }

                        while (counter < pesBuffer.length) {
                            char c = (char) pesBuffer[counter++];
                            geobFrameLength--;
                            if (c == 0)
                                break;
                            description = description + c;
                        }

                        // Example: frame size 30 with MIME "a/b" and empty file name and
                        // description leaves 29 - 4 - 1 - 1 = 23 object bytes, copied only if all
                        // of them lie inside pesBuffer.
                        if (geobFrameLength > 0 && geobFrameLength <= pesBuffer.length - counter) {
                            found = true;
                            metadata = new byte[geobFrameLength];
                            for (int index = 0; index < geobFrameLength; ++index, ++counter) {
                                metadata[index] = pesBuffer[counter];
                            }
                            pesLength = 0;
                        }
                    } else {
                        Log.e(LOG_TAG, "GEOB Frame not found");
                        // Dropping pesBuffer makes the rest of this payload be ignored until the
                        // next PES start.
                        pesBuffer = null;
                    }
                } else {
                    Log.e(LOG_TAG, "ID3  tag not found");
                    pesBuffer = null;
                }
            }
        return found;
    }

    /**
     * Reads a PMT section from its table_id byte: after the same 8-byte header as the PAT it takes
     * the PCR pid, skips the program info descriptors, then walks stream entries of 5 bytes plus
     * their ES info. The loop bound removes the 9 bytes the section length counts before the
     * entries and the 4-byte CRC; e.g. section length 23 with no program info leaves 10 bytes, two
     * entries without descriptors. Stream type 21 gives the ID3 pid and 27 the video pid.
     */
    private void parsePmt(byte [] buffer, int offset)
    {
        int sectionLength      = ((buffer[offset + 1] & 0x0F) << 8 | (buffer[offset + 2] & 0xFF));

        offset += 8;

        pcrPid                 = (buffer[offset] & 0x1F) << 8 | (buffer[offset + 1] & 0xFF);
        offset                 += 2;

        int programInfoLength  = ((buffer[offset] & 0x0F) << 8 | (buffer[offset + 1] & 0xFF));
        offset                 += (2 + programInfoLength);
        while (sectionLength - 9 - 4 - programInfoLength > 0) {
            int streamType   = buffer[offset] & 0xFF;
            int streamPid    = ((buffer[offset + 1] & 0x1F) << 8 | (buffer[offset + 2] & 0xFF));
            int ES_infoLength =((buffer[offset + 3] & 0x0F) << 8 | (buffer[offset + 4] & 0xFF));

            sectionLength -= 5 + ES_infoLength;
            offset += 5 + ES_infoLength;
           //Extracting id3 tag stream id
            if (streamType == 21) {
                id3Pid = streamPid;
                state = State.WAITING_VIDEO;
            }
            //Extracting video stream id
            if (streamType == 27) {
                videoPid = streamPid;
                state = State.WAITING_VIDEO;
            }
        }
    }

    /**
     * Searches the packet for the bytes 0, 0, 1, 6, 4 and reports the caption bytes after them
     * with the current video pts. Past the pattern 9 more bytes are skipped to the byte whose low
     * 5 bits are the cc count; the copy then takes one byte plus 3 per caption entry, e.g. a count
     * of 2 gives 7 bytes. Only the first match in a packet is reported.
     */
    private boolean parseCaption608(byte[] buffer, int offset, MetadataCallback callback608)
    {
        boolean found = false;
        // Local array, separate from the field filled by parseId3.
        byte[] metadata;
        int counter = offset;
        // The cc count byte, 14 bytes past the header, must be inside the packet.
        int end = offset + PACKET_SIZE - 14;
        while (counter < end) {
            if (buffer[counter] == 0 && buffer[counter + 1] == 0 && buffer[counter + 2] == 1 && buffer[counter + 3] == 6 && buffer[counter + 4] == 4) {
                counter += 5;
                counter += 9; // skip to the cc count byte
                int cci_count = buffer[counter] & 31;
                counter++;
                metadata = Arrays.copyOfRange(buffer, counter, counter+3*cci_count+1);
                Bundle metadata608 = new Bundle();
                metadata608.putByteArray("metadata", metadata);
                metadata608.putLong("timestamp", pts / 90);
                callback608.newMetadata608(metadata608);
                break;
            }
            counter++;
       }
        return found;
    }

    /**
     * offset points at the adaptation field length byte; a positive length means the flags byte
     * follows, whose bit 4 signals a PCR. The 33-bit PCR base is built from the next four bytes
     * and the top bit of the fifth, shifted by 25, 17, 9, 1 and -7; the 9-bit extension after it
     * is not read.
     */
    private void parsePcr(byte [] buffer, int offset)
    {
        int adaptationFlag = offset + 1;
        if (buffer[offset] > 0) {
            int pcr_flag = (buffer[adaptationFlag] & 16) >> 4;
            if (pcr_flag == 1) {
                pcr = (long) (buffer[adaptationFlag + 1] & 0xFF) << 25;
                pcr += (buffer[adaptationFlag + 2] & 0xFF) << 17;
                pcr += (buffer[adaptationFlag + 3] & 0xFF) << 9;
                pcr += (buffer[adaptationFlag + 4] & 0xFF) << 1;
                pcr += (buffer[adaptationFlag + 5] & 128) >> 7;
            }
        }
    }

    /**
     * Same as resetComponent, then returns true.
     */
    public boolean closeComponent() {
        resetComponent();
        return true;
    }

    /**
     * Feeds length bytes of buffer to the parser, calling back synchronously for each report.
     * Packets need not align with calls: a body cut off at the end is kept in packetBuffer and
     * completed from the start of the next call. For example, with two 188-byte packets in 376
     * bytes, the sync byte at 0 sets syncFound, bytes 1 to 187 are processed, offset becomes 188
     * and the same repeats for the second packet.
     */
    public  void parseTSPacket(byte[] buffer, int length, MetadataCallback callback)
    {
        int offset = 0;
        if (bufferedLength > 0) {
            // Strictly less, so input that exactly completes the stored body takes the else
            // branch; e.g. 100 bytes stored plus 87 new ones.
            if (length < PACKET_SIZE - bufferedLength) {
                System.arraycopy(buffer, 0, packetBuffer, bufferedLength, length);
                bufferedLength += length;
                return;
            } else {
                System.arraycopy(buffer, 0, packetBuffer, bufferedLength, PACKET_SIZE - bufferedLength);
                // offset skips the bytes used to complete the stored body, and the sync byte scan
                // resumes there.
                offset = PACKET_SIZE - bufferedLength;
                processPacket(packetBuffer, 0, callback);
                bufferedLength = 0;
            }
        }
        while (offset < length) {
            if (syncFound == true) {
                // A whole body remains after the sync byte; otherwise the tail is stored and
                // offset moves past length, ending the loop.
                if (length - offset >= PACKET_SIZE) {
                    processPacket(buffer, offset, callback);
                } else {
                    System.arraycopy(buffer, offset, packetBuffer, 0, length - offset);
                    bufferedLength = length - offset;
                }
                offset += PACKET_SIZE;
                // The next byte looked at must be a new sync byte; anything else is skipped one
                // byte at a time until one is found.
                syncFound = false;
            } else {
                if (buffer[offset] == SYNC_BYTE)
                    syncFound = true;
                offset++;
            }
        }
    }

    /**
     * Returns to WAITING_PAT and forgets all pids, timestamps and any partial packet or PES, so
     * the next parseTSPacket call starts a new stream; the packetBuffer array is kept and
     * overwritten.
     */
    public void resetComponent() {
            syncFound = false;
            bufferedLength = 0;
            state = State.WAITING_PAT;
            pmtPid = -1;
            videoPid = -1;
            pendingBytes = -1;
            pesPts = -1;
            id3Pid = -1;
            pcrPid = -1;
            pts = -1;
            pcr = -1;
            bufferOffset = -1;
            pesLength = 0;
            pesBuffer = null;
        }
    /**
     * Receives Bundles with a byte array under "metadata" and a millisecond time under
     * "timestamp": GEOB objects through newMetadata, caption bytes through newMetadata608.
     */
    public interface MetadataCallback
    {
        void newMetadata(Bundle metadata);
        void newMetadata608(Bundle metadata608);
    }
}
