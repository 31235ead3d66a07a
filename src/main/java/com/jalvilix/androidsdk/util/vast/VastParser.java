/*
 * Turns a VAST XML stream into a Vast model, following Wrapper ads across the network.
 * getVast(InputStream) sets up a namespace-aware pull parser and calls readVast, which passes each
 * Ad to readAd. readAdBody and the read methods below it turn an InLine or Wrapper body into
 * creatives, media files, icons, companions and non-linears. followWrapper then resolves a Wrapper
 * by fetching its VASTAdTagURI through getVast(String), recursing with one redirect fewer, and
 * merges the Wrapper's tracking into every ad it gets back. All methods are static and share no
 * state except the parser passed down.
 */
package com.jalvilix.androidsdk.util.vast;

import android.util.Log;
import android.util.Xml;

import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.vast.VastModels.Ad;
import com.jalvilix.androidsdk.util.vast.VastModels.AdSystem;
import com.jalvilix.androidsdk.util.vast.VastModels.Companion;
import com.jalvilix.androidsdk.util.vast.VastModels.CompanionAdsCreative;
import com.jalvilix.androidsdk.util.vast.VastModels.CompanionAdsRequired;
import com.jalvilix.androidsdk.util.vast.VastModels.Creative;
import com.jalvilix.androidsdk.util.vast.VastModels.Extension;
import com.jalvilix.androidsdk.util.vast.VastModels.FlexibleOffset;
import com.jalvilix.androidsdk.util.vast.VastModels.HtmlResource;
import com.jalvilix.androidsdk.util.vast.VastModels.IFrameResource;
import com.jalvilix.androidsdk.util.vast.VastModels.Icon;
import com.jalvilix.androidsdk.util.vast.VastModels.LinearCreative;
import com.jalvilix.androidsdk.util.vast.VastModels.MediaFile;
import com.jalvilix.androidsdk.util.vast.VastModels.MediaFileDelivery;
import com.jalvilix.androidsdk.util.vast.VastModels.NonLinear;
import com.jalvilix.androidsdk.util.vast.VastModels.NonLinearAdsCreative;
import com.jalvilix.androidsdk.util.vast.VastModels.Pricing;
import com.jalvilix.androidsdk.util.vast.VastModels.PricingModel;
import com.jalvilix.androidsdk.util.vast.VastModels.Resource;
import com.jalvilix.androidsdk.util.vast.VastModels.StaticResource;
import com.jalvilix.androidsdk.util.vast.VastModels.TrackingEvent;
import com.jalvilix.androidsdk.util.vast.VastModels.TrackingType;
import com.jalvilix.androidsdk.util.vast.VastModels.Vast;
import com.jalvilix.androidsdk.util.vast.VastModels.VastException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds VastModels from a VAST 3.0 stream. Each read method starts on its element's start tag and
 * returns on its matching end tag, as in VmapParser. Elements are matched by local name, so the VAST
 * elements may carry any namespace. Values that do not convert (numbers, enum names, times) are
 * left at the model's default instead of failing the document.
 */
public class VastParser {
    private static final String TAG = VastParser.class.getSimpleName();

    // element names
    private static final String VAST_ELEMENT = "VAST";
    /**
     * Names are compared with getName(), which gives the local name when namespace processing is
     * on; the match is case-sensitive, so "inline" would be skipped as unknown.
     */
    private static final String AD_ELEMENT = "Ad";
    private static final String IN_LINE_ELEMENT = "InLine";
    private static final String WRAPPER_ELEMENT = "Wrapper";
    private static final String AD_SYSTEM_ELEMENT = "AdSystem";
    private static final String AD_TITLE_ELEMENT = "AdTitle";
    private static final String DESCRIPTION_ELEMENT = "Description";
    private static final String ADVERTISER_ELEMENT = "Advertiser";
    private static final String PRICING_ELEMENT = "Pricing";
    private static final String SURVEY_ELEMENT = "Survey";
    private static final String ERROR_ELEMENT = "Error";
    private static final String IMPRESSION_ELEMENT = "Impression";
    private static final String VAST_AD_TAG_URI_ELEMENT = "VASTAdTagURI";
    private static final String CREATIVES_ELEMENT = "Creatives";
    private static final String CREATIVE_ELEMENT = "Creative";
    private static final String LINEAR_ELEMENT = "Linear";
    private static final String COMPANION_ADS_ELEMENT = "CompanionAds";
    private static final String COMPANION_ELEMENT = "Companion";
    private static final String NON_LINEAR_ADS_ELEMENT = "NonLinearAds";
    private static final String NON_LINEAR_ELEMENT = "NonLinear";
    private static final String CREATIVE_EXTENSIONS_ELEMENT = "CreativeExtensions";
    private static final String CREATIVE_EXTENSION_ELEMENT = "CreativeExtension";
    private static final String DURATION_ELEMENT = "Duration";
    private static final String AD_PARAMETERS_ELEMENT = "AdParameters";
    private static final String TRACKING_EVENTS_ELEMENT = "TrackingEvents";
    private static final String TRACKING_ELEMENT = "Tracking";
    private static final String VIDEO_CLICKS_ELEMENT = "VideoClicks";
    private static final String CLICK_THROUGH_ELEMENT = "ClickThrough";
    private static final String CLICK_TRACKING_ELEMENT = "ClickTracking";
    private static final String CUSTOM_CLICK_ELEMENT = "CustomClick";
    private static final String MEDIA_FILES_ELEMENT = "MediaFiles";
    private static final String MEDIA_FILE_ELEMENT = "MediaFile";
    private static final String ICONS_ELEMENT = "Icons";
    private static final String ICON_ELEMENT = "Icon";
    private static final String ICON_CLICKS_ELEMENT = "IconClicks";
    private static final String ICON_CLICK_THROUGH_ELEMENT = "IconClickThrough";
    private static final String ICON_CLICK_TRACKING_ELEMENT = "IconClickTracking";
    private static final String ICON_VIEW_TRACKING_ELEMENT = "IconViewTracking";
    private static final String STATIC_RESOURCE_ELEMENT = "StaticResource";
    private static final String IFRAME_RESOURCE_ELEMENT = "IFrameResource";
    private static final String HTML_RESOURCE_ELEMENT = "HTMLResource";
    private static final String ALT_TEXT_ELEMENT = "AltText";
    private static final String COMPANION_CLICK_THROUGH_ELEMENT = "CompanionClickThrough";
    private static final String COMPANION_CLICK_TRACKING_ELEMENT = "CompanionClickTracking";
    private static final String NON_LINEAR_CLICK_THROUGH_ELEMENT = "NonLinearClickThrough";
    private static final String NON_LINEAR_CLICK_TRACKING_ELEMENT = "NonLinearClickTracking";
    private static final String EXTENSIONS_ELEMENT = "Extensions";
    private static final String EXTENSION_ELEMENT = "Extension";

    // attribute names
    private static final String VERSION_ATTR = "version";
    private static final String ID_ATTR = "id";
    private static final String SEQUENCE_ATTR = "sequence";
    private static final String AD_ID_ATTR = "AdID";
    private static final String API_FRAMEWORK_ATTR = "apiFramework";
    private static final String SKIP_OFFSET_ATTR = "skipoffset";
    private static final String EVENT_ATTR = "event";
    private static final String OFFSET_ATTR = "offset";
    private static final String MODEL_ATTR = "model";
    private static final String CURRENCY_ATTR = "currency";
    private static final String DELIVERY_ATTR = "delivery";
    private static final String TYPE_ATTR = "type";
    private static final String BITRATE_ATTR = "bitrate";
    private static final String MIN_BITRATE_ATTR = "minBitrate";
    private static final String MAX_BITRATE_ATTR = "maxBitrate";
    private static final String WIDTH_ATTR = "width";
    private static final String HEIGHT_ATTR = "height";
    private static final String SCALABLE_ATTR = "scalable";
    private static final String MAINTAIN_ASPECT_RATIO_ATTR = "maintainAspectRatio";
    private static final String CODEC_ATTR = "codec";
    private static final String PROGRAM_ATTR = "program";
    private static final String X_POSITION_ATTR = "xPosition";
    private static final String Y_POSITION_ATTR = "yPosition";
    private static final String DURATION_ATTR = "duration";
    private static final String CREATIVE_TYPE_ATTR = "creativeType";
    private static final String REQUIRED_ATTR = "required";
    private static final String ASSET_WIDTH_ATTR = "assetWidth";
    private static final String ASSET_HEIGHT_ATTR = "assetHeight";
    private static final String EXPANDED_WIDTH_ATTR = "expandedWidth";
    private static final String EXPANDED_HEIGHT_ATTR = "expandedHeight";
    private static final String AD_SLOT_ID_ATTR = "adSlotID";
    private static final String MIN_SUGGESTED_DURATION_ATTR = "minSuggestedDuration";

    /**
     * Reads a VAST document. The parser must sit on the VAST start tag with namespace processing
     * on, and is left on the matching end tag.
     *
     * @param maxRedirects How many Wrapper levels may still be followed. A Wrapper met with no
     *            budget left is dropped.
     * @param allowMultipleAds If false, only one ad is kept: the first of the pod, or else the
     *            first of the buffet.
     */
    public static Vast readVast(XmlPullParser parser, int maxRedirects, boolean allowMultipleAds) throws VastException, IOException, XmlPullParserException {
        Log.d(TAG, "Entering readVast");

        // Throws XmlPullParserException unless the current event is a VAST start tag, so a
        // document with another root fails here and getVast(InputStream) returns null.
        parser.require(XmlPullParser.START_TAG, null, VAST_ELEMENT);
        Vast vast = new Vast();
        vast.version = VastHelpers.requireString(parser.getAttributeValue(null, VERSION_ATTR));

        // The branch that handles each child reads it through its own end tag, so the next END_TAG
        // that nextChild meets is VAST's own and ends the loop. Text between children fails the
        // START_TAG check and is passed over.
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(AD_ELEMENT)) {
                // A Wrapper ad may give none or several ads; each goes to the pod when it has a
                // sequence, and to the buffet otherwise.
                for (Iterator iter = readAd(parser, maxRedirects, allowMultipleAds).iterator(); iter.hasNext();) {
                    Ad ad = (Ad) iter.next();
                    // A sequence of 0, which a missing or unparsable attribute also becomes, marks
                    // a standalone ad; any positive sequence puts the ad in the pod.
                    if (ad.sequence > 0) {
                        // The pod list is created only when a sequenced ad is seen, so a null
                        // adPod means the document had none.
                        if (vast.adPod == null) {
                            vast.adPod = new LinkedList();
                        }
                        vast.adPod.add(ad);
                    } else {
                        // Buffet ads stay in document order; only the pod is sorted.
                        vast.adBuffet.add(ad);
                    }
                }
            } else if (name.equals(ERROR_ELEMENT)) {
                // The document-level Error is the "no ad" URL.
                vast.error = VastHelpers.readText(parser);
            } else {
                // Unknown children are skipped whole, subtree included, so the loop stays on
                // VAST's direct children.
                VastHelpers.skipElement(parser);
            }
        }

        if (vast.adPod != null) {
            // Sorting happens after every Ad has been added, including the ones pulled in through
            // Wrappers, and uses Ad's own compareTo.
            Collections.sort(vast.adPod);
        }
        if (!allowMultipleAds) {
            // Runs after the sort, so the pod ad that is kept is the first in Ad order, not in
            // document order.
            keepOneAd(vast);
        }
        return vast;
    }

    /**
     * Keeps the first pod ad, or else the first buffet ad, and drops the rest.
     */
    private static void keepOneAd(Vast vast) {
        // A pod that exists but is empty falls through to the buffet branch. Pod [A1, A2, A3] with
        // buffet [B] leaves pod [A1] and an empty buffet; no pod with buffet [B, C] leaves [B].
        if (vast.adPod != null && !vast.adPod.isEmpty()) {
            while (vast.adPod.size() > 1) {
                // Removing from the tail keeps the first element and avoids shifting indexes.
                vast.adPod.remove(vast.adPod.size() - 1);
            }
            vast.adBuffet.clear();
        } else {
            while (vast.adBuffet.size() > 1) {
                vast.adBuffet.remove(vast.adBuffet.size() - 1);
            }
        }
    }

    /**
     * Reads one Ad element. An InLine gives one ad; a Wrapper gives the ads of the document its
     * VASTAdTagURI names, with the Wrapper's tracking added, or none when it cannot be followed.
     */
    private static List readAd(XmlPullParser parser, int maxRedirects, boolean allowMultipleAds) throws VastException, IOException, XmlPullParserException {
        List ads = new LinkedList();
        Log.d(TAG, "Entering readAd");

        parser.require(XmlPullParser.START_TAG, null, AD_ELEMENT);
        // Attributes can only be read while the parser is on the start tag, so id and sequence are
        // taken before the children and then copied into each ad built below.
        String id = parser.getAttributeValue(null, ID_ATTR);
        // Parsed with 0 as the fallback, so "2" gives 2 while "", "x" or a missing attribute give
        // 0.
        int sequence = VastHelpers.stringToInt(parser.getAttributeValue(null, SEQUENCE_ATTR), false, 0);

        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Each InLine or Wrapper child makes its own Ad with this element's id and sequence,
            // so an Ad element with two bodies yields two ads.
            if (name.equals(IN_LINE_ELEMENT) || name.equals(WRAPPER_ELEMENT)) {
                Ad ad = new Ad();
                ad.id = id;
                ad.sequence = sequence;
                // The body must be read to its end tag first, so that the Wrapper's impressions,
                // errors, extensions and creatives are complete before followWrapper merges them.
                String adTagUri = readAdBody(parser, ad);
                if (name.equals(IN_LINE_ELEMENT)) {
                    ads.add(ad);
                } else {
                    // followWrapper fetches the tag URI synchronously on the calling thread while
                    // this parser waits, so parsing a Wrapper blocks on the network.
                    ads.addAll(followWrapper(ad, adTagUri, maxRedirects, allowMultipleAds));
                }
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        return ads;
    }

    /**
     * Reads the children of an InLine or Wrapper element into the ad.
     *
     * @return The VASTAdTagURI text, or null when there is none (as in an InLine).
     */
    private static String readAdBody(XmlPullParser parser, Ad ad) throws VastException, IOException, XmlPullParserException {
        // Single elements such as AdTitle or Description keep their last occurrence, while Error
        // and Impression accumulate in order.
        String adTagUri = null;
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(AD_SYSTEM_ELEMENT)) {
                ad.adSystem = new AdSystem();
                // version is read before readText, which moves the parser off the start tag.
                ad.adSystem.version = parser.getAttributeValue(null, VERSION_ATTR);
                ad.adSystem.value = VastHelpers.readText(parser);
            } else if (name.equals(AD_TITLE_ELEMENT)) {
                ad.adTitle = VastHelpers.readText(parser);
            } else if (name.equals(DESCRIPTION_ELEMENT)) {
                ad.description = VastHelpers.readText(parser);
            } else if (name.equals(ADVERTISER_ELEMENT)) {
                ad.advertiser = VastHelpers.readText(parser);
            } else if (name.equals(PRICING_ELEMENT)) {
                ad.pricing = readPricing(parser);
            } else if (name.equals(SURVEY_ELEMENT)) {
                ad.survey = VastHelpers.readText(parser);
            } else if (name.equals(ERROR_ELEMENT)) {
                ad.errors.add(VastHelpers.readText(parser));
            } else if (name.equals(IMPRESSION_ELEMENT)) {
                ad.impressions.add(VastHelpers.readText(parser));
            } else if (name.equals(VAST_AD_TAG_URI_ELEMENT)) {
                // Kept in a local and returned rather than stored on the ad, because only a
                // Wrapper uses it.
                adTagUri = VastHelpers.readText(parser);
            } else if (name.equals(CREATIVES_ELEMENT)) {
                readCreatives(parser, ad.creatives);
            } else if (name.equals(EXTENSIONS_ELEMENT)) {
                readExtensions(parser, EXTENSION_ELEMENT, ad.extensions);
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        return adTagUri;
    }

    /**
     * Fetches the Wrapper's target document with one redirect less, and adds the Wrapper's
     * impressions, errors, extensions and creative tracking to each ad it gives. An ad without a
     * sequence takes the Wrapper's.
     */
    private static List followWrapper(Ad wrapper, String adTagUri, int maxRedirects, boolean allowMultipleAds) {
        List ads = new LinkedList();
        // The budget counts fetch levels: starting from 2, the top Wrapper fetches with 1, the
        // Wrapper found there fetches with 0, and a Wrapper in that third document is dropped
        // here.
        if (maxRedirects <= 0 || adTagUri == null || adTagUri.length() == 0) {
            // A Wrapper is logged and dropped rather than thrown, so one bad Wrapper costs only
            // its own ads and the rest of the document still parses.
            Log.e(TAG, "Wrapper ad " + wrapper.id + " dropped: no redirects left or no VASTAdTagURI");
            return ads;
        }
        // The nested read uses the same allowMultipleAds, so when it is false the wrapped document
        // is already cut to one ad before merging.
        Vast wrapped = getVast(adTagUri, maxRedirects - 1, allowMultipleAds);
        // null covers both a failed fetch and a failed parse of the fetched document.
        if (wrapped == null) {
            Log.e(TAG, "Wrapper ad " + wrapper.id + " dropped: unable to read " + adTagUri);
            return ads;
        }
        // Pod ads come first, then buffet ads; readVast later splits them again by sequence and
        // sorts the pod.
        if (wrapped.adPod != null) {
            ads.addAll(wrapped.adPod);
        }
        ads.addAll(wrapped.adBuffet);
        for (Iterator iter = ads.iterator(); iter.hasNext();) {
            Ad ad = (Ad) iter.next();
            // A standalone ad under a sequenced Wrapper takes the Wrapper's place: a wrapped ad
            // with sequence 0 under a Wrapper with sequence 2 joins the outer pod at 2.
            if (ad.sequence <= 0) {
                ad.sequence = wrapper.sequence;
            }
            // Wrapper URLs go after the wrapped ad's own, so in a Wrapper chain each level's URLs
            // are added in turn, innermost first.
            ad.impressions.addAll(wrapper.impressions);
            ad.errors.addAll(wrapper.errors);
            ad.extensions.addAll(wrapper.extensions);
            // Changes the wrapped ad's creatives in place and leaves the Wrapper's creatives
            // untouched.
            mergeWrapperCreatives(wrapper.creatives, ad.creatives);
        }
        return ads;
    }

    /**
     * Adds the tracking of the Wrapper's creatives to the wrapped ad's creatives of the same kind:
     * linear events and click tracking to each linear creative, companion view and click
     * tracking to each companion, and non-linear events to each non-linear creative.
     */
    private static void mergeWrapperCreatives(List wrapperCreatives, List creatives) {
        // Every Wrapper creative is merged into every wrapped creative of the same kind: one
        // Wrapper linear creative with two events, merged into an ad with two linear creatives,
        // gives each of them those two events.
        for (Iterator iter = wrapperCreatives.iterator(); iter.hasNext();) {
            Creative wc = (Creative) iter.next();
            for (Iterator iter2 = creatives.iterator(); iter2.hasNext();) {
                Creative c = (Creative) iter2.next();
                // Creatives of different kinds never mix: a Wrapper's companion tracking adds
                // nothing to a linear creative.
                if (wc instanceof LinearCreative && c instanceof LinearCreative) {
                    ((LinearCreative) c).trackingEvents.addAll(((LinearCreative) wc).trackingEvents);
                    ((LinearCreative) c).clickTracking.addAll(((LinearCreative) wc).clickTracking);
                } else if (wc instanceof NonLinearAdsCreative && c instanceof NonLinearAdsCreative) {
                    ((NonLinearAdsCreative) c).trackingEvents.addAll(((NonLinearAdsCreative) wc).trackingEvents);
                } else if (wc instanceof CompanionAdsCreative && c instanceof CompanionAdsCreative) {
                    // Companions match all to all, whatever their sizes or slot ids: two Wrapper
                    // companions onto three wrapped companions make six additions.
                    for (Iterator iter3 = ((CompanionAdsCreative) wc).companions.iterator(); iter3.hasNext();) {
                        Companion wcomp = (Companion) iter3.next();
                        for (Iterator iter4 = ((CompanionAdsCreative) c).companions.iterator(); iter4.hasNext();) {
                            Companion comp = (Companion) iter4.next();
                            // Nothing is deduplicated, so a URL that appears in both documents
                            // ends up twice.
                            comp.viewTracking.addAll(wcomp.viewTracking);
                            comp.clickTracking.addAll(wcomp.clickTracking);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the Pricing attributes before its text. An unknown model gives null, and a value that
     * is not a number gives 0.
     */
    private static Pricing readPricing(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, PRICING_ELEMENT);
        Pricing pricing = new Pricing();
        pricing.model = parseEnumValue(PricingModel.class, parser.getAttributeValue(null, MODEL_ATTR));
        pricing.currency = parser.getAttributeValue(null, CURRENCY_ATTR);
        pricing.value = VastHelpers.stringToDouble(VastHelpers.readText(parser), false, 0);
        return pricing;
    }

    /**
     * Collects each Creative child into the ad's list in document order.
     */
    private static void readCreatives(XmlPullParser parser, List creatives) throws VastException, IOException, XmlPullParserException {
        Log.d(TAG, "Entering readCreatives");
        parser.require(XmlPullParser.START_TAG, null, CREATIVES_ELEMENT);
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(CREATIVE_ELEMENT)) {
                // readCreative has read the whole Creative element, whether or not it returns a
                // creative.
                Creative creative = readCreative(parser);
                // A Creative holding none of Linear, CompanionAds and NonLinearAds is dropped.
                if (creative != null) {
                    creatives.add(creative);
                }
            } else {
                VastHelpers.skipElement(parser);
            }
        }
    }

    /**
     * When a Creative holds more than one of Linear, CompanionAds and NonLinearAds, the last one
     * read replaces the earlier ones; an empty Creative returns null.
     */
    private static Creative readCreative(XmlPullParser parser) throws VastException, IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, CREATIVE_ELEMENT);
        String id = parser.getAttributeValue(null, ID_ATTR);
        int sequence = VastHelpers.stringToInt(parser.getAttributeValue(null, SEQUENCE_ATTR), false, 0);
        String adId = parser.getAttributeValue(null, AD_ID_ATTR);
        String apiFramework = parser.getAttributeValue(null, API_FRAMEWORK_ATTR);
        Creative creative = null;
        // Creative extensions are gathered in a local list because CreativeExtensions may come
        // before the element that decides the creative's kind.
        List extensions = new LinkedList();

        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(LINEAR_ELEMENT)) {
                // Each of the three readers returns a new creative, so a later kind replaces the
                // earlier one together with all its data.
                creative = readLinear(parser);
            } else if (name.equals(COMPANION_ADS_ELEMENT)) {
                creative = readCompanionAds(parser);
            } else if (name.equals(NON_LINEAR_ADS_ELEMENT)) {
                creative = readNonLinearAds(parser);
            } else if (name.equals(CREATIVE_EXTENSIONS_ELEMENT)) {
                readExtensions(parser, CREATIVE_EXTENSION_ELEMENT, extensions);
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        // The Creative's attributes, read at its start tag, are copied only now that the kind is
        // known.
        if (creative != null) {
            creative.id = id;
            creative.sequence = sequence;
            creative.adId = adId;
            creative.apiFramework = apiFramework;
            // Only linear creatives have a place for creative extensions.
            if (creative instanceof LinearCreative) {
                ((LinearCreative) creative).extensions.addAll(extensions);
            }
        }
        return creative;
    }

    /**
     * skipoffset is taken from the Linear start tag before any child is read.
     */
    private static LinearCreative readLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, LINEAR_ELEMENT);
        LinearCreative linear = new LinearCreative();
        linear.skipOffset = FlexibleOffset.parse(parser.getAttributeValue(null, SKIP_OFFSET_ATTR), false);

        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(DURATION_ELEMENT)) {
                // "00:00:30" gives 30000 ms. A time that does not convert leaves 0.
                long duration = VastHelpers.timeStringToLong(VastHelpers.readText(parser), false);
                if (duration >= 0) {
                    linear.duration = duration;
                }
            } else if (name.equals(AD_PARAMETERS_ELEMENT)) {
                linear.adParameters = VastHelpers.readText(parser);
            } else if (name.equals(TRACKING_EVENTS_ELEMENT)) {
                // A null viewTracking makes readTrackingEvents keep every known event, with its
                // offset, as a TrackingEvent.
                readTrackingEvents(parser, linear.trackingEvents, null);
            } else if (name.equals(VIDEO_CLICKS_ELEMENT)) {
                // readVideoClicks writes straight into the creative rather than returning a value.
                readVideoClicks(parser, linear);
            } else if (name.equals(MEDIA_FILES_ELEMENT)) {
                readMediaFiles(parser, linear.mediaFiles);
            } else if (name.equals(ICONS_ELEMENT)) {
                readIcons(parser, linear.icons);
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        return linear;
    }

    /**
     * Reads Tracking elements into events. Events whose name is not a TrackingType are skipped.
     * When viewTracking is given, only creativeView events are kept, as plain URLs in it.
     */
    private static void readTrackingEvents(XmlPullParser parser, List events, List viewTracking) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TRACKING_EVENTS_ELEMENT);
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (!parser.getName().equals(TRACKING_ELEMENT)) {
                VastHelpers.skipElement(parser);
                continue;
            }
            // event and offset are read before readText, which reads through the Tracking end tag,
            // where the attributes can no longer be read.
            TrackingType type = parseEnumValue(TrackingType.class, parser.getAttributeValue(null, EVENT_ATTR));
            String offset = parser.getAttributeValue(null, OFFSET_ATTR);
            String url = VastHelpers.readText(parser);
            // The URL text has been read even for an unknown event, so skipping the event keeps
            // the parser aligned.
            if (type == null) {
                Log.w(TAG, "Skipping unknown tracking event: " + url);
            } else if (viewTracking != null) {
                if (type == TrackingType.CREATIVEVIEW) {
                    viewTracking.add(url);
                }
            } else {
                TrackingEvent event = new TrackingEvent();
                event.type = type;
                event.offset = FlexibleOffset.parse(offset, false);
                event.value = url;
                events.add(event);
            }
        }
    }

    private static void readVideoClicks(XmlPullParser parser, LinearCreative linear) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VIDEO_CLICKS_ELEMENT);
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(CLICK_THROUGH_ELEMENT)) {
                // A repeated ClickThrough keeps the last one, while ClickTracking and CustomClick
                // URLs accumulate in order.
                linear.clickThrough = VastHelpers.readText(parser);
            } else if (name.equals(CLICK_TRACKING_ELEMENT)) {
                linear.clickTracking.add(VastHelpers.readText(parser));
            } else if (name.equals(CUSTOM_CLICK_ELEMENT)) {
                linear.customClicks.add(VastHelpers.readText(parser));
            } else {
                VastHelpers.skipElement(parser);
            }
        }
    }

    private static void readMediaFiles(XmlPullParser parser, List mediaFiles) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, MEDIA_FILES_ELEMENT);
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (!parser.getName().equals(MEDIA_FILE_ELEMENT)) {
                VastHelpers.skipElement(parser);
                continue;
            }
            // All attributes are taken before readText reads the URL text. Numbers that do not
            // parse become 0, a missing or unknown delivery gives null, scalable defaults to false
            // and maintainAspectRatio to true.
            MediaFile mf = new MediaFile();
            mf.id = parser.getAttributeValue(null, ID_ATTR);
            mf.delivery = parseEnumValue(MediaFileDelivery.class, parser.getAttributeValue(null, DELIVERY_ATTR));
            mf.type = parser.getAttributeValue(null, TYPE_ATTR);
            mf.bitrate = VastHelpers.stringToLong(parser.getAttributeValue(null, BITRATE_ATTR), false, 0);
            mf.minBitrate = VastHelpers.stringToLong(parser.getAttributeValue(null, MIN_BITRATE_ATTR), false, 0);
            mf.maxBitrate = VastHelpers.stringToLong(parser.getAttributeValue(null, MAX_BITRATE_ATTR), false, 0);
            mf.width = VastHelpers.stringToInt(parser.getAttributeValue(null, WIDTH_ATTR), false, 0);
            mf.height = VastHelpers.stringToInt(parser.getAttributeValue(null, HEIGHT_ATTR), false, 0);
            mf.scalable = VastHelpers.stringToBoolean(parser.getAttributeValue(null, SCALABLE_ATTR), false, false);
            mf.maintainAspectRatio = VastHelpers.stringToBoolean(parser.getAttributeValue(null, MAINTAIN_ASPECT_RATIO_ATTR), false, true);
            mf.codec = parser.getAttributeValue(null, CODEC_ATTR);
            mf.apiFramework = parser.getAttributeValue(null, API_FRAMEWORK_ATTR);
            mf.url = VastHelpers.readText(parser);
            mediaFiles.add(mf);
        }
    }

    private static void readIcons(XmlPullParser parser, List icons) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, ICONS_ELEMENT);
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (!parser.getName().equals(ICON_ELEMENT)) {
                VastHelpers.skipElement(parser);
                continue;
            }
            Icon icon = new Icon();
            // Icon attributes are read while the parser is still on the Icon start tag, before the
            // nested child loop.
            icon.program = parser.getAttributeValue(null, PROGRAM_ATTR);
            icon.width = VastHelpers.stringToInt(parser.getAttributeValue(null, WIDTH_ATTR), false, 0);
            icon.height = VastHelpers.stringToInt(parser.getAttributeValue(null, HEIGHT_ATTR), false, 0);
            icon.xPosition = parser.getAttributeValue(null, X_POSITION_ATTR);
            icon.yPosition = parser.getAttributeValue(null, Y_POSITION_ATTR);
            // Math.max keeps duration and offset at 0 or more, whatever timeStringToLong returns.
            icon.duration = Math.max(0, VastHelpers.timeStringToLong(parser.getAttributeValue(null, DURATION_ATTR), false, 0));
            icon.offset = Math.max(0, VastHelpers.timeStringToLong(parser.getAttributeValue(null, OFFSET_ATTR), false, 0));
            icon.apiFramework = parser.getAttributeValue(null, API_FRAMEWORK_ATTR);
            // This inner loop walks the Icon's children and stops on the Icon's end tag; the outer
            // loop then moves on to the next Icon.
            while (nextChild(parser)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // readResource runs first on every child. It leaves elements that are not
                // resources unread and returns null, so the name checks below still see them on
                // their start tag. A later resource replaces an earlier one.
                Resource resource = readResource(parser);
                if (resource != null) {
                    icon.resource = resource;
                } else if (name.equals(ICON_CLICKS_ELEMENT)) {
                    // Walks IconClicks' children until its end tag; IconClickThrough keeps the
                    // last value and IconClickTracking accumulates.
                    while (nextChild(parser)) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        if (parser.getName().equals(ICON_CLICK_THROUGH_ELEMENT)) {
                            icon.clickThrough = VastHelpers.readText(parser);
                        } else if (parser.getName().equals(ICON_CLICK_TRACKING_ELEMENT)) {
                            icon.clickTracking.add(VastHelpers.readText(parser));
                        } else {
                            VastHelpers.skipElement(parser);
                        }
                    }
                } else if (name.equals(ICON_VIEW_TRACKING_ELEMENT)) {
                    // IconViewTracking entries accumulate, one URL each.
                    icon.viewTracking.add(VastHelpers.readText(parser));
                } else {
                    VastHelpers.skipElement(parser);
                }
            }
            // The icon is added once its end tag is reached, with whatever resource and clicks
            // were found, even none.
            icons.add(icon);
        }
    }

    /**
     * Reads a StaticResource, IFrameResource or HTMLResource element. Any other element is left
     * unread and gives null.
     */
    private static Resource readResource(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Each branch reads its element through the end tag, so after a non-null result the
        // caller's loop is already past the resource.
        String name = parser.getName();
        if (name.equals(STATIC_RESOURCE_ELEMENT)) {
            StaticResource res = new StaticResource();
            res.creativeType = parser.getAttributeValue(null, CREATIVE_TYPE_ATTR);
            // creativeType is read before the text, while the parser is still on the start tag.
            res.url = VastHelpers.readText(parser);
            return res;
        } else if (name.equals(IFRAME_RESOURCE_ELEMENT)) {
            IFrameResource res = new IFrameResource();
            res.url = VastHelpers.readText(parser);
            return res;
        } else if (name.equals(HTML_RESOURCE_ELEMENT)) {
            // The pull parser has already decoded the entities of xmlEncoded markup.
            HtmlResource res = new HtmlResource();
            res.value = VastHelpers.readText(parser);
            return res;
        }
        return null;
    }

    private static CompanionAdsCreative readCompanionAds(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, COMPANION_ADS_ELEMENT);
        CompanionAdsCreative creative = new CompanionAdsCreative();
        // A missing or unknown required value gives null, not a default.
        creative.required = parseEnumValue(CompanionAdsRequired.class, parser.getAttributeValue(null, REQUIRED_ATTR));
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(COMPANION_ELEMENT)) {
                // Each Companion is read in full and kept in document order; a CompanionAds with
                // no Companion children still gives an empty creative, and that creative is kept.
                creative.companions.add(readCompanion(parser));
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        return creative;
    }

    private static Companion readCompanion(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, COMPANION_ELEMENT);
        Companion companion = new Companion();
        companion.id = parser.getAttributeValue(null, ID_ATTR);
        companion.width = VastHelpers.stringToInt(parser.getAttributeValue(null, WIDTH_ATTR), false, 0);
        companion.height = VastHelpers.stringToInt(parser.getAttributeValue(null, HEIGHT_ATTR), false, 0);
        // All size attributes default to 0 when missing or not numbers.
        companion.assetWidth = VastHelpers.stringToInt(parser.getAttributeValue(null, ASSET_WIDTH_ATTR), false, 0);
        companion.assetHeight = VastHelpers.stringToInt(parser.getAttributeValue(null, ASSET_HEIGHT_ATTR), false, 0);
        companion.expandedWidth = VastHelpers.stringToInt(parser.getAttributeValue(null, EXPANDED_WIDTH_ATTR), false, 0);
        companion.expandedHeight = VastHelpers.stringToInt(parser.getAttributeValue(null, EXPANDED_HEIGHT_ATTR), false, 0);
        companion.apiFramework = parser.getAttributeValue(null, API_FRAMEWORK_ATTR);
        companion.adSlotId = parser.getAttributeValue(null, AD_SLOT_ID_ATTR);
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Same order as in readIcons: a resource child is taken first, and any other child
            // keeps its start tag for the checks that follow.
            Resource resource = readResource(parser);
            if (resource != null) {
                companion.resource = resource;
            } else if (name.equals(AD_PARAMETERS_ELEMENT)) {
                // AdParameters, AltText and CompanionClickThrough keep their last occurrence;
                // CompanionClickTracking accumulates.
                companion.adParameters = VastHelpers.readText(parser);
            } else if (name.equals(ALT_TEXT_ELEMENT)) {
                companion.altText = VastHelpers.readText(parser);
            } else if (name.equals(COMPANION_CLICK_THROUGH_ELEMENT)) {
                companion.clickThrough = VastHelpers.readText(parser);
            } else if (name.equals(COMPANION_CLICK_TRACKING_ELEMENT)) {
                companion.clickTracking.add(VastHelpers.readText(parser));
            } else if (name.equals(TRACKING_EVENTS_ELEMENT)) {
                // A companion tracks only creativeView.
                readTrackingEvents(parser, null, companion.viewTracking);
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        return companion;
    }

    private static NonLinearAdsCreative readNonLinearAds(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, NON_LINEAR_ADS_ELEMENT);
        NonLinearAdsCreative creative = new NonLinearAdsCreative();
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(NON_LINEAR_ELEMENT)) {
                creative.nonLinears.add(readNonLinear(parser));
            } else if (name.equals(TRACKING_EVENTS_ELEMENT)) {
                // TrackingEvents here belong to the NonLinearAds creative as a whole, not to any
                // single NonLinear.
                readTrackingEvents(parser, creative.trackingEvents, null);
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        return creative;
    }

    private static NonLinear readNonLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, NON_LINEAR_ELEMENT);
        NonLinear nonLinear = new NonLinear();
        // Attributes are taken on the NonLinear start tag, before the child loop below moves past
        // it.
        nonLinear.id = parser.getAttributeValue(null, ID_ATTR);
        nonLinear.width = VastHelpers.stringToInt(parser.getAttributeValue(null, WIDTH_ATTR), false, 0);
        nonLinear.height = VastHelpers.stringToInt(parser.getAttributeValue(null, HEIGHT_ATTR), false, 0);
        nonLinear.expandedWidth = VastHelpers.stringToInt(parser.getAttributeValue(null, EXPANDED_WIDTH_ATTR), false, 0);
        nonLinear.expandedHeight = VastHelpers.stringToInt(parser.getAttributeValue(null, EXPANDED_HEIGHT_ATTR), false, 0);
        // scalable defaults to false and maintainAspectRatio to true, as in readMediaFiles;
        // minSuggestedDuration is clamped to 0 or more.
        nonLinear.scalable = VastHelpers.stringToBoolean(parser.getAttributeValue(null, SCALABLE_ATTR), false, false);
        nonLinear.maintainAspectRatio = VastHelpers.stringToBoolean(parser.getAttributeValue(null, MAINTAIN_ASPECT_RATIO_ATTR), false, true);
        nonLinear.minSuggestedDuration = Math.max(0, VastHelpers.timeStringToLong(parser.getAttributeValue(null, MIN_SUGGESTED_DURATION_ATTR), false, 0));
        nonLinear.apiFramework = parser.getAttributeValue(null, API_FRAMEWORK_ATTR);
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            Resource resource = readResource(parser);
            if (resource != null) {
                nonLinear.resource = resource;
            } else if (name.equals(AD_PARAMETERS_ELEMENT)) {
                nonLinear.adParameters = VastHelpers.readText(parser);
            } else if (name.equals(NON_LINEAR_CLICK_THROUGH_ELEMENT)) {
                nonLinear.clickThrough = VastHelpers.readText(parser);
            } else if (name.equals(NON_LINEAR_CLICK_TRACKING_ELEMENT)) {
                // NonLinearClickTracking accumulates, while NonLinearClickThrough keeps the last
                // value.
                nonLinear.clickTracking.add(VastHelpers.readText(parser));
            } else {
                VastHelpers.skipElement(parser);
            }
        }
        return nonLinear;
    }

    /**
     * Reads the elementName children of an Extensions or CreativeExtensions element, each as its
     * type and inner markup.
     */
    private static void readExtensions(XmlPullParser parser, String elementName, List extensions) throws IOException, XmlPullParserException {
        // There is no require call here because the same loop serves both Extensions and
        // CreativeExtensions; elementName picks which children become extensions, and other
        // children are skipped.
        while (nextChild(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(elementName)) {
                Extension ext = new Extension();
                ext.type = parser.getAttributeValue(null, TYPE_ATTR);
                ext.value = VastHelpers.readInnerXmlAsText(parser);
                extensions.add(ext);
            } else {
                VastHelpers.skipElement(parser);
            }
        }
    }

    /**
     * Moves to the next event inside the current element.
     *
     * @return False on the element's end tag.
     * @throws XmlPullParserException when the document ends first, as a cut-off download does.
     */
    private static boolean nextChild(XmlPullParser parser) throws IOException, XmlPullParserException {
        // next() reports text events as well as tags, so callers see them too and filter them with
        // their START_TAG check.
        int event = parser.next();
        if (event == XmlPullParser.END_DOCUMENT) {
            // Without this check, a loop that stops only on END_TAG could keep reading past the
            // end of a truncated document instead of failing.
            throw new XmlPullParserException("Unexpected end of the VAST document");
        }
        // As long as each child was read through its own end tag, the END_TAG seen here belongs to
        // the element whose loop called this method.
        return event != XmlPullParser.END_TAG;
    }

    /**
     * Converts an attribute to the enum constant of the same name, ignoring case. A missing or
     * unknown name gives null, where the models' own parse methods would throw.
     */
    private static <T extends Enum<T>> T parseEnumValue(Class<T> type, String value) {
        if (value == null) {
            return null;
        }
        try {
            // Trims and upper-cases in Locale.US, so " creativeView " becomes "CREATIVEVIEW"; an
            // upper case that depends on the device locale could turn 'i' into a dotted capital
            // and miss the constant.
            return Enum.valueOf(type, value.trim().toUpperCase(java.util.Locale.US));
        } catch (IllegalArgumentException e) {
            // An unknown name does not fail the document; the caller decides what null means, such
            // as skipping an unknown tracking event.
            return null;
        }
    }

    /**
     * Reads a VAST document from a stream.
     *
     * @return The document, or null when it cannot be read.
     */
    public static Vast getVast(InputStream vastStream, int maxRedirects, boolean allowMultipleAds) {
        Vast vast = null;
        try {
            // Each document gets a new parser, so nested Wrapper fetches do not disturb the outer
            // parse.
            XmlPullParser parser = Xml.newPullParser();
            // Needed so that prefixed VAST documents still give local names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the XML declaration or byte order
            // mark.
            parser.setInput(vastStream, null);
            // nextTag skips the prolog and whitespace to the root start tag, which readVast then
            // requires to be VAST.
            parser.nextTag();
            vast = readVast(parser, maxRedirects, allowMultipleAds);
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse the VAST document: " + e);
        }
        return vast;
    }

    /**
     * Fetches and reads a VAST document, as VmapParser.getVmap(String) does.
     */
    private static Vast getVast(String urlString, int maxRedirects, boolean allowMultipleAds) {
        // A null stream from a failed fetch gives null just like a failed parse, so followWrapper
        // drops the Wrapper either way.
        InputStream stream = JalvilixNetwork.getInputStream(urlString);
        if (stream == null) {
            return null;
        }
        try {
            return getVast(stream, maxRedirects, allowMultipleAds);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // A failed close is only logged, so it does not replace the result being returned.
                Log.w(TAG, "Unable to close " + urlString);
            }
        }
    }
}
