/*
 * Reads a VMAP XML document into the VmapModels tree using a namespace-aware pull parser, with one
 * reader method per element type. getVmap(String) opens a network stream and closes it around
 * getVmap(InputStream), which sets up the parser, moves to the root and calls readVmap; readVmap
 * walks down through AdBreak, AdSource, inline VAST, tracking events and extensions. Each reader
 * begins on its element's start tag and returns on the matching end tag, skipping unknown children
 * with VastHelpers.skipElement, so the calling loop resumes at the next sibling. A failing AdBreak
 * is logged and dropped, while other failures that reach getVmap are logged and make it return
 * null.
 */
package com.jalvilix.androidsdk.util.vmap;

import android.util.Log;
import android.util.Xml;

import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.vast.VastHelpers;
import com.jalvilix.androidsdk.util.vast.VastModels.Vast;
import com.jalvilix.androidsdk.util.vast.VastModels.VastException;
import com.jalvilix.androidsdk.util.vast.VastParser;
import com.jalvilix.androidsdk.util.vmap.VmapModels.AdBreak;
import com.jalvilix.androidsdk.util.vmap.VmapModels.AdSource;
import com.jalvilix.androidsdk.util.vmap.VmapModels.Extension;
import com.jalvilix.androidsdk.util.vmap.VmapModels.TrackingEvent;
import com.jalvilix.androidsdk.util.vmap.VmapModels.TrackingType;
import com.jalvilix.androidsdk.util.vmap.VmapModels.Vmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VmapParser   {
    private static final String TAG = VmapParser.class.getSimpleName();
    /**
     * Namespace URI that every VMAP element must carry for the require checks; the inner VAST
     * element is checked with a null namespace, so any namespace matches there.
     */
    private static final String ns = "http://www.iab.net/vmap-1.0";
    /**
     * Redirect limit handed to VastParser.readVast when an AdSource allows redirects; otherwise 0
     * is passed.
     */
    private static final int MAX_REDIRECTS = 4;

    // element names
    private static final String VMAP_ELEMENT = "VMAP";
    private static final String AD_BREAK_ELEMENT = "AdBreak";
    private static final String AD_SOURCE_ELEMENT = "AdSource";
    private static final String VAST_AD_DATA_ELEMENT = "VASTAdData";
    private static final String CUSTOM_AD_DATA_ELEMENT = "CustomAdData";
    private static final String AD_TAG_URI_ELEMENT = "AdTagURI";
    private static final String TRACKING_EVENTS_ELEMENT = "TrackingEvents";
    private static final String TRACKING_ELEMENT = "Tracking";
    private static final String EXTENSIONS_ELEMENT = "Extensions";
    private static final String EXTENSION_ELEMENT = "Extension";

    // attribute names
    private static final String VERSION_ATTR = "version";
    private static final String TIME_OFFSET_ATTR = "timeOffset";
    private static final String BREAK_TYPE_ATTR = "breakType";
    private static final String BREAK_ID_ATTR = "breakId";
    private static final String ID_ATTR = "id";
    private static final String ALLOW_MULTIPLE_ADS_ATTR = "allowMultipleAds";
    private static final String FOLLOW_REDIRECTS_ATTR = "followRedirects";
    private static final String TEMPLATE_TYPE_ATTR = "templateType";
    private static final String EVENT_ATTR = "event";
    private static final String TYPE_ATTR = "type";

    /**
     * Starts on the root start tag and returns positioned on its end tag. A version other than
     * "1.0" throws; a missing one gives null, so the equals call throws and getVmap returns null.
     * Failures outside breaks propagate, while each failing AdBreak is logged and dropped.
     */
    private static Vmap readVmap(XmlPullParser parser) throws VastException, IOException, XmlPullParserException {
        Log.d(TAG, "Entering readVmap");

        parser.require(XmlPullParser.START_TAG, ns, VMAP_ELEMENT);
        Vmap vmap = new Vmap();
        vmap.version = parser.getAttributeValue(null, VERSION_ATTR);
        if (!vmap.version.equals("1.0")) {
            throw new VastException("Invalid VMAP version: " + vmap.version);
        }

        // Each child reader consumes up to its own end tag, so the first END_TAG this loop meets
        // is the VMAP element's own.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(AD_BREAK_ELEMENT)) {
                // Depth of the AdBreak start tag. For example, a break at depth 2 that fails
                // inside its AdSource at depth 3 is skipped until the END_TAG back at depth 2. If
                // the XML itself is malformed, next() throws again inside the catch and ends the
                // whole parse.
                int depth = parser.getDepth();
                try {
                    vmap.adBreaks.add(readAdBreak(parser));
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse AdBreak element: " + e);
                    // Moves on to the dropped break's end tag, so the breaks after it are read.
                    while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                        parser.next();
                    }
                }
                continue;
            }
            if (name.equals(EXTENSIONS_ELEMENT)) {
                // Replaces the empty list from the constructor; a second Extensions element
                // overwrites the first.
                vmap.extensions = readExtensions(parser);
                continue;
            }
            VastHelpers.skipElement(parser);
        }

        // A document whose breaks all failed, or that had none, is rejected here, and getVmap
        // returns null.
        if (vmap.adBreaks.isEmpty()) {
            throw new VastException("No AdBreak elements were found in the VMAP document");
        }
        return vmap;
    }

    /**
     * Attributes are kept as raw strings with no format check. Any exception from the children
     * propagates to readVmap, which drops this break. adSource stays null without an AdSource
     * child, and a repeated child element overwrites the earlier one.
     */
    private static AdBreak readAdBreak(XmlPullParser parser) throws VastException, IOException, XmlPullParserException {
        Log.d(TAG, "Entering readAdBreak");
        parser.require(XmlPullParser.START_TAG, ns, AD_BREAK_ELEMENT);
        AdBreak adBreak = new AdBreak();
        adBreak.timeOffset = parser.getAttributeValue(null, TIME_OFFSET_ATTR);
        adBreak.breakType = parser.getAttributeValue(null, BREAK_TYPE_ATTR);
        adBreak.breakId = parser.getAttributeValue(null, BREAK_ID_ATTR);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(AD_SOURCE_ELEMENT)) {
                adBreak.adSource = readAdSource(parser);
            } else if (name.equals(TRACKING_EVENTS_ELEMENT)) {
                adBreak.trackingEvents = readTrackingEvents(parser);
            } else if (name.equals(EXTENSIONS_ELEMENT)) {
                adBreak.extensions = readExtensions(parser);
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        return adBreak;
    }

    private static AdSource readAdSource(XmlPullParser parser) throws VastException, IOException, XmlPullParserException {
        Log.d(TAG, "Entering readAdSource");

        parser.require(XmlPullParser.START_TAG, ns, AD_SOURCE_ELEMENT);
        AdSource adSource = new AdSource();
        adSource.id = parser.getAttributeValue(null, ID_ATTR);
        String allowMultipleAds = parser.getAttributeValue(null, ALLOW_MULTIPLE_ADS_ATTR);
        String followRedirects = parser.getAttributeValue(null, FOLLOW_REDIRECTS_ATTR);
        adSource.allowMultipleAds = VastHelpers.stringToBoolean(allowMultipleAds, false, true);
        adSource.followRedirects = VastHelpers.stringToBoolean(followRedirects, false, true);
        // With followRedirects false the VAST parser gets a limit of 0; otherwise it gets
        // MAX_REDIRECTS, which is 4.
        int maxRedirects = 0;
        if (adSource.followRedirects) {
            maxRedirects = MAX_REDIRECTS;
        }
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(VAST_AD_DATA_ELEMENT)) {
                // Only inline VAST data is parsed into a model; CustomAdData and AdTagURI are
                // stored as text, and no URI is fetched here.
                adSource.vastAdData = readVastAdData(parser, maxRedirects, adSource.allowMultipleAds);
            } else if (name.equals(CUSTOM_AD_DATA_ELEMENT)) {
                readCustomAdData(parser, adSource);
            } else if (name.equals(AD_TAG_URI_ELEMENT)) {
                readAdTagUri(parser, adSource);
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        return adSource;
    }

    /**
     * Requires VAST to be the only element inside VASTAdData: nextTag skips whitespace but throws
     * on other text, and the require calls fail on any other tag. VastParser.readVast must leave
     * the parser on the VAST end tag, and the method then returns on the VASTAdData end tag, as
     * the caller's loop expects.
     */
    private static Vast readVastAdData(XmlPullParser parser, int maxRedirects, boolean allowMultipleAds) throws VastException, IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, VAST_AD_DATA_ELEMENT);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "VAST");
        Vast vastAdData = VastParser.readVast(parser, maxRedirects, allowMultipleAds);
        parser.require(XmlPullParser.END_TAG, null, "VAST");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, VAST_AD_DATA_ELEMENT);
        return vastAdData;
    }

    /**
     * Stores the templateType attribute and the element's text; after readText the parser must be
     * on the CustomAdData end tag.
     */
    private static void readCustomAdData(XmlPullParser parser, AdSource adSource) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, CUSTOM_AD_DATA_ELEMENT);
        adSource.customAdDataTemplateType = parser.getAttributeValue(null, TEMPLATE_TYPE_ATTR);
        adSource.customAdData = VastHelpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, CUSTOM_AD_DATA_ELEMENT);
    }

    /**
     * Unlike CustomAdData, a failing text read is logged and leaves adTagUri null; the end-tag
     * check after it still applies.
     */
    private static void readAdTagUri(XmlPullParser parser, AdSource adSource) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, AD_TAG_URI_ELEMENT);
        adSource.adTagUriTemplateType = parser.getAttributeValue(null, TEMPLATE_TYPE_ATTR);
        try {
            adSource.adTagUri = VastHelpers.readText(parser);
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse the VAST document: " + e);
            adSource.adTagUri = null;
        }
        parser.require(XmlPullParser.END_TAG, ns, AD_TAG_URI_ELEMENT);
    }

    /**
     * Returns a new list, which replaces the AdBreak's default one; children other than Tracking
     * are skipped.
     */
    private static List readTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        Log.d(TAG, "Entering readTrackingEvents");
        parser.require(XmlPullParser.START_TAG, ns, TRACKING_EVENTS_ELEMENT);
        List trackingEvents = new LinkedList();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(TRACKING_ELEMENT)) {
                trackingEvents.add(readTracking(parser));
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        return trackingEvents;
    }

    private static TrackingEvent readTracking(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TRACKING_ELEMENT);
        TrackingEvent trackingEvent = new TrackingEvent();
        // lenient is true, so a missing event attribute gives a null type; an unrecognised event
        // name throws, which drops the whole AdBreak in readVmap.
        trackingEvent.type = TrackingType.parse(parser.getAttributeValue(null, EVENT_ATTR), true);
        trackingEvent.value = VastHelpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TRACKING_ELEMENT);
        return trackingEvent;
    }

    private static List readExtensions(XmlPullParser parser) throws IOException, XmlPullParserException {
        Log.d(TAG, "Entering readExtensions");
        parser.require(XmlPullParser.START_TAG, ns, EXTENSIONS_ELEMENT);
        List extensions = new LinkedList();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(EXTENSION_ELEMENT)) {
                extensions.add(readExtension(parser));
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        return extensions;
    }

    private static Extension readExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, EXTENSION_ELEMENT);
        Extension ext = new Extension();
        ext.type = parser.getAttributeValue(null, TYPE_ATTR);
        // value is taken with readInnerXmlAsText rather than readText, unlike the other text
        // fields here.
        ext.value = VastHelpers.readInnerXmlAsText(parser);
        parser.require(XmlPullParser.END_TAG, ns, EXTENSION_ELEMENT);
        return ext;
    }

    /**
     * FEATURE_PROCESS_NAMESPACES must be on for the require calls to match the ns URI. A null
     * encoding lets the parser detect it, nextTag moves to the root start tag, and every exception
     * becomes a logged null result. The stream is left open for the caller to close.
     */
    public static Vmap getVmap(InputStream vmapStream) {
        Vmap vmap = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(vmapStream, null);
            parser.nextTag();
            vmap = readVmap(parser);
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse the VMAP document: " + e);
        }

        return vmap;
    }

    /**
     * The stream is closed after parsing whether or not it succeeded. A null stream from
     * JalvilixNetwork is not closed, and a close failure is only logged, leaving the returned Vmap
     * as it is.
     */
    public static Vmap getVmap(String urlString) {
        InputStream stream = JalvilixNetwork.getInputStream(urlString);
        try {
            return getVmap(stream);
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close " + urlString);
            }
        }
    }
}
