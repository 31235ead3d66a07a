/*
 * Holds the parsed form of a VMAP document as plain objects with public fields. A Vmap lists
 * AdBreaks, and each AdBreak points to an AdSource whose inline ads are a VastModels.Vast, along
 * with its tracking events and extensions. Constructors are protected, so the objects are created
 * within this package or by subclasses and filled in place, and Vmap.toJson then serialises the
 * breaks.
 */
package com.jalvilix.androidsdk.util.vmap;

import android.annotation.SuppressLint;
import android.util.Log;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.vast.VastModels;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// In-memory models of a parsed VMAP document
public class VmapModels {
	private static final String VAST_LOG_TAG = "VastModels";
	
    public static class Vmap {
        public String version = null;
        /**
         * Raw list of AdBreak objects; toJson casts it to List<AdBreak>, so an element of any
         * other type fails there with a ClassCastException.
         */
        public List adBreaks = null;
        public List extensions = null;

        protected Vmap() {
            adBreaks = new LinkedList();
            extensions = new LinkedList();
        }

        /**
         * Builds one JSON object per break, in list order. A JSONException from any break discards
         * the whole array and returns null, so callers must handle null.
         */
        public JSONArray toJson() {
            JSONArray ads = new JSONArray();
            try {
                for (AdBreak adBreak: (List<AdBreak>) adBreaks) {
                    ads.put(adBreak.toJson());
                }
            } catch (JSONException e) {
                Log.e(VAST_LOG_TAG, "Unable to create JSONArray from VMAP: " + e);
                return null;
            }
            AnvtLog.d(VAST_LOG_TAG, "There are " + ads.length() + " ad breaks.");
            return ads;
        }
    }

    public static class AdBreak {
        public String timeOffset = null;
        public String breakType = null;
        public String breakId = null;
        public AdSource adSource = null;
        public List trackingEvents = null;
        public List extensions = null;

        protected AdBreak() {
            trackingEvents = new LinkedList();
        }

        /**
         * Expects adSource and its vastAdData to be set, since both are read without a check.
         * org.json drops a key whose value is null, so a break without timeOffset or breakId has
         * no such key; breakType, tracking events and extensions are not written.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject adBreak = new JSONObject();
            adBreak.put("timeOffset", timeOffset);
            adBreak.put("breakId", breakId);
            adBreak.put("id", adSource.id);
            adBreak.put("ads", adSource.vastAdData.toJson());
            return adBreak;
        }
    }

    public static class AdSource {
        public String id = null;
        public boolean allowMultipleAds = true;
        public boolean followRedirects = true;
        public VastModels.Vast vastAdData = null;
        public String customAdData = null;
        public String customAdDataTemplateType = null;
        public String adTagUri = null;
        public String adTagUriTemplateType = null;

        protected AdSource() {
        }
    }

    public static class Extension {
        public String type = null;
        public String value = null;

        protected Extension() {
        }
    }

    public static class TrackingEvent {
        public TrackingType type = null;
        public String value = null;

        protected TrackingEvent() {
        }
    }

    public enum TrackingType {
        BREAKSTART, BREAKEND, ERROR;

        /**
         * A name matching no constant, such as "pause", makes valueOf throw
         * IllegalArgumentException whether or not lenient is set.
         */
        @SuppressLint("DefaultLocale")
		public static TrackingType parse(String value, boolean lenient) {
            // Matching is case-insensitive: "breakStart" gives BREAKSTART. When lenient is true,
            // a null value gives null.
            return (!lenient || value != null) ? TrackingType.valueOf(value.toUpperCase()) : null;
        }
    }
}
