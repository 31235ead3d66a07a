/*
 * Turns player events into VAST tracking requests for the ad item on screen. reset, which runs as
 * a new item starts, moves an ad that had started into ended, because that ad's completion event
 * arrives only after the switch; setVast then installs the next ad as current. Start, pause,
 * resume, timestamp and click handling read current, while completion reads ended, so the two ads'
 * state never mixes. Every entry point is synchronized on the handler, so the player's callbacks
 * and setVast never interleave their updates.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.text.TextUtils;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;
import com.jalvilix.androidsdk.util.vast.VastHelpers;

import java.util.Iterator;
import java.util.List;

/**
 * Fires the tracking URLs of the client-side VAST ad that is playing, through
 * VastHelpers.FireTracking (which fills [CACHEBUSTING]): IMPRESSION and START when the ad starts,
 * FIRSTQUARTILE, MIDPOINT and THIRDQUARTILE as its position passes them, COMPLETE when it ends,
 * PAUSE and RESUME, and the click-through's CLICKTRACKING when a click-through is accepted.
 * It never consumes an event.
 */
public class VastAdHandler extends BaseComponent implements JalvilixCoreSDK.JalvilixVideoEventListener {

    private static final String LOG_TAG = "VastAdHandler";
    /**
     * Indexed by quartilesFired: entry i fires once the position reaches i + 1 quarters of the
     * duration. The fourth quarter has no entry, since COMPLETE comes from the completed event.
     */
    private static final String[] QUARTILES = { "FIRSTQUARTILE", "MIDPOINT", "THIRDQUARTILE" };

    /** The ad of the current item, or null when the item is no VAST ad. */
    private VastAd current;
    /**
     * Set by the first EVENT_VIDEO_STARTED after setVast; PAUSE, RESUME and quartiles need it, and
     * reset keeps the ad for COMPLETE only when it is true.
     */
    private boolean started;
    /** How many quartiles of the current ad have been fired. */
    private int quartilesFired;
    /**
     * The started ad of the item before the current one, kept until its COMPLETE is fired: the
     * player moves to the next item before its listeners hear EVENT_VIDEO_COMPLETED.
     */
    private VastAd ended;

    public VastAdHandler() {
    }

    /**
     * Makes this ad the current one; called for each VAST item right after the item switch.
     */
    public synchronized void setVast(VastAd vast) {
        // ended is left alone, so the previous ad's COMPLETE can still fire after the next ad is
        // set.
        current = vast;
        started = false;
        quartilesFired = 0;
    }

    /**
     * @return The current ad's click-through URL, or null when there is none.
     */
    public synchronized String getClickThroughUrl() {
        return current == null ? null : current.getClickThroughURL();
    }

    /**
     * A new item starts: a started ad is kept for its COMPLETE, and no ad is current until
     * setVast.
     */
    @Override
    protected synchronized void reset() {
        // An ad reset before its first start never fired IMPRESSION, so it gets no COMPLETE
        // either; an earlier ended ad still waiting is dropped.
        ended = started ? current : null;
        current = null;
        started = false;
        quartilesFired = 0;
    }

    @Override
    public synchronized boolean onVideoEvent(JalvilixCoreSDK.VideoEvent event, Bundle extra) {
        if (event == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_STARTED) {
            // A multi-block ad starts once per block; its impression counts once.
            if (current != null && !started) {
                started = true;
                fire(current, "IMPRESSION");
                fire(current, "START");
            }
        } else if (event == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_COMPLETED) {
            // The Bundle still names the ad that ended (its adID), while the player has already
            // switched items.
            if (ended != null && extra != null && extra.getBoolean("curIsAd")
                    && TextUtils.equals(extra.getString("adID"), ended.getAdID())) {
                // Cleared after firing, so a repeated completed event for the same ad fires
                // nothing more.
                fire(ended, "COMPLETE");
                ended = null;
            }
        } else if (event == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_PAUSED) {
            // Pauses and resumes before the start, or with no VAST item, are ignored.
            if (current != null && started) {
                fire(current, "PAUSE");
            }
        } else if (event == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_RESUMED) {
            if (current != null && started) {
                fire(current, "RESUME");
            }
        }
        return false;
    }

    @Override
    public synchronized boolean onVideoUpdate(JalvilixCoreSDK.VideoUpdate update, Bundle extra) {
        if (update == JalvilixCoreSDK.VideoUpdate.EVENT_MEDIA_PLAYER_TS) {
            // ts is in ms and the duration in seconds. Example: 30 s gives quartiles at 7500,
            // 15000 and 22500 ms; a jump past several fires each of them once.
            if (current != null && started && extra != null && current.getDuration() > 0) {
                // A Bundle without ts gives 0, which passes no quartile.
                long ts = extra.getLong("ts");
                double durationMs = current.getDuration() * 1000.0;
                // Thresholds use >=, so with a 10 s ad a first update at 5000 ms fires
                // FIRSTQUARTILE (2500) and MIDPOINT (5000) in that order; quartilesFired never
                // goes past 3.
                while (quartilesFired < QUARTILES.length
                        && ts >= durationMs * (quartilesFired + 1) / 4.0) {
                    fire(current, QUARTILES[quartilesFired]);
                    quartilesFired++;
                }
            }
        } else if (update == JalvilixCoreSDK.VideoUpdate.EVENT_VAST_CLICKED) {
            // Needs only a current ad and isPositive true; the ad does not have to have started.
            if (current != null && extra != null && extra.getBoolean("isPositive")) {
                fireAll(current.getClickTrackingURLs(), "CLICKTRACKING");
            }
        }
        return false;
    }

    private void fire(VastAd ad, String type) {
        fireAll(ad.getTrackingURLs(type), type);
    }

    private void fireAll(List<String> urls, String type) {
        // URLs fire in list order, each logged first; an empty list fires nothing.
        for (Iterator<String> iter = urls.iterator(); iter.hasNext();) {
            String url = iter.next();
            AnvtLog.d(LOG_TAG, "Tracking " + type + ": " + url);
            VastHelpers.FireTracking(url);
        }
    }
}
