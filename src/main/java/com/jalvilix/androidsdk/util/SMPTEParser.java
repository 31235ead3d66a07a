/*
 * Turns a TTML caption stream into timed caption events in two passes. readCues walks the elements
 * with a namespace-aware pull parser, keeping a stack of resolved spans so that every p gets
 * absolute begin and end times in ms. toEvents then merges overlapping cues into the text shown
 * between successive change times. Time expressions go through parseTime with the frame, sub-frame
 * and tick rates taken from the tt element, so those rates are read before any time on tt or its
 * descendants.
 */
package com.jalvilix.androidsdk.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SMPTE-TT (TTML) captions into the list that ClosedCaptionManager plays for VOD.
 *
 * The list holds EVENT_CC TimedEvents in time order, in pairs: at each time the shown text changes
 * there is a clear ("") followed by the text then shown ("" when no cue is active). The first pair
 * is at 0 ms. ClosedCaptionManager.seekTo counts the event at its cue index as already shown and
 * lands a seek on an even index, so each change keeps both of its events at the same time: a seek
 * to 5000 ms lands on the first pair at or after 5000 ms and prints its text when playback reaches it.
 */
public class SMPTEParser {
    private static final String TAG = SMPTEParser.class.getSimpleName();

    /** hh:mm:ss, hh:mm:ss.fraction or hh:mm:ss:frames[.subframes]. */
    private static final Pattern CLOCK_TIME = Pattern
            .compile("^(\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)(?::(\\d+)(?:\\.(\\d+))?)?$");
    /** A count with a metric: 1.5s, 500ms, 2m, 1h, 30f (frames) or 90000t (ticks). */
    private static final Pattern OFFSET_TIME = Pattern
            .compile("^(\\d+(?:\\.\\d+)?)(h|ms|m|s|f|t)$");

    /**
     * Frame, sub-frame and tick rates from the tt element's ttp: parameters, with TTML's defaults:
     * 30 frames a second, one sub-frame, and frameRate x subFrameRate ticks when a frame rate is
     * given (1 otherwise).
     */
    static class Rates {
        /**
         * Frames per second; multiplied by frameRateMultiplier when one is given.
         */
        double frameRate = 30;
        double subFrameRate = 1;
        /**
         * With neither tickRate nor frameRate it stays 1, so "90000t" means 90000 seconds:
         * 90,000,000 ms.
         */
        double tickRate = 1;
    }

    /** One p element: its active interval in ms and its text. */
    private static class Cue {
        /**
         * begin is inclusive and end exclusive in toEvents; end is Long.MAX_VALUE when no element
         * up the tree gave an end or dur.
         */
        final long begin;
        final long end;
        final String text;

        Cue(long begin, long end, String text) {
            this.begin = begin;
            this.end = end;
            this.text = text;
        }
    }

    /**
     * Parses the document and closes the stream. Returns null when the document cannot be read.
     */
    public static List getSmpteCaptions(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName and getAttributeName return local names, so "tt:p"
            // compares as "p".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            return toEvents(readCues(parser));
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            // A bad time or rate value throws NumberFormatException and drops the whole document,
            // not just that cue.
            AnvtLog.e(TAG, "Cannot read SMPTE-TT captions: " + e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }

    /**
     * Each element's begin is relative to its parent's begin (TTML's parallel timing), its end is
     * its parent-relative end or begin + dur, and no end reaches past the parent's end.
     */
    private static List<Cue> readCues(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Cue> cues = new ArrayList<Cue>();
        Rates rates = new Rates();
        // begin and end in ms of each open element, innermost last
        ArrayList<long[]> spans = new ArrayList<long[]>();
        // Non-null exactly while inside a p; text events outside a p are ignored.
        StringBuilder text = null;
        // The p's own span array; it stays readable at the p's end tag after being popped from
        // spans.
        long[] cue = null;

        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("tt")) {
                    // The rates replace the defaults before the tt element's own begin, end and
                    // dur are parsed just below.
                    rates = readRates(parser);
                }
                // Top-level elements get the span 0 to Long.MAX_VALUE, so their times are absolute
                // and unbounded.
                long[] parent = spans.isEmpty() ? new long[]{0, Long.MAX_VALUE} : spans.get(spans.size() - 1);
                String begin = attribute(parser, "begin");
                String end = attribute(parser, "end");
                String dur = attribute(parser, "dur");
                // Example: a div with begin 10s holding a p with begin 2s and dur 3s gives b 12000
                // and e min(div end, 15000).
                long b = parent[0] + (begin == null ? 0 : parseTime(begin, rates));
                long e = parent[1];
                if (end != null) {
                    // end counts from the parent's begin: under a parent spanning 10000 to 20000,
                    // end "15s" gives min(20000, 25000) = 20000.
                    e = Math.min(e, parent[0] + parseTime(end, rates));
                } else if (dur != null) {
                    e = Math.min(e, b + parseTime(dur, rates));
                }
                // Every start tag pushes a span, br and span included, and every end tag pops one,
                // so the top of the stack is always the open element.
                spans.add(new long[]{b, e});

                if (name.equals("p")) {
                    text = new StringBuilder();
                    cue = spans.get(spans.size() - 1);
                } else if (name.equals("br") && text != null) {
                    text.append('\n');
                }
            } else if (type == XmlPullParser.TEXT && text != null) {
                // Line breaks come only from br; white space in the source is one space.
                text.append(parser.getText().replaceAll("\\s+", " "));
            } else if (type == XmlPullParser.END_TAG) {
                spans.remove(spans.size() - 1);
                if (parser.getName().equals("p") && text != null) {
                    String t = normalise(text.toString());
                    // Cues with no text after normalising, or with begin not before end, are
                    // dropped.
                    if (t.length() > 0 && cue[0] < cue[1]) {
                        cues.add(new Cue(cue[0], cue[1], t));
                    }
                    text = null;
                }
            }
        }
        return cues;
    }

    /**
     * Builds the pairs: one at 0 ms, then one at every begin or end where the shown text (the texts
     * of all active cues, one per line, in document order) changes.
     */
    private static List toEvents(List<Cue> cues) {
        TreeSet<Long> times = new TreeSet<Long>();
        // 0 is always a change time, so the list starts with a pair at 0 ms even before the first
        // cue.
        times.add(0L);
        for (Cue c : cues) {
            times.add(c.begin);
            // An open-ended cue adds no end time; it stays shown to the end.
            if (c.end != Long.MAX_VALUE) {
                times.add(c.end);
            }
        }

        List events = new ArrayList();
        String shown = null;
        for (long t : times) {
            StringBuilder sb = new StringBuilder();
            for (Cue c : cues) {
                // Example: A from 1000 to 4000 "Hi" and B from 2000 to 3000 "There" give times 0,
                // 1000, 2000, 3000 and 4000 with texts "", "Hi", "Hi\nThere", "Hi" and "", each as
                // a pair.
                if (c.begin <= t && t < c.end) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(c.text);
                }
            }
            String text = sb.toString();
            // shown starts null, so the pair at 0 is always emitted; a time whose text equals the
            // last shown one, such as one cue ending as an identical one begins, emits nothing.
            if (!text.equals(shown)) {
                TimedEvent clear = new TimedEvent(t, TimedEvent.MetadataType.EVENT_CC);
                clear.addString("caption", "");
                TimedEvent print = new TimedEvent(t, TimedEvent.MetadataType.EVENT_CC);
                print.addString("caption", text);
                events.add(clear);
                events.add(print);
                shown = text;
            }
        }
        return events;
    }

    /**
     * Reads ttp:frameRate, ttp:frameRateMultiplier ("numerator denominator"), ttp:subFrameRate and
     * ttp:tickRate.
     */
    private static Rates readRates(XmlPullParser parser) {
        Rates rates = new Rates();
        String frameRate = attribute(parser, "frameRate");
        String multiplier = attribute(parser, "frameRateMultiplier");
        String subFrameRate = attribute(parser, "subFrameRate");
        String tickRate = attribute(parser, "tickRate");
        if (frameRate != null) {
            rates.frameRate = Double.parseDouble(frameRate.trim());
        }
        if (multiplier != null) {
            String[] parts = multiplier.trim().split("\\s+");
            // Example: frameRate 30 with multiplier "1000 1001" gives 30 x 1000 / 1001, about
            // 29.97.
            rates.frameRate = rates.frameRate * Double.parseDouble(parts[0]) / Double.parseDouble(parts[1]);
        }
        if (subFrameRate != null) {
            rates.subFrameRate = Double.parseDouble(subFrameRate.trim());
        }
        if (tickRate != null) {
            rates.tickRate = Double.parseDouble(tickRate.trim());
        } else if (frameRate != null) {
            // Ticks follow the multiplied frame rate: frameRate 25 with no sub-frame rate gives 25
            // ticks a second. A multiplier alone leaves tickRate at 1.
            rates.tickRate = rates.frameRate * rates.subFrameRate;
        }
        return rates;
    }

    /**
     * A TTML time expression in ms, rounded. For example "00:00:01.500", "00:00:01:15" at 30
     * frames a second and "1.5s" all give 1500. Throws NumberFormatException for anything else.
     */
    static long parseTime(String value, Rates rates) {
        String v = value.trim();
        Matcher m = CLOCK_TIME.matcher(v);
        if (m.matches()) {
            double ms = Long.parseLong(m.group(1)) * 3600000.0
                    + Long.parseLong(m.group(2)) * 60000.0
                    + Double.parseDouble(m.group(3)) * 1000.0;
            if (m.group(4) != null) {
                // At 25 frames a second, a frames field of 10 adds 400 ms.
                ms += Long.parseLong(m.group(4)) * 1000.0 / rates.frameRate;
            }
            if (m.group(5) != null) {
                // Sub-frames divide by frameRate x subFrameRate: at 30 and 2, "00:00:00:00.1" adds
                // 1000 / 60 ms and rounds to 17.
                ms += Long.parseLong(m.group(5)) * 1000.0 / (rates.frameRate * rates.subFrameRate);
            }
            return Math.round(ms);
        }
        m = OFFSET_TIME.matcher(v);
        if (m.matches()) {
            double count = Double.parseDouble(m.group(1));
            String metric = m.group(2);
            double ms;
            if (metric.equals("h")) {
                ms = count * 3600000.0;
            } else if (metric.equals("m")) {
                ms = count * 60000.0;
            } else if (metric.equals("s")) {
                ms = count * 1000.0;
            } else if (metric.equals("ms")) {
                ms = count;
            } else if (metric.equals("f")) {
                ms = count * 1000.0 / rates.frameRate;
            } else {
                ms = count * 1000.0 / rates.tickRate;
            }
            return Math.round(ms);
        }
        throw new NumberFormatException("Not a TTML time: " + value);
    }

    /** An attribute by local name, in whichever namespace it is written. */
    private static String attribute(XmlPullParser parser, String name) {
        // The first attribute with the name wins, whatever its namespace.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * TTML's default white space handling: runs of white space are already single spaces, and here
     * each line (split at br) is trimmed.
     */
    private static String normalise(String raw) {
        // The limit -1 keeps trailing empty lines, and a blank first line adds no separator: "
        // Hello \n world " becomes "Hello\nworld".
        String[] lines = raw.split("\n", -1);
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line.trim());
        }
        // The last trim drops a line break left by a trailing br.
        return sb.toString().trim();
    }
}
