/*
 * Checks that ad documents served from a local HlsOrigin become lists of ad Playables:
 * VMAPPlayableList.createNew reads a VMAP of timed breaks, and VastPlayableList.createNew reads a
 * VAST document and follows its wrappers. Each test puts XML built by VastDocs under paths, passes
 * the document's URL to the list factory, and compares the whole result with the one-line
 * rendering from describe. setUp starts a fresh origin for every test and tearDown stops it, so
 * served paths and GET counts never carry over between tests.
 */
package com.jalvilix.androidsdk.player.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilix.androidsdk.util.m3u8.HlsOrigin;
import com.jalvilix.androidsdk.util.vast.VastDocs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Issue 7, jobs 1 and 2: VMAP and VAST documents served on this machine become ad Playables.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPlaylistTest {

    private HlsOrigin origin;
    private String base;

    @Before
    public void setUp() throws Exception {
        origin = new HlsOrigin();
        base = origin.url("");
    }

    @After
    public void tearDown() {
        origin.stop();
    }

    /**
     * Builds an inline ad whose media file lies on the origin at /<id>.mp4, so describe can show
     * each id next to its own path; the other arguments go to VastDocs as they stand.
     */
    private String ad(String id, int sequence) {
        return VastDocs.inline(base, id, sequence, 2, "video/mp4", base + "/" + id + ".mp4");
    }

    /**
     * Renders each Playable as adID=path and appends ! to any that is not both an ad and VOD, so
     * one string check covers ids, order, media paths and kind; two good ads give "p1=/p1.mp4
     * p2=/p2.mp4", and trim drops the trailing space.
     */
    private static String describe(ArrayList list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            Playable p = (Playable) o;
            sb.append(p.getVast().getAdID()).append('=').append(p.getPlayURL(0).getPath())
                    .append(p.isAd() && p.isVod() ? "" : "!").append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void vmapBreaksBecomeAdPlayables() {
        origin.put("/vmap.xml", VastDocs.vmap(
                "start", VastDocs.vast(ad("p2", 2), ad("p1", 1)),
                "00:10:00", VastDocs.vast(ad("m1", 0))));
        String url = origin.url("/vmap.xml");
        // The start break's ads come out ordered by sequence, p1 before p2, although the document
        // lists p2 first; with true the list holds only that break, with false the ten-minute
        // break's m1 follows.
        assertEquals("p1=/p1.mp4 p2=/p2.mp4", describe(VMAPPlayableList.createNew(url, true, true)));
        assertEquals("p1=/p1.mp4 p2=/p2.mp4 m1=/m1.mp4", describe(VMAPPlayableList.createNew(url, false, true)));
    }

    @Test
    public void vastAdsBecomePlayablesInSequenceFollowingWrappers() {
        origin.put("/inner.xml", VastDocs.vast(ad("w1", 0)));
        origin.put("/wrap.xml", VastDocs.vast(VastDocs.wrapper(base, "w0", 0, origin.url("/inner.xml"))));
        origin.put("/vast.xml", VastDocs.vast(ad("a3", 3),
                VastDocs.wrapper(base, "wrapper", 1, origin.url("/wrap.xml")), ad("a2", 2)));
        // The wrapper with sequence 1 resolves through two hops to w1 and takes its place first,
        // then a2 and a3 follow by sequence, not by their order in the document.
        ArrayList list = VastPlayableList.createNew(origin.url("/vast.xml"), true);
        assertEquals("w1=/w1.mp4 a2=/a2.mp4 a3=/a3.mp4", describe(list));
        // An ad whose AdParameters hold a VAST document brings that document's ads ahead of its own.
        origin.put("/params.xml", VastDocs.vast(ad("host", 0).replace("<Duration>",
                "<AdParameters>" + VastDocs.vast(ad("nested", 0)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        + "</AdParameters><Duration>")));
        assertEquals("nested=/nested.mp4 host=/host.mp4", describe(VastPlayableList.createNew(origin.url("/params.xml"), true)));
        // The inner document was fetched once, so the chain of wrappers is followed a single time
        // while the list is built.
        assertEquals(1, origin.gets("/inner.xml"));
        // The wrappers' tracking joined the inner ad's.
        String tracking = ((Playable) list.get(0)).getVast().getTrackingURLs("IMPRESSION").toString();
        assertTrue(tracking, tracking.contains("/t/w1/impression") && tracking.contains("/t/w0/impression")
                && tracking.contains("/t/wrapper/impression"));
    }
}
