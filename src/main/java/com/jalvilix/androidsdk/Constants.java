/*
 * Maps each playback and metadata name used in code to the string used on the wire, in URLs, proxy
 * requests and playlists. Each constant holds one fixed key string, and key(), getKey() and
 * toString() all return that string unchanged.
 */
package com.jalvilix.androidsdk;

/**
 * Key strings shared by the player, the proxy and the playlists they exchange.
 */
public class Constants {

    public enum PlaybackKeys {
        requestType("requestType"),
        manifest("manifest"),
        playURL("playURL"),
        sessionID("sid"),
        segment("segment"),
        segmentID("segmentID"),
        origURL("oURL"),
        m3u8("anvM3u8"),
        blockID("bid"),
        startSegment("anvStrSegment"),
        proxySeek("proxySeek"),
        fromTs("fromTs"),
        toTs("toTs"),
        m3u8Ext(".m3u8");

        private final String key;

        PlaybackKeys(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Because toString returns the key and not the constant name, concatenation gives the wire
         * form: sessionID becomes "sid" and m3u8Ext becomes ".m3u8".
         */
        @Override
        public String toString() {
            return key;
        }
    }

    public enum MetaKey {
        isVod("isVod"),
        secondsToNextAd("secondsToNextAd"),
        adList("adlist"),
        duration("dur");

        private final String key;

        MetaKey(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
