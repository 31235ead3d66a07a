/*
 * Turns a stream of three-byte caption records into text written on per-channel caption screens.
 * The constructor builds one CaptionState for each of the two channel codes and makes the channel
 * named "en" active. decode passes each record for the active channel to handleControlPair, which
 * masks the top bit off both bytes and then either writes them as printable characters or
 * dispatches them as a control code. Control codes set the channel's mode, cursor row, roll-up
 * depth and ignoring flag, and those fields decide whether later text goes to hiddenScreen or
 * displayedScreen, or is dropped.
 */
package com.jalvilix.androidsdk.player.caption;

import android.app.Activity;

import com.jalvilix.androidsdk.player.JalvilixCC608UI;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;

public class Cc608Decoder {
    /**
     * ROW_MAX_INDEX is the highest row handlePreambleAddress places the cursor on and the row mode
     * 1 always writes to. ROW_LAST_INDEX feeds the scroll loop in handleMiscControl, and ROW_COUNT
     * bounds the misc control index.
     */
    public static final int ROW_MAX_INDEX = 14;
    public static final int ROW_LAST_INDEX = 15;
    public static final int ROW_COUNT = 16;

    /**
     * These are the leading byte of a record: decode compares each scanned value against them, and
     * they are also the keys of channelsById.
     */
    public static final int CHANNEL1_CODE = 0xfc;
    public static final int CHANNEL2_CODE = 0xfd;

    public static final int ATTR_BASE = 64;

    public static final int COLUMN_MAX = 15;

    public static final int SPECIAL_BLOCK_CODE = 0x81;

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_16 = 16;

    public static final int STYLE_0 = 0;
    public static final int STYLE_1 = 1;
    public static final int STYLE_2 = 2;
    public static final int STYLE_3 = 3;
    public static final int STYLE_4 = 4;
    public static final int STYLE_5 = 5;
    public static final int STYLE_6 = 6;
    public static final int STYLE_7 = 7;
    public static final int STYLE_8 = 8;
    public static final int STYLE_9 = 9;
    public static final int STYLE_10 = 10;
    public static final int STYLE_11 = 11;
    public static final int STYLE_12 = 12;
    public static final int STYLE_13 = 13;

    public static final String TAG = Cc608Decoder.class.getSimpleName();
    /**
     * This is the one channel whose records decode handles and whose screens clearScreens clears.
     * It becomes null after selectChannel is given an unknown name.
     */
    private CaptionState activeChannel;
    /**
     * A raw map from channel code (a boxed Integer) to that channel's CaptionState, filled once in
     * the constructor.
     */
    private HashMap channelsById;

    /**
     * Indexed by the 4-bit value handlePreambleAddress builds from both bytes. The handler
     * subtracts one from each entry, so the -1 entry becomes -2 and is clamped to row 0, and the
     * largest entry, 15, gives row 14.
     */
    private final int rowLookup[] = {11, -1, 1, 2, 3, 4, 12, 13, 14, 15, 5, 6, 7, 8, 9, 10};

    /**
     * There are 32 entries, one per low five bits of a preamble second byte: 0x40–0x5f and
     * 0x60–0x7f both map onto indices 0–31. The value is how many columns are padded before the
     * cursor.
     */
    private final int columnLookup[] = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            4, 4, 8, 8, 12, 12, 16, 16,
            20, 20, 24, 24, 28, 28};

    private final String REGISTERED_SIGN = Character.toString((char) 0xae);
    private final String DEGREE_SIGN = Character.toString((char) 0xb0);  // 176
    private final String ONE_HALF_SIGN = Character.toString((char) 189);
    private final String INVERTED_QUESTION = Character.toString((char) 191);
    private final String TRADEMARK_SIGN = Character.toString((char) 8482);
    private final String CENT_SIGN = Character.toString((char) 162);
    private final String POUND_SIGN = Character.toString((char) 163);
    private final String MUSIC_NOTE = Character.toString((char) 9834);
    private final String GRAVE_A = Character.toString((char) 224);
    private final String SPACE = Character.toString((char) 32);
    private final String GRAVE_E = Character.toString((char) 232);
    private final String CIRCUMFLEX_A = Character.toString((char) 226);
    private final String CIRCUMFLEX_E = Character.toString((char) 234);
    private final String CIRCUMFLEX_I = Character.toString((char) 238);
    private final String CIRCUMFLEX_O = Character.toString((char) 244);
    private final String CIRCUMFLEX_U = Character.toString((char) 251);

    /**
     * Order matters, because writeSpecialChar indexes this array with the second byte minus 0x30.
     * The pair 0x11 0x30 yields REGISTERED_SIGN and 0x11 0x3f yields CIRCUMFLEX_U.
     */
    private final String[] SPECIAL_CHARS = new String[]{
            REGISTERED_SIGN,
            DEGREE_SIGN,
            ONE_HALF_SIGN,
            INVERTED_QUESTION,
            TRADEMARK_SIGN,
            CENT_SIGN,
            POUND_SIGN,
            MUSIC_NOTE,
            GRAVE_A,
            SPACE,
            GRAVE_E,
            CIRCUMFLEX_A,
            CIRCUMFLEX_E,
            CIRCUMFLEX_I,
            CIRCUMFLEX_O,
            CIRCUMFLEX_U
    };

    private final int SPECIAL_CHAR_COUNT = SPECIAL_CHARS.length;

    /**
     * These are the substitutes writeBasicChar writes in place of certain byte values in printable
     * pairs.
     */
    private final String ACUTE_A = Character.toString((char) 225);
    private final String ACUTE_E = Character.toString((char) 233);
    private final String ACUTE_I = Character.toString((char) 237);
    private final String ACUTE_O = Character.toString((char) 243);
    private final String ACUTE_U = Character.toString((char) 250);
    private final String CEDILLA_C = Character.toString((char) 231);
    private final String TILDE_N_UPPER = Character.toString((char) 209);
    private final String TILDE_N = Character.toString((char) 241);
    private final String DIVIDE_SIGN = Character.toString((char) 247);
    private final String SOLID_BLOCK = Character.toString((char) 9608);
    /**
     * A fixed id/name table holding 0xfc as "en" and 0xfd as "es". selectChannel goes through it
     * to find a channel by name.
     */
    private ChannelList channelList;

    public Cc608Decoder(JalvilixCC608UI uiContext) {
        channelsById = new HashMap();
        channelList = new ChannelList();
        channelList.addEntry(CHANNEL1_CODE, "en");
        channelList.addEntry(CHANNEL2_CODE, "es");

        // one caption state per channel
        for (ChannelList.ChannelEntry channelEntry : (ArrayList<ChannelList.ChannelEntry>) channelList.getEntries()) {
            // All states share the parent layout, layouts and rows taken from uiContext. Casting
            // getContext() to Activity throws ClassCastException if the context is not an
            // Activity.
            channelsById.put(channelEntry.id, new CaptionState
                    ((Activity) uiContext.getContext(), channelEntry.id, uiContext.getParentLayout(),
                            uiContext.getLayouts(), uiContext.getRows()));
        }
        // This starts on channel 0xfc. No channel is deactivated here because activeChannel is
        // still null.
        selectChannelById(channelList.findChannelId("en"));
    }

    /**
     * Converts the id to a name and back through channelList. An id with no entry gives a null
     * name, which maps to id 0, so selectChannel then leaves activeChannel null.
     */
    private void selectChannelById(int channel) {
        selectChannel(channelList.findChannelName(channel));
    }

    /**
     * Only the active channel is swapped; for any other state this does nothing. Afterwards
     * displayedScreen is the one set active and hiddenScreen the inactive one.
     */
    private void swapScreens(CaptionState channel) {
        if (activeChannel == channel) {
            CaptionState.CaptionScreen temp = channel.hiddenScreen;

            channel.hiddenScreen = channel.displayedScreen;
            channel.displayedScreen = temp;
            channel.hiddenScreen.setActive(false);
            channel.displayedScreen.setActive(true);
        }
    }

    /**
     * Mode 2 writes into hiddenScreen, the screen swapScreens leaves inactive. Every other mode
     * writes into displayedScreen.
     */
    private void writeBasicChar(CaptionState channel, int c) {
        String str = null;
        // c arrives masked to 0–127. The listed codes are replaced by accented letters and
        // symbols, and every other value becomes the char with that code, so 0x41 gives "A".
        switch (c) {
            // A zero byte writes nothing, so a pair with one real character and a zero second byte
            // writes just that one character.
            case 0: {
                /* Ignore null */
                return;
            }
            case 42: {
                str = ACUTE_A;
                break;
            }
            case 92: {
                str = ACUTE_E;
                break;
            }
            case 94: {
                str = ACUTE_I;
                break;
            }
            case 95: {
                str = ACUTE_O;
                break;
            }
            case 96: {
                str = ACUTE_U;
                break;
            }
            case 123: {
                str = CEDILLA_C;
                break;
            }
            case 124: {
                str = DIVIDE_SIGN;
                break;
            }
            case 125: {
                str = TILDE_N_UPPER;
                break;
            }
            case 126: {
                str = TILDE_N;
                break;
            }
            case 127: {
                str = SOLID_BLOCK;
                break;
            }
            default: {
                str = Character.toString((char) c);
                break;
            }
        }
        if (channel.mode == 2) {
            channel.hiddenScreen.writeText(channel.cursorRow, str);
        } else {
            channel.displayedScreen.writeText(channel.cursorRow, str);
        }
    }

    private void handleControlPair(CaptionState channel, int c1, int c2) {
        // Dropping the top bit means 0x94 and 0x14 are treated alike.
        c1 = c1 & 0x7f;
        c2 = c2 & 0x7f;

        // An all-zero pair returns before the duplicate memory is touched. Padding between two
        // identical control pairs therefore does not stop the second one from being dropped.
        if ((c1 == 0) && (c2 == 0)) {
            return;
        }

        // Any first byte in 0x10–0x1f ends ignoring before dispatch, even if the pair is then
        // dropped as a duplicate.
        if ((c1 >= 0x10) && (c1 <= 0x1f)) {
            channel.ignoring = false;
        }
        // A nonzero c1 & 0x60 means c1 is at least 0x20, which makes this a printable pair.
        // Printable pairs bypass the duplicate check and leave lastControl1/2 unchanged.
        if ((c1 & 0x60) != 0) {
            writeCharPair(channel, c1, c2);
        } else {
            /* Drop dup codes */
            if ((channel.lastControl1 == c1) && (channel.lastControl2 == c2)) {
                // Resetting the memory means only every second identical copy is dropped. The
                // pairs 14 2c, 14 2c, 14 2c run the command twice: on the first and third copies.
                channel.lastControl2 = channel.lastControl1 = 0;
                return;
            }
            channel.lastControl1 = c1;
            channel.lastControl2 = c2;

            // Branch order settles overlaps. c1 0x11 or 0x19 with c2 below 0x40 is a space or
            // special char, and with c2 0x40–0x7f it falls to the preamble branch. 0x14, 0x15,
            // 0x1c and 0x1d reach handleMiscControl only with c2 below 0x40.
            if (((c1 == 0x11) || (c1 == 0x19)) && ((c2 >= 0x20) && (c2 <= 0x2f))) {
                // Every second byte in 0x20–0x2f produces the same single space.
                writeSpace(channel, c1, c2);
            } else if (((c1 == 0x11) || (c1 == 0x19)) && ((c2 >= 0x30) && (c2 <= 0x3f))) {
                writeSpecialChar(channel, c1, c2);

            } else if (((c1 >= 0x11) && (c1 <= 0x1f)) && ((c2 >= 0x40) && (c2 <= 0x7f))) {
                handlePreambleAddress(channel, c1, c2);
            } else if (((c1 == 0x17) || (c1 == 0x1f)) && ((c2 >= 0x21) && (c2 <= 0x23))) {
                writeTabs(channel, c1, c2);
            } else if (((c1 == 0x14) || (c1 == 0x1c) || (c1 == 0x15) || (c1 == 0x1d))) {
                handleMiscControl(channel, c1, c2);
            } else if ((c1 >= 0x01) && (c1 <= 0x0e)) {
                // c1 0x01–0x0e turns ignoring on, so writeCharPair discards the printable pairs
                // that follow until a qualifying c1 turns it off.
                channel.ignoring = true;
            }
            // This is checked after dispatch, so a 0x0f pair ends ignoring only if it was not
            // dropped as a duplicate.
            if (c1 == 0x0f) {
                channel.ignoring = false;
            }
        }
    }

    private void handleMiscControl(CaptionState channel, int c1, int c2) {
        final int idx = c2 - 0x20;

        // Callers reach here with c2 below 0x40, so idx spans -32 to 31. Anything outside 0–15 is
        // logged and ignored.
        if ((idx >= ROW_COUNT) || (idx < 0)) {
            AnvtLog.d(TAG, "%.3f [error-unknown bytes %02x %02x]idx:" + idx + " b1:" + c1 + " b2:" + c2);
            return;
        }

        // Only idx 0, 5–7 and 9–15 change state. idx 1–4 and 8 land in default and produce two log
        // lines.
        switch (idx) {
            case 0:
                // Entering mode 2 from another mode wipes both screens. Repeating this code while
                // already in mode 2 keeps the buffered text.
                if (channel.mode != 2) {
                    channel.hiddenScreen.clear();
                    channel.displayedScreen.clear();
                }
                channel.mode = 2;
                return;
            case 5:
            case 6:
            case 7:
                // Entering mode 1 wipes both screens, but changing depth while already in mode 1
                // keeps them. idx 5, 6 and 7 give rollUpRows 2, 3 and 4.
                if (channel.mode != 1) {
                    channel.hiddenScreen.clear();
                    channel.displayedScreen.clear();
                }

                channel.mode = 1;
                channel.rollUpRows = 2;
                if (idx == 6) {
                    channel.rollUpRows = 3;
                } else if (idx == 7) {
                    channel.rollUpRows = 4;
                }
                return;
            case 9:
                // Modes 3 and 4 are set without clearing either screen.
                channel.mode = 3;
                return;
            case 0xa:
            case 0xb:
                channel.mode = 4;
                return;
            case 0xc: {
                // This clears only displayedScreen, in any mode, so text already buffered in
                // hiddenScreen survives.
                channel.displayedScreen.clear();
                return;
            }
            case 0xd: {
                // This acts only in mode 1. With rollUpRows 3 the loop passes row 13 and then row
                // 14 to scrollRow and clearRow; with 2 it passes only row 14.
                if (channel.mode == 1) {
                    int i = channel.rollUpRows;
                    for (; i > 1; i--) {
                        channel.displayedScreen.scrollRow(ROW_LAST_INDEX - i + 1);
                        channel.displayedScreen.clearRow(ROW_LAST_INDEX - i + 1);
                    }
                }
                return;
            }
            case 0xe: {
                if (channel.mode == 2) {
                    channel.hiddenScreen.clear(); /* Force clear */
                }
                return;
            }
            case 0xf: {
                // In mode 2 the buffered hiddenScreen becomes the displayed one. In any other mode
                // both screens are cleared instead. Either way the channel ends in mode 2.
                if (channel.mode == 2) {
                    swapScreens(channel); /* Swap displayed and buffered screens */
                } else {
                    channel.hiddenScreen.clear();
                    channel.displayedScreen.clear();
                }
                channel.mode = 2;
                return;
            }
            default:
                AnvtLog.d(TAG, "Unknown mode");
                break;
        }
        // Only the default case reaches this line, since every other case returns.
        AnvtLog.d(TAG, "Unknown control code %02x %02x\n b1:" + c1 + " b2:" + c2);
    }

    private void writeTabs(CaptionState channel, int c1, int c2) {
        int i;
        // This writes c2 - 0x20 spaces, which is 1 to 3 for the second bytes dispatched here, into
        // the same screen writeBasicChar would choose.
        for (i = 0; i < (c2 - 0x20); i++) {
            if (channel.mode == 2) {
                channel.hiddenScreen.writeText(channel.cursorRow, " ");
            } else {
                channel.displayedScreen.writeText(channel.cursorRow, " ");
            }
        }
    }

    private void handlePreambleAddress(CaptionState channel, int c1, int c2) {
        // The low three bits of c1 become bits 1–3, and bit 5 of c2 becomes bit 0. For example,
        // 0x11 0x40 gives (0x22 & 0xe) | 0 = 2, and rowLookup[2] = 1, so the row is 0.
        int rowIndex = ((c1 << 1) & 0xe) | ((c2 >> 5) & 0x1);
        int row = rowLookup[rowIndex] - 1;
        if (row < 0) {
            row = 0;
        }
        if (row > ROW_MAX_INDEX) {
            row = ROW_MAX_INDEX;
        }
        int column;
        // Both halves of the second-byte range index the same table. 0x40 and 0x60 both give
        // column 0, and 0x52 and 0x72 both give index 18, which is column 4.
        if (c2 >= 0x60) {
            column = columnLookup[c2 - 0x60];
        } else {
            column = columnLookup[c2 - 0x40];
        }
        // roll-up captions always write to the bottom row
        if (channel.mode == 1) {
            row = ROW_MAX_INDEX;
        }
        int j;
        // The columns before the cursor are padded with spaces and '\0' is written at the cursor
        // column. cursorRow then directs later text to this row.
        if (channel.mode == 2) {
            for (j = 0; j < column; j++) {
                channel.hiddenScreen.writeChar(row, j, ' ');
            }
            channel.hiddenScreen.writeChar(row, column, '\0');
        } else {
            for (j = 0; j < column; j++) {
                channel.displayedScreen.writeChar(row, j, ' ');
            }
            channel.displayedScreen.writeChar(row, column, '\0');
        }
        channel.cursorRow = row;
    }

    private void writeSpecialChar(CaptionState channel, int c1, int c2) {
        int idx = c2 - 0x30;

        // From dispatch, c2 is 0x30–0x3f, so idx is 0–15, which matches SPECIAL_CHAR_COUNT of 16.
        if ((idx < 0) || (idx >= SPECIAL_CHAR_COUNT))
            return;

        if (channel.mode == 2) {
            channel.hiddenScreen.writeText(channel.cursorRow, SPECIAL_CHARS[idx]);
        } else {
            channel.displayedScreen.writeText(channel.cursorRow, SPECIAL_CHARS[idx]);
        }
    }

    private void writeSpace(CaptionState channel, int c1, int c2) {
        if (channel.mode == 2) {
            channel.hiddenScreen.writeText(channel.cursorRow, SPACE);
        } else {
            channel.displayedScreen.writeText(channel.cursorRow, SPACE);
        }
    }

    private void writeCharPair(CaptionState channel, int c1, int c2) {
        // Mode 0 and the ignoring flag both suppress printable text. c1 is written before c2, so
        // the pair keeps its order.
        if ((channel.mode == 0) || (channel.ignoring))
            return;

        writeBasicChar(channel, c1);
        writeBasicChar(channel, c2);
    }

    /**
     * This affects only the active channel, and other channels keep their screens. It does nothing
     * when no channel is active.
     */
    public void clearScreens() {
        if (activeChannel != null) {
            activeChannel.displayedScreen.clear();
            activeChannel.hiddenScreen.clear();
        }
    }

    /**
     * Each record is a channel byte (0xfc or 0xfd) followed by two data bytes. activeChannel must
     * be set. Other bytes advance the scan by one, and a record for the inactive channel is skipped
     * whole.
     */
    public void decode(byte[] data) {
        int[] ints = UtilityFunctions.convertArray(data);
        int len = ints.length;

        int index = 0;
        // Trace for fc a b fd c d with 0xfc active: index 0 reads fc, handles a b, and jumps to 3;
        // it then reads fd, skips c d, and stops at 6. A channel byte in the last two positions is
        // never read.
        while (index < (len - 2)) {
            int channelType = ints[index++];
            if ((channelType == CHANNEL1_CODE) || (channelType == CHANNEL2_CODE)) {
                if (activeChannel.getChannelId() == channelType)
                    handleControlPair(activeChannel, ints[index], ints[index + 1]);
                index += 2;
            }
        }
    }

    /**
     * An unknown name maps to id 0, which has no state. The previous channel is still deactivated,
     * activeChannel becomes null and false is returned.
     */
    public boolean selectChannel(String channel) {
        int channelId = channelList.findChannelId(channel);
        if (activeChannel != null)
            activeChannel.setActive(false);

        activeChannel = (CaptionState) channelsById.get(channelId);
        if (activeChannel == null)
            return false;

        activeChannel.setActive(true);

        return true;
    }
}
