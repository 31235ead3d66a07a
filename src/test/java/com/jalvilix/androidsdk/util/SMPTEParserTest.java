/*
 * Tests SMPTEParser, which turns a TTML document into TimedEvents of type EVENT_CC, each with a
 * time in ms and a caption string. parse wraps a body in a tt root carrying the caller's
 * attributes, and describe flattens the events to time=caption strings so that whole sequences
 * compare at once. timeExpressions also calls parseTime directly with a default Rates.
 */
package com.jalvilix.androidsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** SMPTE-TT documents into the caption list that ClosedCaptionManager plays. */
@RunWith(RobolectricTestRunner.class)
public class SMPTEParserTest {

    private static List parse(String ttAttributes, String body) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\" "
                + ttAttributes + "><head/><body>" + body + "</body></tt>";
        return SMPTEParser.getSmpteCaptions(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Each event as time=caption. */
    private static List<String> describe(List events) {
        List<String> out = new ArrayList<String>();
        for (Object o : events) {
            TimedEvent e = (TimedEvent) o;
            // Every event must be a caption event, or describe fails the test.
            assertEquals(TimedEvent.MetadataType.EVENT_CC, e.getType());
            out.add(e.getTime() + "=" + e.getString("caption"));
        }
        return out;
    }

    @Test
    public void cuesBecomeClearAndTextPairsAtEachChangeOfTheShownText() {
        List events = parse("", "<div>"
                + "<p begin=\"00:00:01.000\" end=\"00:00:02.000\">One\n   <span>line</span><br/> two </p>"
                + "<p begin=\"00:00:02.000\" end=\"00:00:04.000\">Next</p>"
                + "<p begin=\"00:00:03.000\" dur=\"2s\">Over</p>"
                + "</div>");
        List<String> expected = new ArrayList<String>();
        // Each change gives an empty clear and then the new text at the same time: clears at 0, at
        // 1000 the first cue with its whitespace collapsed and br as a newline, at 3000 both
        // overlapping cues joined by a newline, at 4000 only Over, and at 5000 (3 s plus dur 2s)
        // nothing.
        for (String s : new String[]{"0=", "0=", "1000=", "1000=One line\ntwo", "2000=", "2000=Next",
                "3000=", "3000=Next\nOver", "4000=", "4000=Over", "5000=", "5000="}) {
            expected.add(s);
        }
        assertEquals(expected, describe(events));
    }

    @Test
    public void timeExpressions() {
        SMPTEParser.Rates rates = new SMPTEParser.Rates();
        // 01:02:03.5 is 3600000 + 120000 + 3000 + 500 = 3723500 ms.
        assertEquals(3723500, SMPTEParser.parseTime("01:02:03.5", rates));
        // Four fields are hh:mm:ss:frames; 15 frames giving 500 ms, like 60f giving 2000 below,
        // means the default Rates counts 30 frames a second.
        assertEquals(1500, SMPTEParser.parseTime("00:00:01:15", rates));
        assertEquals(5400000, SMPTEParser.parseTime("1.5h", rates));
        assertEquals(120000, SMPTEParser.parseTime("2m", rates));
        assertEquals(250, SMPTEParser.parseTime("250ms", rates));
        assertEquals(2000, SMPTEParser.parseTime("60f", rates));

        // Rates come from the tt element: 25 frames a second, 10 ticks a second; times nest in
        // their parent's begin.
        List events = parse("ttp:frameRate=\"25\" ttp:tickRate=\"10\"",
                "<div begin=\"10s\"><p begin=\"00:00:01:05\" end=\"15t\">A</p></div>");
        // The begin is the div's 10 s plus 1 s plus 5 frames at 25 a second (200 ms) = 11200;
        // index 3 comes after the opening clear pair and the clear at the cue's start.
        assertEquals("11200=A", describe(events).get(3));
        // The end of 15 ticks at 10 a second is 1500 ms, added to the div's 10 s to give 11500.
        assertEquals("11500=", describe(events).get(5));
    }

    @Test
    public void anUnreadableTimeGivesNull() {
        // One time that parseTime cannot read makes the whole result null rather than a partial
        // list.
        assertNull(parse("", "<p begin=\"soon\" end=\"1s\">A</p>"));
    }
}
