/*
 * Builds VAST and VMAP XML as plain strings for parser and player tests. inline and wrapper each
 * return one Ad element, and vast wraps any number of them in a VAST 3.0 root. vmap embeds
 * finished VAST documents as ad breaks, so calls nest as vmap(offset, vast(inline(...),
 * wrapper(...))).
 */
package com.jalvilix.androidsdk.util.vast;

/**
 * Small VAST 3.0 and VMAP 1.0 documents for the ad tests. Tracking URLs are
 * {@code base + "/t/<ad id>/<event>"}, so a local server's request counts show which fired.
 */
public final class VastDocs {

    private VastDocs() {
    }

    /**
     * An InLine ad: a Linear creative (skip offset, duration, the player's tracking events,
     * click-through and click tracking, one media file) and a CompanionAds creative.
     *
     * @param sequence the Ad's sequence attribute, or 0 for none
     */
    public static String inline(String base, String id, int sequence, int seconds, String mediaType, String mediaUrl) {
        // Every tracking URL of this ad starts with this prefix; adding an event name gives, for
        // example, base/t/a1/start.
        String t = base + "/t/" + id + "/";
        StringBuilder events = new StringBuilder();
        // Each event's URL ends in the event's own name, so a hit count for that path shows the
        // event fired.
        for (String e : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume"}) {
            events.append("<Tracking event=\"").append(e).append("\"><![CDATA[").append(t).append(e).append("]]></Tracking>");
        }
        // A sequence of 0 or less omits the attribute, and the parser tests rely on that to put
        // such ads in the buffet. The duration is written as 00:00:0 followed by seconds, so only
        // 0 to 9 give a well-formed time. The impression URL keeps the [CACHEBUSTING] macro as
        // literal text.
        return "<Ad id=\"" + id + "\"" + (sequence > 0 ? " sequence=\"" + sequence + "\"" : "") + "><InLine>"
                + "<AdSystem version=\"1\">Local</AdSystem><AdTitle>" + id + "</AdTitle>"
                + "<Impression>" + t + "impression?cb=[CACHEBUSTING]</Impression>"
                + "<Creatives><Creative id=\"c-" + id + "\"><Linear skipoffset=\"00:00:01\">"
                + "<Duration>00:00:0" + seconds + "</Duration><TrackingEvents>" + events + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough>http://click.example/" + id + "</ClickThrough>"
                + "<ClickTracking>" + t + "click</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"" + mediaType
                + "\" bitrate=\"500\" width=\"640\" height=\"360\">" + mediaUrl + "</MediaFile></MediaFiles>"
                + "</Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<StaticResource creativeType=\"image/png\">" + base + "/" + id + ".png</StaticResource>"
                + "<CompanionClickThrough>http://click.example/" + id + "/companion</CompanionClickThrough>"
                + "<CompanionClickTracking>" + t + "companionClick</CompanionClickTracking>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad>";
    }

    /** A Wrapper ad pointing at tagUrl, with its own impression and start tracking. */
    public static String wrapper(String base, String id, int sequence, String tagUrl) {
        // The wrapper has no media, only an impression and a start event; the parser tests expect
        // these merged into the ad resolved from tagUrl.
        String t = base + "/t/" + id + "/";
        return "<Ad id=\"" + id + "\"" + (sequence > 0 ? " sequence=\"" + sequence + "\"" : "") + "><Wrapper>"
                + "<AdSystem>Local</AdSystem><VASTAdTagURI><![CDATA[" + tagUrl + "]]></VASTAdTagURI>"
                + "<Impression>" + t + "impression</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">" + t + "start</Tracking></TrackingEvents></Linear></Creative></Creatives>"
                + "</Wrapper></Ad>";
    }

    public static String vast(String... ads) {
        // Ads are concatenated with no separator; with no arguments the result is an empty VAST,
        // the no-ad answer.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">");
        for (String ad : ads) {
            sb.append(ad);
        }
        return sb.append("</VAST>").toString();
    }

    /** A VMAP document with one break per {timeOffset, VAST document} pair. */
    public static String vmap(String... offsetsAndVast) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/vmap-1.0\" version=\"1.0\">");
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        // Break and source ids follow the pair index: b0/s0, b1/s1 and so on.
        for (int i = 0; i < offsetsAndVast.length; i += 2) {
            // The embedded VAST loses its XML declaration and the newline after it, since a
            // declaration cannot sit inside VASTAdData. This leaves the whole VMAP on one line,
            // which the tests' regexes rely on. Each break gets a breakStart tracking URL ending
            // in its index.
            sb.append("<vmap:AdBreak timeOffset=\"").append(offsetsAndVast[i]).append("\" breakType=\"linear\" breakId=\"b")
                    .append(i / 2).append("\"><vmap:AdSource id=\"s").append(i / 2)
                    .append("\" allowMultipleAds=\"true\" followRedirects=\"true\"><vmap:VASTAdData>")
                    .append(offsetsAndVast[i + 1].replaceFirst("<\\?xml[^>]*>\\n", ""))
                    .append("</vmap:VASTAdData></vmap:AdSource><vmap:TrackingEvents><vmap:Tracking event=\"breakStart\">http://t.example/")
                    .append(i / 2).append("</vmap:Tracking></vmap:TrackingEvents></vmap:AdBreak>");
        }
        return sb.append("</vmap:VMAP>").toString();
    }
}
