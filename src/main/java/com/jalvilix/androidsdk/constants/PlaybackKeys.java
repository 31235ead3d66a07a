/*
 * Mirrors the startSegment key of Constants.PlaybackKeys by reading it when the class loads, so
 * both enums print the same string.
 */
package com.jalvilix.androidsdk.constants;

/**
 * The playback keys that the player reads back from the proxy's events; each matches
 * {@link com.jalvilix.androidsdk.Constants.PlaybackKeys} of the same name.
 */
public enum PlaybackKeys {
    startSegment(com.jalvilix.androidsdk.Constants.PlaybackKeys.startSegment.key());

    private final String key;

    PlaybackKeys(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
