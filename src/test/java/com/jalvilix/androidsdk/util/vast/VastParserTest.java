/*
 * Feeds literal or VastDocs-built XML through VastParser.getVast and checks both the model fields
 * and the JSON from toJson. parse turns the string into UTF-8 bytes and passes the redirect limit
 * and the multiple-ads flag straight through. ids flattens a result to 'pod ids | buffet ids', so
 * one string comparison checks both order and placement. The wrapper test runs a local HlsOrigin
 * so that redirects and their request counts are real. The locale test changes the JVM default and
 * restores it in finally.
 */
package com.jalvilix.androidsdk.util.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvilix.androidsdk.util.m3u8.HlsOrigin;
import com.jalvilix.androidsdk.util.vast.VastModels.Ad;
import com.jalvilix.androidsdk.util.vast.VastModels.Companion;
import com.jalvilix.androidsdk.util.vast.VastModels.CompanionAdsCreative;
import com.jalvilix.androidsdk.util.vast.VastModels.Icon;
import com.jalvilix.androidsdk.util.vast.VastModels.LinearCreative;
import com.jalvilix.androidsdk.util.vast.VastModels.MediaFile;
import com.jalvilix.androidsdk.util.vast.VastModels.NonLinear;
import com.jalvilix.androidsdk.util.vast.VastModels.NonLinearAdsCreative;
import com.jalvilix.androidsdk.util.vast.VastModels.TrackingEvent;
import com.jalvilix.androidsdk.util.vast.VastModels.Vast;
import com.jalvilix.androidsdk.util.vmap.VmapModels;
import com.jalvilix.androidsdk.util.vmap.VmapParser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * VastParser's rules: InLine and Wrapper ads, pods and buffet, the three kinds of creative, and
 * unknown tracking events.
 */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    /**
     * maxRedirects is the number of wrapper levels the parser may follow, as the wrapper test
     * shows.
     */
    private static Vast parse(String xml, int maxRedirects, boolean allowMultipleAds) {
        return VastParser.getVast(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), maxRedirects, allowMultipleAds);
    }

    private static String ids(Vast vast) {
        StringBuilder sb = new StringBuilder();
        // adPod may be null, while adBuffet is read without a null check. Pod s1, s2 with buffet
        // free gives 's1 s2 | free'; with no ads at all the result is '|'.
        if (vast.adPod != null) {
            for (Object o : vast.adPod) {
                sb.append(((Ad) o).id).append(' ');
            }
        }
        sb.append('|');
        for (Object o : vast.adBuffet) {
            sb.append(' ').append(((Ad) o).id);
        }
        return sb.toString().trim();
    }

    @Test
    public void inlineAdWithLinearCreative() throws Exception {
        String xml = "<VAST version=\"3.0\"><Ad id=\"a1\" sequence=\"1\"><InLine>"
                + "<AdSystem version=\"2.1\">Sys</AdSystem><AdTitle>Title</AdTitle><Description>D</Description>"
                + "<Advertiser>Adv</Advertiser><Pricing model=\"cpm\" currency=\"USD\">2.5</Pricing><Survey>http://s/</Survey>"
                + "<Error>http://e/</Error><Impression>http://h/imp</Impression>"
                + "<Creatives><Creative id=\"c1\" sequence=\"1\" AdID=\"x\" apiFramework=\"f\"><Linear skipoffset=\"25%\">"
                + "<Duration>00:00:30</Duration><AdParameters>p=1</AdParameters><TrackingEvents>"
                + "<Tracking event=\"start\">http://h/start</Tracking>"
                + "<Tracking event=\"otherAdInteraction\">http://h/other</Tracking>"
                + "<Tracking event=\"progress\" offset=\"00:00:05\">http://h/p5</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>http://h/ct</ClickThrough><ClickTracking>http://h/ctr</ClickTracking>"
                + "<CustomClick>http://h/cc</CustomClick></VideoClicks>"
                + "<MediaFiles><MediaFile id=\"m\" delivery=\"progressive\" type=\"video/mp4\" bitrate=\"500\" minBitrate=\"400\""
                + " maxBitrate=\"600\" width=\"640\" height=\"360\" scalable=\"true\" maintainAspectRatio=\"false\" codec=\"h264\">"
                + " http://h/a.mp4 </MediaFile></MediaFiles>"
                + "<Icons><Icon program=\"AdChoices\" width=\"20\" height=\"10\" xPosition=\"right\" yPosition=\"top\""
                + " duration=\"00:00:03\" offset=\"00:00:01\"><StaticResource creativeType=\"image/png\">http://h/i.png</StaticResource>"
                + "<IconClicks><IconClickThrough>http://h/ict</IconClickThrough><IconClickTracking>http://h/ictr</IconClickTracking>"
                + "</IconClicks><IconViewTracking>http://h/iv</IconViewTracking></Icon></Icons></Linear>"
                + "<CreativeExtensions><CreativeExtension type=\"t\"><x a=\"1\">v</x></CreativeExtension></CreativeExtensions></Creative>"
                + "</Creatives><Extensions><Extension type=\"e\"><y>w</y></Extension></Extensions></InLine></Ad></VAST>";
        // A redirect limit of 0 is enough for an InLine ad; sequence 1 puts it in the pod.
        Vast vast = parse(xml, 0, true);
        assertEquals("3.0", vast.version);
        Ad ad = (Ad) vast.adPod.get(0);
        // The pricing model comes back upper-cased. errors is a list, hence the brackets from its
        // toString.
        assertEquals("Sys 2.1 Title D Adv CPM USD 2.5 http://s/ [http://e/]", ad.adSystem.value + " " + ad.adSystem.version + " "
                + ad.adTitle + " " + ad.description + " " + ad.advertiser + " " + ad.pricing.model + " " + ad.pricing.currency
                + " " + ad.pricing.value + " " + ad.survey + " " + ad.errors);
        // Extension content is kept as re-serialized XML, which writes the child as '<y >w</y>'.
        assertEquals("e <y >w</y>", ((VastModels.Extension) ad.extensions.get(0)).type + " " + ((VastModels.Extension) ad.extensions.get(0)).value);

        LinearCreative lin = (LinearCreative) ad.creatives.get(0);
        // Duration is in milliseconds (30 s gives 30000), and the 25% skip offset becomes a
        // relative offset of 0.25.
        assertEquals("c1 1 x f 30000 p=1 0.25", lin.id + " " + lin.sequence + " " + lin.adId + " " + lin.apiFramework + " "
                + lin.duration + " " + lin.adParameters + " " + lin.skipOffset.relativeOffset);
        // The unknown event is skipped; progress keeps its offset.
        assertEquals(2, lin.trackingEvents.size());
        // Index 1 is the progress event, which follows start; its 00:00:05 offset is held as 5000
        // ms absolute.
        assertEquals(5000, ((TrackingEvent) lin.trackingEvents.get(1)).offset.absoluteOffset);
        // CustomClick URLs are kept apart from ClickTracking URLs.
        assertEquals("[http://h/ctr] [http://h/cc] t", lin.clickTracking + " " + lin.customClicks + " "
                + ((VastModels.Extension) lin.extensions.get(0)).type);
        MediaFile mf = (MediaFile) lin.mediaFiles.get(0);
        // Delivery is parsed into an enum, and the media URL is trimmed of the spaces around it in
        // the XML.
        assertEquals("m PROGRESSIVE 400-500-600 true false h264 http://h/a.mp4", mf.id + " " + mf.delivery + " " + mf.minBitrate + "-"
                + mf.bitrate + "-" + mf.maxBitrate + " " + mf.scalable + " " + mf.maintainAspectRatio + " " + mf.codec + " " + mf.url);
        Icon icon = (Icon) lin.icons.get(0);
        // Icon duration and offset are in milliseconds: 00:00:03 gives 3000 and 00:00:01 gives
        // 1000.
        assertEquals("AdChoices 20x10 right top 3000 1000 http://h/i.png http://h/ict [http://h/ictr] [http://h/iv]",
                icon.program + " " + icon.width + "x" + icon.height + " " + icon.xPosition + " " + icon.yPosition + " " + icon.duration
                        + " " + icon.offset + " " + ((VastModels.StaticResource) icon.resource).url + " " + icon.clickThrough + " "
                        + icon.clickTracking + " " + icon.viewTracking);

        // toJson gives one object per ad. Duration is in seconds, and tracking lists impressions
        // first, then linear events, click tracking and click-through. The custom click, the icon
        // and the bitrate range are left out, and org.json writes each '/' as '\/'.
        assertEquals("[{\"duration\":30,\"tracking\":[{\"type\":\"IMPRESSION\",\"url\":\"http:\\/\\/h\\/imp\"},"
                + "{\"type\":\"START\",\"url\":\"http:\\/\\/h\\/start\"},{\"type\":\"PROGRESS\",\"url\":\"http:\\/\\/h\\/p5\"},"
                + "{\"type\":\"CLICKTRACKING\",\"url\":\"http:\\/\\/h\\/ctr\"},{\"type\":\"CLICKTHROUGH\",\"url\":\"http:\\/\\/h\\/ct\"}],"
                + "\"companions\":[],\"ad_id\":\"a1\",\"media\":[{\"type\":\"video\\/mp4\",\"bitrate\":500,\"url\":\"http:\\/\\/h\\/a.mp4\","
                + "\"width\":640,\"height\":360}],\"ad_parameters\":\"p=1\"}]", vast.toJson().toString());
    }

    @Test
    public void companionAndNonLinearCreatives() {
        String xml = "<VAST version=\"3.0\"><Ad id=\"a\"><InLine><Creatives>"
                + "<Creative><CompanionAds required=\"any\"><Companion id=\"cp\" width=\"300\" height=\"250\" assetWidth=\"1\""
                + " assetHeight=\"2\" expandedWidth=\"3\" expandedHeight=\"4\" apiFramework=\"f\" adSlotID=\"slot\">"
                + "<HTMLResource><![CDATA[<b>hi</b>]]></HTMLResource><AdParameters>q</AdParameters><AltText>alt</AltText>"
                + "<CompanionClickThrough>http://h/cct</CompanionClickThrough><CompanionClickTracking>http://h/cctr</CompanionClickTracking>"
                + "<TrackingEvents><Tracking event=\"creativeView\">http://h/view</Tracking><Tracking event=\"start\">http://h/no</Tracking>"
                + "<Tracking event=\"bogus\">http://h/no2</Tracking></TrackingEvents></Companion></CompanionAds></Creative>"
                + "<Creative><NonLinearAds><NonLinear id=\"nl\" width=\"480\" height=\"60\" scalable=\"true\" minSuggestedDuration=\"00:00:10\">"
                + "<IFrameResource>http://h/frame</IFrameResource><NonLinearClickThrough>http://h/nct</NonLinearClickThrough>"
                + "<NonLinearClickTracking>http://h/nctr</NonLinearClickTracking></NonLinear>"
                + "<TrackingEvents><Tracking event=\"creativeView\">http://h/nview</Tracking></TrackingEvents></NonLinearAds></Creative>"
                + "</Creatives></InLine></Ad></VAST>";
        // With no sequence attribute, the ad lands in the buffet instead of the pod.
        Vast vast = parse(xml, 0, true);
        Ad ad = (Ad) vast.adBuffet.get(0);
        CompanionAdsCreative cac = (CompanionAdsCreative) ad.creatives.get(0);
        Companion c = (Companion) cac.companions.get(0);
        // Only creativeView becomes companion view tracking; the start and bogus events on the
        // companion are not kept there. An HTMLResource reports type HTML, and its CDATA text is
        // returned unescaped.
        assertEquals("ANY cp 300x250 1 2 3 4 f slot q alt [http://h/view] [http://h/cctr] HTML <b>hi</b>", cac.required + " " + c.id + " "
                + c.width + "x" + c.height + " " + c.assetWidth + " " + c.assetHeight + " " + c.expandedWidth + " " + c.expandedHeight + " "
                + c.apiFramework + " " + c.adSlotId + " " + c.adParameters + " " + c.altText + " " + c.viewTracking + " "
                + c.clickTracking + " " + c.getType() + " " + c.getContent());
        NonLinearAdsCreative nlc = (NonLinearAdsCreative) ad.creatives.get(1);
        NonLinear nl = (NonLinear) nlc.nonLinears.get(0);
        // minSuggestedDuration 00:00:10 is held as 10000 ms.
        assertEquals("nl 480x60 true 10000 http://h/frame", nl.id + " " + nl.width + "x" + nl.height + " " + nl.scalable + " "
                + nl.minSuggestedDuration + " " + ((VastModels.IFrameResource) nl.resource).url);

        JSONArray tracking = vast.toJson().optJSONObject(0).optJSONArray("tracking");
        // Tracking for this ad lists the companion's view, click tracking and click-through. Then
        // come the NonLinearAds creativeView and the non-linear's click tracking and
        // click-through.
        assertEquals("[{\"type\":\"VIEWTRACKING\",\"url\":\"http:\\/\\/h\\/view\"},{\"type\":\"CLICKTRACKING\",\"url\":\"http:\\/\\/h\\/cctr\"},"
                + "{\"type\":\"CLICKTHROUGH\",\"url\":\"http:\\/\\/h\\/cct\"},{\"type\":\"CREATIVEVIEW\",\"url\":\"http:\\/\\/h\\/nview\"},"
                + "{\"type\":\"CLICKTRACKING\",\"url\":\"http:\\/\\/h\\/nctr\"},{\"type\":\"CLICKTHROUGH\",\"url\":\"http:\\/\\/h\\/nct\"}]",
                tracking.toString());
        // With no Linear creative, the duration is 0.
        assertEquals(0.0, vast.toJson().optJSONObject(0).optDouble("duration"), 0);
    }

    @Test
    public void podIsSortedBuffetKeptApartAndOneAdWhenNotMultiple() {
        String b = "http://h";
        // Sequences 3, none, 1 and 2, in that order, exercise both the sorting and the pod/buffet
        // split.
        String xml = VastDocs.vast(VastDocs.inline(b, "s3", 3, 1, "video/mp4", b), VastDocs.inline(b, "free", 0, 1, "video/mp4", b),
                VastDocs.inline(b, "s1", 1, 1, "video/mp4", b), VastDocs.inline(b, "s2", 2, 1, "video/mp4", b));
        // With multiple ads allowed, the pod is sorted by sequence and the ad without a sequence
        // goes to the buffet.
        assertEquals("s1 s2 s3 | free", ids(parse(xml, 0, true)));
        // Without multiple ads, only the first pod ad after sorting is kept and the buffet is
        // emptied.
        assertEquals("s1 |", ids(parse(xml, 0, false)));
        // With no pod, the single ad kept is the first buffet ad.
        assertEquals("| free", ids(parse(VastDocs.vast(VastDocs.inline(b, "free", 0, 1, "video/mp4", b),
                VastDocs.inline(b, "free2", 0, 1, "video/mp4", b)), 0, false)));
        // A document without ads is a valid "no ad" answer; anything but VAST is not.
        Vast empty = parse("<VAST version=\"3.0\"><Error>http://h/noad</Error></VAST>", 0, true);
        assertEquals("http://h/noad |", empty.error + " " + ids(empty));
        // A root other than VAST, and unfinished XML, both give null rather than an empty result.
        assertNull(parse("<VMAP version=\"3.0\"/>", 0, true));
        assertNull(parse("<VAST version=\"3.0\"><Ad>", 0, true));
    }

    @Test
    public void wrapperIsFollowedWithinTheRedirectLimit() throws Exception {
        // origin serves the documents put on it and reports GETs per path through gets.
        HlsOrigin origin = new HlsOrigin();
        try {
            String base = origin.url("");
            origin.put("/inline.xml", VastDocs.vast(VastDocs.inline(base, "in", 0, 2, "video/mp4", base + "/in.mp4")));
            origin.put("/w1.xml", VastDocs.vast(VastDocs.wrapper(base, "w1", 0, origin.url("/inline.xml"))));
            // The chain runs w0 (sequence 4) to w1 to the inline ad 'in'. 'gone' points at a path
            // that was never put, so its fetch fails.
            String outer = VastDocs.vast(VastDocs.wrapper(base, "w0", 4, origin.url("/w1.xml")),
                    VastDocs.wrapper(base, "gone", 0, origin.url("/missing.xml")));

            // A limit of 2 allows exactly the two wrapper levels; the failed 'gone' chain drops
            // out without affecting 'in'.
            Vast vast = parse(outer, 2, true);
            assertEquals("in |", ids(vast));
            Ad ad = (Ad) vast.adPod.get(0);
            // The wrapper's sequence, impressions and linear tracking join the wrapped ad.
            assertEquals(4, ad.sequence);
            // Impressions run from the inline ad outward: its own, then w1's, then w0's.
            assertEquals(base + "/t/in/impression?cb=[CACHEBUSTING], " + base + "/t/w1/impression, " + base + "/t/w0/impression",
                    String.join(", ", ad.impressions));
            String tracking = vast.toJson().toString();
            assertTrue(tracking.contains("\\/t\\/w0\\/start") && tracking.contains("\\/t\\/w1\\/start"));
            // The missing document was requested once, so a failed fetch is not retried.
            assertEquals(1, origin.gets("/missing.xml"));

            // One redirect is not enough for two wrapper levels.
            assertEquals("|", ids(parse(outer, 1, true)));
            // Still one request in total: with limit 1 the parser fetches w1 but stops before
            // inline.xml, so only the first parse fetched it.
            assertEquals(1, origin.gets("/inline.xml"));
            // With limit 0, no wrapper is followed.
            assertFalse(ids(parse(outer, 0, true)).contains("in"));
        } finally {
            origin.stop();
        }
    }

    /** A break dropped for an unknown tracking event leaves the later breaks; a missing event is no fault. */
    @Test
    public void vmapKeepsTheBreaksAfterADroppedOne() {
        String v = VastDocs.vast(VastDocs.inline("http://h", "a", 0, 1, "video/mp4", "http://h/a.mp4"));
        // There are four breaks: start, 5 s, 10 s and end. The first regex renames the 5 s break's
        // breakStart event to bogus, and the second strips the 10 s break's event attribute. The
        // lazy .*? stops at the first breakStart after the matched AdBreak, which is that break's
        // own. It works without DOTALL because the document is on one line.
        String xml = VastDocs.vmap("start", v, "00:00:05", v, "00:00:10", v, "end", v)
                .replaceFirst("(AdBreak timeOffset=\"00:00:05\".*?)event=\"breakStart\"", "$1event=\"bogus\"")
                .replaceFirst("(AdBreak timeOffset=\"00:00:10\".*?)event=\"breakStart\"", "$1");
        VmapModels.Vmap vmap = VmapParser.getVmap(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        StringBuilder offsets = new StringBuilder();
        for (Object o : vmap.adBreaks) {
            offsets.append(((VmapModels.AdBreak) o).timeOffset).append(' ');
        }
        // Only the break with the unknown event is dropped.
        assertEquals("start 00:00:10 end", offsets.toString().trim());
    }

    @Test
    public void enumNamesReadUnderTurkishLocaleAndEmptyPercentGivesDefault() {
        Locale locale = Locale.getDefault();
        // Under tr-TR, default-locale upper-casing maps 'i' to a dotted capital. So
        // 'firstQuartile' and 'streaming' match their enum names only if parse upper-cases without
        // regard to locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(VastModels.TrackingType.FIRSTQUARTILE, VastModels.TrackingType.parse("firstQuartile", true));
            assertEquals(VastModels.MediaFileDelivery.STREAMING, VastModels.MediaFileDelivery.parse("streaming", true));
        } finally {
            // Restoring the locale keeps the change from leaking into other tests in the same JVM.
            Locale.setDefault(locale);
        }
        // An empty percent string yields NaN, not 0.
        assertTrue(Double.isNaN(VastHelpers.percentStringToDouble("", false)));
    }
}
