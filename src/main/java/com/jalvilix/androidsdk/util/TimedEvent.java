/*
 * Value object that pairs a millisecond playback time and a MetadataType with a Bundle of extras.
 * The time and type are fixed once built, while the Bundle stays mutable: addString and getBundle
 * both work on the same instance.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * Something that is due at a playback time in milliseconds, with its data in a Bundle.
 */
public class TimedEvent {

    public enum MetadataType {
        EVENT_CC,
        EVENT_AD,
        EVENT_AD_FINISHED,
        EVENT_608
    }

    private final long time;
    private final MetadataType type;
    private final Bundle bundle;

    public TimedEvent(long time, MetadataType type) {
        // Gives every event its own empty Bundle, so addString can write without a null check.
        this(time, type, new Bundle());
    }

    public TimedEvent(long time, MetadataType type, Bundle bundle) {
        this.time = time;
        this.type = type;
        this.bundle = bundle;
    }

    public long getTime() {
        return time;
    }

    public MetadataType getType() {
        return type;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public int getInteger(String key) {
        // Bundle.getInt gives 0 when the key is missing, so a stored 0 and an absent key look the
        // same.
        return bundle.getInt(key);
    }

    public void addString(String key, String value) {
        bundle.putString(key, value);
    }
}
