/*
 * Checks Cc608Decoder against a JalvilixCC608UI grid created in a Robolectric activity. Each test
 * builds a byte array of 3-byte triplets (channel byte, then two parity-set data bytes) through
 * decode(). It passes the array to the decoder in one call and then reads back row texts or layout
 * visibility from the grid. The grid and the decoder are recreated before every test, so captions
 * never carry over.
 */
package com.jalvilix.androidsdk.player.caption;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.jalvilix.androidsdk.player.JalvilixCC608UI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * The decoder's rules on small 608 byte inputs, read back from the grid's rows. Every data byte is
 * sent with odd parity, as in a stream, so each test also covers the parity strip.
 */
@RunWith(RobolectricTestRunner.class)
public class Cc608DecoderTest {

    private static final int[] RCL = {0x14, 0x20}; // resume caption loading (pop-on)
    private static final int[] RU2 = {0x14, 0x25}; // roll-up, two rows
    private static final int[] RU3 = {0x14, 0x26}; // roll-up, three rows
    private static final int[] CR = {0x14, 0x2d};  // carriage return
    private static final int[] EDM = {0x14, 0x2c}; // erase displayed memory
    private static final int[] ENM = {0x14, 0x2e}; // erase non-displayed memory
    private static final int[] EOC = {0x14, 0x2f}; // end of caption (swap)
    private static final int[] ROW15 = {0x14, 0x60}; // preamble: row 15 (index 14), column 0
    private static final int[] ROW1_COL8 = {0x11, 0x54}; // preamble: row 1 (index 0), column 8

    private JalvilixCC608UI grid;
    private Cc608Decoder decoder;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new JalvilixCC608UI(activity);
        decoder = new Cc608Decoder(grid);
    }

    /** Odd parity in bit 7, which the decoder must strip. */
    private static int parity(int b) {
        // For example 0x14 has two set bits and becomes 0x94, while 0x20 has one and stays 0x20.
        return Integer.bitCount(b) % 2 == 0 ? b | 0x80 : b;
    }

    /**
     * Channel-1 triplets of the given pairs; a string gives one text pair per two characters. As
     * encoders do, each control pair is sent twice, and the decoder drops the repeat.
     */
    private void send(Object... pairs) {
        decode(0xfc, true, pairs);
    }

    /** Each control pair once. */
    private void sendOnce(Object... pairs) {
        decode(0xfc, false, pairs);
    }

    private void decode(int channel, boolean twice, Object... pairs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : pairs) {
            int[] bytes;
            if (p instanceof String) {
                String s = (String) p;
                // An odd-length string gets a trailing 0 so it fills whole pairs; "BYE" becomes
                // four bytes.
                bytes = new int[s.length() + s.length() % 2];
                for (int i = 0; i < s.length(); i++) {
                    bytes[i] = s.charAt(i);
                }
            } else {
                int[] pair = (int[]) p;
                // When twice is false the pair array is used as given, two bytes and one triplet.
                bytes = twice ? new int[]{pair[0], pair[1], pair[0], pair[1]} : pair;
            }
            for (int i = 0; i < bytes.length; i += 2) {
                // Every pair is written as one triplet behind the channel byte, 0xfc for channel 1
                // in send.
                out.write(channel);
                out.write(parity(bytes[i]));
                out.write(parity(bytes[i + 1]));
            }
        }
        decoder.decode(out.toByteArray());
    }

    private String row(int i) {
        return grid.getRows()[i].getText().toString();
    }

    @Test
    public void popOnTextIsBufferedUntilEndOfCaptionThenSwapped() {
        // Pop-on text goes to the hidden buffer, so row 14 stays empty until EOC.
        send(RCL, ROW15, "HELLO");
        assertEquals("", row(14));
        send(EOC);
        assertEquals("HELLO", row(14));
        assertEquals(View.VISIBLE, grid.getLayouts()[14].getVisibility());

        // The next caption is built in the other buffer while HELLO stays up; its swap replaces it.
        send(ENM, RCL, ROW1_COL8, "BYE");
        assertEquals("HELLO", row(14));
        send(EOC);
        assertEquals("", row(14));
        // After the swap the row that held HELLO is empty and its layout is hidden.
        assertEquals(View.INVISIBLE, grid.getLayouts()[14].getVisibility());
        assertEquals("BYE", row(0));
    }

    @Test
    public void rollUpWritesTheBottomRowAndScrollsOnCarriageReturn() {
        // Roll-up text shows at once, on the bottom row whatever row the preamble names.
        send(RU2, ROW1_COL8, "AB");
        assertEquals("AB", row(14));
        send(CR, "CD");
        assertEquals("AB", row(13));
        assertEquals("CD", row(14));
        // Two rows deep: the oldest row drops off.
        send(CR);
        // Row 12 held nothing, since only two rows roll and AB has already scrolled off.
        assertEquals("", row(12));
        assertEquals("CD", row(13));
        assertEquals("", row(14));

        send(RU3, ROW15, "EF", CR, "GH", CR, "IJ");
        assertEquals("EF", row(12));
        assertEquals("GH", row(13));
        assertEquals("IJ", row(14));
    }

    @Test
    public void eraseCodesClearTheShownAndTheBufferedMemory() {
        // A shown roll-up row, which EDM must erase.
        send(RU2, ROW15, "AB");
        send(EDM);
        assertEquals("", row(14));

        // XY is loaded into the hidden buffer and erased by ENM before EOC, so the swap shows
        // nothing.
        send(RCL, ROW15, "XY", ENM, EOC);
        assertEquals("", row(14));
    }

    /** Find 10: a row filled to its last cell leaves nothing behind in the next rows drawn. */
    @Test
    public void aFullRowLeavesNoCharacterInTheRowsDrawnAfterIt() {
        StringBuilder full = new StringBuilder();
        // 130 characters, far more than one caption row holds, so writing runs into the row's last
        // cell.
        for (int i = 0; i < 130; i++) {
            full.append('A');
        }
        // Sent as 65 text pairs after the roll-up and preamble codes.
        send(RU2, ROW15, full.toString());
        send(EDM);
        assertEquals("", row(0));
    }

    @Test
    public void controlCodeRules() {
        // A repeated control pair is dropped once; a third copy acts again.
        sendOnce(RU3, ROW15, "AB", CR, CR, CR, "CD");
        assertEquals("AB", row(12));
        assertEquals("", row(13));
        assertEquals("CD", row(14));
        // Special characters, tabs and the mid-row space.
        send(EDM, ROW15, new int[]{0x11, 0x37}, new int[]{0x17, 0x22}, "x", new int[]{0x11, 0x20}, "y");
        // The note comes from the special-character pair and the two spaces from the tab pair; the
        // space between x and y is the mid-row code.
        assertEquals("\u266a  x y", row(14));
        // A first byte of 0x01-0x0e starts ignoring text; 0x0f ends it.
        send(EDM, new int[]{0x01, 0x02}, "NO", new int[]{0x0f, 0x01}, "OK");
        assertEquals("OK", row(14));
        // Channel 2 is not the active channel.
        decode(0xfd, true, EDM);
        assertEquals("OK", row(14));
    }
}
