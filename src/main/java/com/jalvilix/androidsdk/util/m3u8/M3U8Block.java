/*
 * Holds an ordered run of M3U8Segment entries that play as one unit, with flags and parsed cue
 * data that tell whether the run is an ad and whether it was watched. Sequence ids, total duration
 * and skip all read the segments in list order. skip marks leading segments discontinuous, and
 * toString, which renders the block as playlist text, leaves those out. parseCueInfo must run
 * after cueData and secAdData are set, and it fills adInfo and secAdInfo from them.
 */
package com.jalvilix.androidsdk.util.m3u8;

import android.util.Base64;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Segments make up a block.
 */
class M3U8Block extends ArrayList {
    private static final String manifestTag = "M3U8IndexManifestVOD";
    private static final long serialVersionUID = 5670256342088651783L;
    private boolean forcedAd = false;
    private boolean watched = false;
    private int adSeqNum = -1;
    protected boolean oStreamEnded;
    /**
     * When true, toString ends the playlist text with an #EXT-X-ENDLIST line.
     */
    protected boolean endList = false;
    /**
     * Filled by parseCueInfo; adInfo stays null unless the cue carries a JSON object with
     * vast_meta_url.
     */
    JSONObject adInfo, secAdInfo;
    String cueData, secAdData;

    public JSONObject getAdInfo() {
        return adInfo;
    }

    public int getAdSeqNum() {
        return adSeqNum;
    }

    //Computes and returns the total time available for this "Block", in seconds
    public double getContentDuration() {
        double total = 0.0;
        for (Iterator it = this.iterator(); it.hasNext(); ) {
            M3U8Segment seg = (M3U8Segment) it.next();
            total += seg.getDur();
        }
        return total;
    }

    public int getFirstSegmentID() {
        if (size() == 0) {
            // -1 marks an empty block for both the first and the last id.
            return -1;
        } else {
            M3U8Segment seg = (M3U8Segment) this.get(0);
            return seg.getSeqNo();
        }
    }

    public int getLastSegmentID() {
        if (size() == 0) {
            return -1;
        } else {
            M3U8Segment seg = (M3U8Segment) this.get(this.size() - 1);
            return seg.getSeqNo();
        }
    }

    public JSONObject getSecAdInfo() {
        return secAdInfo;
    }

    public M3U8Block() {
    }

    /**
     * The forced flag or valid cue info decides at once; an empty block with neither also counts
     * as an ad, since the segment loop has nothing to reject.
     */
    public boolean isAd() {
        if (forcedAd) return true;
        if (adInfo != null) {
            return true;
        } else {
            //Without cue info, the block is an ad only if every segment is
            for (Iterator it = this.iterator(); it.hasNext(); ) {
                M3U8Segment seg = (M3U8Segment) it.next();
                if (!seg.ad) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isOStreamEnded() {
        return oStreamEnded;
    }

    public boolean isWatchableAd() {
        return isAd() && !isWatched();
    }

    public boolean isWatched() {
        return watched;
    }

    public void setAd(boolean ad) {
        forcedAd = ad;
    }

    public void setAdSeqNum(int seqNo) {
        adSeqNum = seqNo;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    /**
     * Hides every segment whose end time falls before secondsToSkip and returns their summed
     * duration, kept as an int. With durations 4, 4, 4 and a skip of 9, the ends 4 and 8 are below
     * 9 and hidden while 12 is not, so it returns 8. Later segments are set visible again, so a
     * second call with a smaller value unhides segments.
     */
    public int skip(double secondsToSkip) {
        int rewoundSize = 0;
        double t = 0;
        for (int i = 0; i < this.size(); i++) {
            t += ((M3U8Segment) this.get(i)).getDur();
            if (t < secondsToSkip) {
                rewoundSize += ((M3U8Segment) this.get(i)).getDur();
                ((M3U8Segment) this.get(i)).discontinuous = true;
                AnvtLog.d(manifestTag, "Skipping segment: " + i + " d: " + ((M3U8Segment) this.get(i)).duration + " total: " + t + " limit " + secondsToSkip);
            } else {
                ((M3U8Segment) this.get(i)).discontinuous = false;
            }
        }
        return rewoundSize;
    }

    protected String summary() {
        return "NumSeg:" + this.size() + " Watched: " + this.isWatched() + " isAd: " + forcedAd;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = this.iterator(); it.hasNext(); ) {
            M3U8Segment seg = (M3U8Segment) it.next();
            if (!seg.discontinuous) {
                sb.append(seg.toString() + "\n");
            }
        }
        if (endList) {
            sb.append("#EXT-X-ENDLIST\n\n");
        }
        return sb.toString();
    }

    void parseCueInfo() {
        String jsonStr = null;
        if (cueData != null) {
            for (String e : cueData.split(",")) {
                // Uses the last comma-separated entry that starts with json and splits into
                // exactly two parts on '=', and Base64-decodes that value as the JSON text.
                if (e.startsWith("json")) {
                    String[] JSONParts = e.split("=");
                    if (JSONParts.length == 2) {
                        jsonStr = new String(Base64.decode(JSONParts[1], Base64.DEFAULT));
                    }
                }
            }
            if (jsonStr != null) {
                try {
                    adInfo = new JSONObject(jsonStr);
                    // Cue JSON without vast_meta_url is discarded, which leaves isAd to the forced
                    // flag and the per-segment ad flags.
                    if (!adInfo.has("vast_meta_url")) {
                        AnvtLog.e("M3U8", "Clearing adInfo JSON: has no vast_meta_url");
                        adInfo = null;
                    }
                } catch (JSONException e) {
                    AnvtLog.e("M3U8", "JSON err: " + e.getMessage());
                }
            } else {
                AnvtLog.e("M3U8", "#JalvilixStreamCue has no json??");
            }
        }


        //Parse secAdData String here and add to JSON object
        if (secAdData != null) {
            // Each key=value entry of secAdData becomes a string field; entries with no '=' or
            // with more than one are skipped.
            secAdInfo = new JSONObject();
            for (String e : secAdData.split(",")) {
                String[] pairs = e.split("=");
                if (pairs.length == 2) {
                    try {
                        secAdInfo.put(pairs[0], pairs[1]);
                    } catch (JSONException e1) {
                        AnvtLog.e(manifestTag, "Unable to add field for secAdInfo e:" + e1.getMessage());
                    }
                }
            }
            try {
                // getString throws when keyref is absent, so the catch below is where a missing
                // key gets reported.
                String sKeyRef = secAdInfo.getString("keyref");
                if (sKeyRef==null) {
                    System.out.println("Key ref not found");
                }
            } catch (JSONException e) {
                System.out.println("Key ref not found: " + e.getLocalizedMessage());
            }
        }
    }
}
