/*
 * Tests VastAd built from a JSON object: getPlayURL picks one entry of the media array by type or
 * by extension, and the click accessors pick a click-through and its click tracking from the
 * tracking array. playUrl wraps the media entries in a minimal ad with a duration, so each case
 * lists only media.
 */
package com.jalvilix.androidsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * VastAd's choice of media URL, and its click-through with the click tracking that goes with it.
 */
@RunWith(RobolectricTestRunner.class)
public class VastAdTest {

    private static String playUrl(String media) throws Exception {
        return new VastAd(new JSONObject("{\"duration\":5,\"media\":[" + media + "]}")).getPlayURL();
    }

    @Test
    public void mediaChoicePrefersHlsThenMp4ThenOtherPlayableVideo() throws Exception {
        String flash = "{\"type\":\"application/x-shockwave-flash\",\"url\":\"http://h/a.swf\"}";
        String webm = "{\"type\":\"video/webm\",\"url\":\"http://h/a.webm\"}";
        String mp4 = "{\"type\":\"video/mp4\",\"url\":\" http://h/a.mp4 \"}";
        String mp4b = "{\"type\":\"video/mp4\",\"url\":\"http://h/b.mp4\"}";
        String hls = "{\"type\":\"application/vnd.apple.mpegurl\",\"url\":\"http://h/a.m3u8\"}";
        // HLS wins over MP4 and WebM wherever it stands in the list, and Flash is never picked.
        assertEquals("http://h/a.m3u8", playUrl(flash + "," + mp4 + "," + webm + "," + hls));
        // Among the MP4 entries the first one is chosen, and the spaces around its URL are
        // trimmed.
        assertEquals("http://h/a.mp4", playUrl(webm + "," + mp4 + "," + mp4b));
        // WebM is used only when neither HLS nor MP4 is available.
        assertEquals("http://h/a.webm", playUrl(flash + "," + webm));
        // Without a type, the path's extension decides.
        assertEquals("https://h/x.m3u8?t=1", playUrl("{\"url\":\"https://h/y.mp4\"},{\"url\":\"https://h/x.m3u8?t=1\"}"));
        // An rtmp URL and an entry without a url are not playable, and Flash alone is not either,
        // so the result is null.
        assertNull(playUrl(flash + ",{\"type\":\"video/mp4\",\"url\":\"rtmp://h/a.mp4\"},{\"type\":\"video/mp4\"}"));
        // A missing media array also gives null rather than an exception.
        assertNull(new VastAd(new JSONObject("{\"duration\":5}")).getPlayURL());
    }

    @Test
    public void clickThroughComesWithItsOwnClickTracking() throws Exception {
        VastAd ad = new VastAd(new JSONObject("{\"duration\":5,\"ad_id\":7,\"tracking\":["
                + "{\"type\":\"IMPRESSION\",\"url\":\"i\"},{\"type\":\"CLICKTRACKING\",\"url\":\"t1\"},"
                + "{\"type\":\"CLICKTRACKING\",\"url\":\"t2\"},{\"type\":\"CLICKTHROUGH\",\"url\":\"ct\"},"
                + "{\"type\":\"CLICKTRACKING\",\"url\":\"companion\"},{\"type\":\"CLICKTHROUGH\",\"url\":\"ct2\"}]}"));
        // Only the first CLICKTHROUGH is used, with just the CLICKTRACKING entries that come
        // before it; the later companion tracking and ct2 are left out.
        assertEquals("7 ct [t1, t2]", ad.getAdID() + " " + ad.getClickThroughURL() + " " + ad.getClickTrackingURLs());
        ad = new VastAd(new JSONObject("{\"duration\":5,\"tracking\":[{\"type\":\"CLICKTRACKING\",\"url\":\"t1\"}]}"));
        // With no CLICKTHROUGH, its click tracking is dropped, and the id and URL are null.
        assertEquals("null null []", ad.getAdID() + " " + ad.getClickThroughURL() + " " + ad.getClickTrackingURLs());
    }
}
