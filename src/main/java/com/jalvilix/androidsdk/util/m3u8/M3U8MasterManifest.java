/*
 * Parses a master HLS playlist into variant entries, each pairing a BANDWIDTH value with an
 * absolute index URL, then picks the variant whose bitrate is closest to a requested one.
 * parseM3U8 must run first to fill the list. getIndex then stores the target bitrate, which each
 * entry's comparison reads through the outer instance, sorts the list by distance to it and
 * returns the head. getBitrates reports entries in the list's current order, which each getIndex
 * call may rearrange.
 */
package com.jalvilix.androidsdk.util.m3u8;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

public class M3U8MasterManifest {
    private static final String TAG = "MasterM3U8";
    private String baseUrl;
    /**
     * Target used by compareTo until getIndex sets a new one.
     */
    private int targetBitrate = 1240000;

    private ArrayList indexUrls;

    public M3U8MasterManifest(String baseUrl) {
        indexUrls = new ArrayList();
        this.baseUrl = baseUrl;
    }


    /*
     * Parses out #EXT-X-STREAM tag and tries to get:
     * - bandwidth
     * - url to index
     * If successful, will return an IndexURL object, else null
    */
    private IndexURL parseIndexUrl(String tag, String indexUrl) {
        try {
            // After ":" the rest are parameter names followed by values, separated by ','
            tag = tag.split(":")[1];

            String[] tags = tag.split(",");

            int bandwidth;
            String url;

            int indexOfBandwidthTag = -1;

            if (tags != null && tags.length > 0) {
                for (int i = 0; i < tags.length; i++) {
                    tags[i] = tags[i].trim();
                    if (tags[i].startsWith("BANDWIDTH")) {
                        indexOfBandwidthTag = i;
                        break;
                    }
                }
            }

            if (indexOfBandwidthTag < 0) return null;
            // For example "BANDWIDTH=1280000" gives 1280000; a missing or non-numeric value throws
            // and yields null.
            bandwidth = Integer.parseInt(tags[indexOfBandwidthTag].split("=")[1]);

            // Add baseUrl if the indexUrl does not start with "http://" or "https://"
            url = (!indexUrl.startsWith("http://") && !indexUrl.startsWith("https://")) ? (baseUrl + indexUrl) : indexUrl;

            return new IndexURL(bandwidth, url);
        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to parse master m3u8 line: " + tag + " | " + e.getLocalizedMessage());
        }

        return null;
    }

    private boolean setTargetBitrate(int targetBitrate) {
        this.targetBitrate = targetBitrate;

        return true;
    }


    public IndexURL getIndex(int bit_rate) {
        if (indexUrls.size() == 0)
            return null;

        setTargetBitrate(bit_rate);

        // With target 1000000, entries 1500000 and 800000 have distances 500000 and 200000, so
        // 800000 sorts first; equal distances keep their prior order.
        Collections.sort(indexUrls);

        return (IndexURL) indexUrls.get(0);
    }

    public int[] getBitrates() {
        int sz = indexUrls.size();

        int[] bitrates = new int[sz];

        for (int j = 0; j < sz; j++) {
            IndexURL burl = (IndexURL) indexUrls.get(j);
            bitrates[j] = burl.bitrate;
        }

        return bitrates;
    }

    public boolean parseM3U8(String data) {

        if (data == null)
            return false;

        Scanner scan = new Scanner(data);

        String tag;
        while (scan.hasNext()) {
            tag = scan.nextLine();
            // The line after a stream tag is taken as its URI and consumed, so it is never checked
            // as a tag itself.
            if (tag.startsWith("#EXT-X-STREAM-") && scan.hasNext()) {
                String indexUrl = scan.nextLine();
                IndexURL iurl = parseIndexUrl(tag, indexUrl);
                if (iurl != null) {
                    indexUrls.add(iurl);
                }
            }

            // Log a debug line.
            if (tag.startsWith("#JALVILIX-DEBUG ")) {
                tag = tag.substring("#JALVILIX-DEBUG ".length()).trim();
                if (tag.startsWith("vmap-url:")) {
                    AnvtLog.i(TAG, tag);
                }
            }


        }

        scan.close();

        // Repeated calls append to the same list rather than replacing it.
        return (indexUrls.size() > 0);
    }


    public class IndexURL implements Comparable {
        private int bitrate;
        private String url;

        IndexURL(int bitrate, String iUrl) {
            this.bitrate = bitrate;
            this.url = iUrl;
        }

        public String getURL() {
            return url;
        }

        public int compareTo(IndexURL burl) {
            return Math.abs(M3U8MasterManifest.this.targetBitrate - this.bitrate)
                    - Math.abs(M3U8MasterManifest.this.targetBitrate - burl.bitrate);
        }

        @Override
        public int compareTo(Object o) {
            return compareTo((IndexURL) o);
        }
    }

}
