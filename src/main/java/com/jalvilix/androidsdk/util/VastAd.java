/*
 * Wraps one ad's JSON for the player. The constructor reads the fields once and picks a playable
 * media URL up front, and the getters then answer from those fields; the tracking and click
 * lookups scan the tracking array in order. Click-tracking URLs are found by their position before
 * the first CLICKTHROUGH record, so the results depend on the order in which the records were
 * written.
 */
package com.jalvilix.androidsdk.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback view over one ad's JSON, as VastModels.Ad.toJson() writes it: "duration" (seconds),
 * "tracking" [{type,url}], "companions", "ad_id" and "media" [{type,bitrate,url,width,height}].
 * The server-side ad JSON has the same keys, with an int duration.
 */
public class VastAd {

    private final double duration;
    private final JSONArray tracking;
    private final JSONArray companions;
    private final JSONArray media;
    private final String adId;
    private final String playUrl;

    /**
     * @throws JSONException when the JSON has no numeric "duration".
     */
    public VastAd(JSONObject json) throws JSONException {
        // getDouble also accepts an int or a numeric string, so both fractional and int durations
        // read here; a missing key throws.
        duration = json.getDouble("duration");
        tracking = json.optJSONArray("tracking");
        companions = json.optJSONArray("companions");
        media = json.optJSONArray("media");
        // isNull is true both for a missing key and for JSON null, so either one gives a null id.
        adId = json.isNull("ad_id") ? null : json.getString("ad_id");
        // Runs last because choosePlayURL reads the media field set above.
        playUrl = choosePlayURL();
    }

    /**
     * Chooses the media file the player plays. Usable files have an http(s) URL and one of these
     * kinds, in order of preference:
     * 1. HLS (type application/x-mpegurl or application/vnd.apple.mpegurl, or a path ending in
     *    .m3u8), which the player streams through its proxy like any other item;
     * 2. progressive MP4 (video/mp4, or a path ending in .mp4), which the video view plays directly;
     * 3. video/3gpp or video/webm, which Android also plays.
     * Within a kind the first listed file wins. Other types (VPAID JavaScript, Flash, ...) are not
     * usable.
     */
    private String choosePlayURL() {
        if (media == null) {
            return null;
        }
        String best = null;
        // Only a strictly lower rank replaces the current choice, so the first file of the best
        // kind wins: an mp4, then an m3u8, then a second m3u8 gives the first m3u8.
        int bestRank = Integer.MAX_VALUE;
        for (int i = 0; i < media.length(); i++) {
            JSONObject m = media.optJSONObject(i);
            if (m == null || m.isNull("url")) {
                continue;
            }
            // The returned URL is trimmed but keeps its case; only the scheme and extension checks
            // use the lowered copy.
            String url = m.optString("url").trim();
            String lowerUrl = url.toLowerCase(Locale.US);
            if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
                continue;
            }
            // Without a type, the path's extension decides below; with a type, the extension is
            // ignored, so an unlisted type on a ".mp4" path is still skipped.
            String type = m.isNull("type") ? "" : m.optString("type").trim().toLowerCase(Locale.US);
            String path = lowerUrl.split("[?#]")[0];
            int rank;
            if (type.equals("application/x-mpegurl") || type.equals("application/vnd.apple.mpegurl")
                    || (type.length() == 0 && path.endsWith(".m3u8"))) {
                rank = 0;
            } else if (type.equals("video/mp4") || (type.length() == 0 && path.endsWith(".mp4"))) {
                rank = 1;
            } else if (type.equals("video/3gpp") || type.equals("video/webm")) {
                rank = 2;
            } else {
                continue;
            }
            if (rank < bestRank) {
                bestRank = rank;
                best = url;
            }
        }
        return best;
    }

    /**
     * @return The media URL to play (see {@link #choosePlayURL()}), or null when none is usable.
     */
    public String getPlayURL() {
        return playUrl;
    }

    /**
     * @return The "ad_id", or null when there is none.
     */
    public String getAdID() {
        return adId;
    }

    /**
     * @return The "companions" array, or null when there is none.
     */
    public JSONArray getCompanionAds() {
        return companions;
    }

    /**
     * @return The ad's length in seconds.
     */
    public double getDuration() {
        return duration;
    }

    /**
     * @return The URLs of the tracking records of this type (such as "IMPRESSION" or "MIDPOINT"),
     *         in their order; empty when there are none.
     */
    public List<String> getTrackingURLs(String type) {
        List<String> urls = new ArrayList<String>();
        if (tracking != null) {
            for (int i = 0; i < tracking.length(); i++) {
                JSONObject t = tracking.optJSONObject(i);
                // Types match ignoring case, and records without a url are left out.
                if (t != null && type.equalsIgnoreCase(t.optString("type")) && !t.isNull("url")) {
                    urls.add(t.optString("url"));
                }
            }
        }
        return urls;
    }

    /**
     * Index of the first CLICKTHROUGH record, or -1. Linear, companion and non-linear
     * click-throughs share that type, so the first one (the linear creative's when it comes
     * first) stands for the ad.
     */
    private int clickThroughIndex() {
        if (tracking != null) {
            for (int i = 0; i < tracking.length(); i++) {
                JSONObject t = tracking.optJSONObject(i);
                if (t != null && "CLICKTHROUGH".equalsIgnoreCase(t.optString("type")) && !t.isNull("url")) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return The first CLICKTHROUGH URL, or null when there is none.
     */
    public String getClickThroughURL() {
        int i = clickThroughIndex();
        // A non-negative index proves that tracking exists and that this slot holds a JSONObject,
        // so no null check is needed here.
        return i < 0 ? null : tracking.optJSONObject(i).optString("url");
    }

    /**
     * @return The click-tracking URLs of the creative whose click-through {@link #getClickThroughURL()}
     *         gives: each creative writes its CLICKTRACKING records right before its CLICKTHROUGH,
     *         so these are the CLICKTRACKING records just before it. Empty when there is no
     *         click-through.
     */
    public List<String> getClickTrackingURLs() {
        List<String> urls = new ArrayList<String>();
        // Walks backwards from the record before the click-through. With no click-through the
        // start is -2, so the loop never reads a null tracking. For [IMPRESSION, CLICKTRACKING a,
        // CLICKTRACKING b, CLICKTHROUGH c] it visits b, then a, then stops at IMPRESSION.
        for (int i = clickThroughIndex() - 1; i >= 0; i--) {
            JSONObject t = tracking.optJSONObject(i);
            if (t == null || !"CLICKTRACKING".equalsIgnoreCase(t.optString("type"))) {
                break;
            }
            if (!t.isNull("url")) {
                // Inserting at the front restores document order, giving [a, b].
                urls.add(0, t.optString("url"));
            }
        }
        return urls;
    }
}
