package com.jalvilix.androidsdk.util.vast;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the classes that represent the model of the VAST object structure.
 * These classes just hold the data of the object and do not attempt any
 * manipulation of the data.
 */
public class VastModels
{
	/** Class name of object for logging purposes. */
	final private static String TAG = VastModels.class.getSimpleName();

	public static enum CompanionAdsRequired
	{
		NONE, ANY, ALL;
		/**
		 * Converts a string constant to the corresponding object instance.
		 * 
		 * @param str
		 *            The string constant.
		 * @param required
		 *            If false, a null string yields null.
		 * @return A CompanionAdsRequired object instance, or null.
		 */
		@SuppressLint("DefaultLocale")
		public static CompanionAdsRequired parse(final String str,
				final boolean required)
		{
			// Matching ignores case, so "any" yields ANY. When required is true a null string is
			// not screened out and fails at toUpperCase. A string naming no constant makes valueOf
			// throw IllegalArgumentException instead of returning null.
			if (!required && str == null)
				return null;
			return valueOf(str.toUpperCase());
		}
	}

	/**
	 * An enumeration of Companion Ad types.
	 */
	public static enum CompanionType
	{
		STATIC, HTML, IFRAME;
		/**
		 * Converts a string constant to the corresponding object instance.
		 * 
		 * @param str
		 *            The string constant.
		 * @param required
		 *            If false, a null string yields null.
		 * @return A CompanionType object instance, or null.
		 */
		@SuppressLint("DefaultLocale")
		public static CompanionType parse(final String str,
				final boolean required)
		{
			// Same rules as CompanionAdsRequired.parse. Null is returned only when required is
			// false, and unknown names throw.
			if (!required && str == null)
				return null;
			return valueOf(str.toUpperCase(Locale.US));
		}
	}

	public static enum MediaFileDelivery
	{
		STREAMING, PROGRESSIVE;
		/**
		 * Converts a string constant to the corresponding object instance.
		 * 
		 * @param str
		 *            The string constant.
		 * @param required
		 *            If false, a null string yields null.
		 * @return A MediaFileDelivery object instance, or null.
		 */
		@SuppressLint("DefaultLocale")
		public static MediaFileDelivery parse(final String str,
				final boolean required)
		{
			// Same rules as CompanionAdsRequired.parse. For example, "Progressive" yields
			// PROGRESSIVE.
			if (!required && str == null)
				return null;
			return valueOf(str.toUpperCase(Locale.US));
		}
	}

	/**
	 * An enumeration of cost pricing models.
	 */
	public static enum PricingModel
	{
		CPC, CPM, CPE, CPV;
		/**
		 * Converts a string constant to the corresponding object instance.
		 * 
		 * @param str
		 *            The string constant.
		 * @param required
		 *            If false, a null string yields null.
		 * @return A PricingModel object instance, or null.
		 */
		@SuppressLint("DefaultLocale")
		public static PricingModel parse(final String str,
				final boolean required)
		{
			// Same rules as CompanionAdsRequired.parse. For example, "cpm" yields CPM.
			if (!required && str == null)
				return null;
			return valueOf(str.toUpperCase());
		}
	}

	/**
	 * An enumeration of video playback events to track.
	 */
	public static enum TrackingType
	{
		CREATIVEVIEW, START, FIRSTQUARTILE, MIDPOINT, THIRDQUARTILE, COMPLETE, MUTE, UNMUTE, PAUSE, REWIND, RESUME, FULLSCREEN, EXITFULLSCREEN, EXPAND, COLLAPSE, ACCEPTINVITATION, CLOSE, SKIP, PROGRESS, ACCEPTINVITATIONLINEAR, CLOSELINEAR;
		/**
		 * Converts a string constant to the corresponding object instance.
		 * 
		 * @param str
		 *            The string constant.
		 * @param required
		 *            If false, a null string yields null.
		 * @return A video playback event type, or null.
		 */
		@SuppressLint("DefaultLocale")
		public static TrackingType parse(final String str,
				final boolean required)
		{
			if (!required && str == null)
				return null;
			// Names must match a constant once upper-cased, so "firstQuartile" yields
			// FIRSTQUARTILE.
			return valueOf(str.toUpperCase(Locale.US));
		}
	}

	/**
	 * Class to hold index-able offsets in relative and absolute terms.
	 */
	public static class FlexibleOffset
	{
		/**
		 * The flag decides which of the two values is meaningful. A default instance reads as an
		 * absolute offset of 0.
		 */
		public boolean isAbsolute = true;
		public double relativeOffset = 0;
		public long absoluteOffset = 0;

		protected FlexibleOffset()
		{
		}

		/**
		 * Parse an index string to a FlexibleOffset object.
		 * 
		 * @param offset
		 *            The index string.
		 * @param required
		 *            Passed on to the string conversion helpers.
		 * @return A FlexibleOffset object instance, or null if the string
		 *         could not be converted.
		 */
		private static FlexibleOffset parseOffset(final String offset,
				final boolean required)
		{
			/*
			 * Offsets ending in '%' are relative; anything else is parsed
			 * as a time.
			 */
			if (offset.endsWith("%"))
			{
				// A NaN result marks a failed conversion and falls through to return null.
				final double value = VastHelpers.percentStringToDouble(offset,
						required);
				if (!Double.isNaN(value))
				{
					final FlexibleOffset retOffset = new FlexibleOffset();
					// Percentages are stored as fractions, so "25%" becomes 0.25.
					retOffset.relativeOffset = value / 100.0;
					retOffset.isAbsolute = false;
					return retOffset;
				}
			}
			else
			{
				final long value = VastHelpers
						.timeStringToLong(offset, required);
				// A negative result marks a failed conversion. Zero is a valid offset.
				if (value >= 0)
				{
					final FlexibleOffset retOffset = new FlexibleOffset();
					retOffset.absoluteOffset = value;
					retOffset.isAbsolute = true;
					return retOffset;
				}
			}
			return null;
		}

		/**
		 * Parse an index string to a FlexibleOffset object.
		 * 
		 * @param str
		 *            The index string.
		 * @param required
		 *            If false, a null string yields null.
		 * @return A FlexibleOffset object instance
		 */
		public static FlexibleOffset parse(final String str,
				final boolean required)
		{
			if (!required && str == null)
				return null;
			// With required true a null string reaches parseOffset and throws at endsWith.
			return parseOffset(str, required);
		}
	}

	/**
	 * An interface to hold a media resource object.
	 */
	public interface Resource
	{
	}

	/**
	 * A class to hold a static resource.
	 */
	public static class StaticResource implements Resource
	{
		public String creativeType = null;
		public String url = null;

		protected StaticResource()
		{
		}
	}

	/**
	 * A class to hold a html resource.
	 */
	public static class HtmlResource implements Resource
	{
		public String value = null;

		protected HtmlResource()
		{
		}
	}

	/**
	 * A class to hold an iframe resource.
	 */
	public static class IFrameResource implements Resource
	{
		public String url = null;

		protected IFrameResource()
		{
		}
	}

	/**
	 * A class representing a VAST reference to a vast document.
	 */
	public static class Vast
	{
		public String version = null;
		/** Corresponds to adPod element. */
		public List adPod = null;
		/** Corresponds to adBuffet element. */
		public List adBuffet = new LinkedList(); /* List<Ad> */
		public String error = null;

		protected Vast()
		{
		}

		public JSONArray toJson()
		{
			JSONArray result = new JSONArray();
			try
			{
				//
				// AdPods
				//
				if (adPod != null)
				{
					// Pod ads are emitted first and buffet ads after them, each list in its own
					// order. Every element must be an Ad or the cast throws.
					for (Iterator iter = adPod.iterator(); iter.hasNext();)
					{
						Ad ad = (Ad) iter.next();
						result.put(ad.toJson());
					}
				}
				//
				// AdBuffet
				//
				if (adBuffet != null)
				{
					for (Iterator iter2 = adBuffet.iterator(); iter2.hasNext();)
					{
						Ad ad2 = (Ad) iter2.next();
						result.put(ad2.toJson());
					}
				}
				return result;
			}
			catch (JSONException ex)
			{
				Log.e(VastModels.TAG,
						"Unable to create JSONArray from VAST: " + ex);
			}
			// A JSON failure yields null, not a partial or empty array, so callers must handle
			// null.
			return null;
		}
	}

	/**
	 * A class representing an ad system structure.
	 */
	static public class AdSystem
	{
		/** The version of the ad system. */
		public String version = null;
		/** The ad system's name. */
		public String value = null;

		protected AdSystem()
		{
		}
	}

	/**
	 * A class to hold a tracking event.
	 */
	public static class TrackingEvent
	{
		public TrackingType type = null;
		public FlexibleOffset offset = null;
		public String value = null;

		protected TrackingEvent()
		{
		}
	}

	/**
	 * A class that corresponds to the cost pricing model for an ad.
	 */
	public static class Pricing
	{
		public PricingModel model = null;
		public String currency = null;
		public double value = 0;

		protected Pricing()
		{
		}
	}

	/**
	 * A class representing a video ad entry.
	 */
	public static class Ad implements Comparable
	{
		public int sequence = 0;
		public AdSystem adSystem = null;
		public String id = null;
		public String adTitle = null;
		public String description = null;
		public String advertiser = null;
		public Pricing pricing = null;
		public String survey = null;
		public List errors = null; /* List<string> */
		public List impressions = null; /* List<string> */
		public List creatives = null;
		public List extensions = null; /* {type,value} */

		/**
		 * All four lists start non-null, so the JSON builders iterate them without null checks.
		 */
		protected Ad()
		{
			this.errors = new LinkedList();
			this.impressions = new LinkedList();
			this.creatives = new LinkedList();
			this.extensions = new LinkedList();
		}

		/**
		 * Returns the duration of the ad in seconds.
		 * 
		 * @return The duration in seconds.
		 */
		private double getDurationSeconds()
		{
			/* Find first linear creative */
			LinearCreative c = null;
			// Only the first linear creative counts. Its millisecond duration becomes seconds, so
			// 30500 gives 30.5. With no linear creative the result is 0.0.
			for (Iterator iter = creatives.iterator(); iter.hasNext();)
			{
				Creative cx = (Creative) iter.next();
				if (cx instanceof LinearCreative)
				{
					c = (LinearCreative) cx;
					break;
				}
			}
			return (c == null) ? 0.0 : c.duration / 1000.0;
		}

		/**
		 * Gets the ad tracking elements as a JSON array object.
		 * 
		 * @return A JSON array object.
		 * @throws JSONException
		 */
		private JSONArray getTrackingJson() throws JSONException
		{
			JSONArray tracking = new JSONArray();
			/* impressions */
			for (Iterator iter = this.impressions.iterator(); iter.hasNext();)
			{
				String url = (String) iter.next();
				tracking.put(VastHelpers.createTrackingEventJson("IMPRESSION",
						url));
			}
			/* creatives */
			for (Iterator iter2 = this.creatives.iterator(); iter2.hasNext();)
			{
				Creative cx = (Creative) iter2.next();
				cx.addTrackingEventsToJson(tracking);
			}
			return tracking;
		}

		/**
		 * Gets the companion ads as a JSON object.
		 * 
		 * @return A JSON array object.
		 * @throws JSONException
		 */
		private JSONArray getCompanionsJson() throws JSONException
		{
			JSONArray companions = new JSONArray();
			/* creatives */
			/* Create companions. */
			for (Iterator iter = this.creatives.iterator(); iter.hasNext();)
			{
				Creative cr = (Creative) iter.next();
				if (cr instanceof CompanionAdsCreative)
				{
					CompanionAdsCreative cax = (CompanionAdsCreative) cr;
					for (Iterator iter2 = cax.companions.iterator(); iter2
							.hasNext();)
					{
						Companion c = (Companion) iter2.next();
						JSONObject comp = new JSONObject();
						// In org.json a null value removes the key, so a missing id, clickthrough,
						// content or type is absent from the object rather than set to null.
						comp.put("id", c.id);
						comp.put("width", c.width);
						comp.put("height", c.height);
						comp.put("clickthrough", c.clickThrough);
						comp.put("content", c.getContent());
						// Puts the CompanionType constant. Its string form is the constant name,
						// such as "STATIC".
						comp.put("type", c.getType());
						companions.put(comp);
					}
				}
			}
			return companions;
		}

		/**
		 * Gets the ad media files as a JSON array object.
		 * 
		 * @return A JSON array object.
		 * @throws JSONException
		 */
		private JSONArray getMediaJson() throws JSONException
		{
			JSONArray media = new JSONArray();
			/* creatives */
			for (Iterator iter = this.creatives.iterator(); iter.hasNext();)
			{
				Creative cx = (Creative) iter.next();
				if (cx instanceof LinearCreative)
				{
					((LinearCreative) cx).addMediaFilesToJson(media);
				}
			}
			return media;
		}

		/**
		 * Orders ads by ascending sequence. For example, sequence 1 against 3 gives -2.
		 */
		public int compareTo(Ad ad)
		{
			return this.sequence - ad.sequence;
		}

		public JSONObject toJson() throws JSONException
		{
			JSONObject ad = new JSONObject();
			ad.put("duration", getDurationSeconds());
			ad.put("tracking", getTrackingJson());
			ad.put("companions", getCompanionsJson());
			// A null id leaves "ad_id" out of the object.
			ad.put("ad_id", id);
			ad.put("media", getMediaJson());
			// The first linear creative's AdParameters, which VastPlayableList reads as a nested
			// VAST. A null value leaves "ad_parameters" out of the object.
			for (Iterator iter = creatives.iterator(); iter.hasNext();)
			{
				Creative cx = (Creative) iter.next();
				if (cx instanceof LinearCreative)
				{
					ad.put("ad_parameters", ((LinearCreative) cx).adParameters);
					break;
				}
			}
			return ad;
		}

		@Override
		public int compareTo(Object o)
		{
			// Needed because Ad implements the raw Comparable. Comparing against a non-Ad throws
			// ClassCastException.
			return compareTo((Ad) o);
		}
	}

	/**
	 * An exception thrown when there is a problem parsing a VAST document.
	 */
	public static class VastException extends Exception
	{
		private String message = null;

		public VastException(String message)
		{
			super(message);
			this.message = message;
		}

		@Override
		public String getMessage()
		{
			// Returns only the message, so toString shows no class-name prefix.
			return this.message;
		}

		@Override
		public String toString()
		{
			return this.message;
		}
	}

	/**
	 * A class to hold an abstract creative object.
	 */
	public static abstract class Creative
	{
		public String id = null;
		public int sequence = 0;
		public String adId = null;
		public String apiFramework = null;

		/**
		 * Each implementation appends to the shared array in place. Callers build one array across
		 * all creatives.
		 */
		public abstract void addTrackingEventsToJson(final JSONArray tracking)
				throws JSONException;
	}

	/**
	 * A class to hold a companion ad object.
	 */
	public static class Companion
	{
		public String id = null;
		public int width = 0;
		public int height = 0;
		public int assetWidth = 0;
		public int assetHeight = 0;
		public int expandedWidth = 0;
		public int expandedHeight = 0;
		public String apiFramework = null;
		public String adSlotId = null;
		public Resource resource = null;
		public String adParameters = null;
		public String altText = null;
		public String clickThrough = null;
		public List clickTracking = new LinkedList();
		public List viewTracking = new LinkedList();

		protected Companion()
		{
		}

		public void addTrackingEventsToJson(final JSONArray tracking)
				throws JSONException
		{
			/* View Tracking */
			for (Iterator iter = this.viewTracking.iterator(); iter.hasNext();)
			{
				String value = (String) iter.next();
				// View tracking is added first, then click tracking, then the click-through URL,
				// which is also emitted as a tracking event.
				tracking.put(VastHelpers.createTrackingEventJson(
						"VIEWTRACKING", value));
			}
			/* Click Tracking */
			for (Iterator iter = this.clickTracking.iterator(); iter.hasNext();)
			{
				String value = (String) iter.next();
				tracking.put(VastHelpers.createTrackingEventJson(
						"CLICKTRACKING", value));
			}
			/* Click Through */
			if (this.clickThrough != null)
			{
				tracking.put(VastHelpers.createTrackingEventJson(
						"CLICKTHROUGH", this.clickThrough));
			}
		}

		public String getContent()
		{
			// Static and iframe resources give their URL and HTML resources give their markup. A
			// null resource, or any other Resource type, gives null.
			if (this.resource instanceof StaticResource)
			{
				return ((StaticResource) this.resource).url;
			}
			else if (this.resource instanceof IFrameResource)
			{
				return ((IFrameResource) this.resource).url;
			}
			else if (this.resource instanceof HtmlResource)
			{
				return ((HtmlResource) this.resource).value;
			}
			else
			{
				return null;
			}
		}

		public String getMimeType()
		{
			if (this.resource instanceof StaticResource)
			{
				// Only static resources carry a MIME type.
				return ((StaticResource) this.resource).creativeType;
			}
			else
			{
				return null;
			}
		}

		public CompanionType getType()
		{
			// Must stay in step with getContent. Both return null for the same resources, so such
			// companions get neither content nor type keys.
			if (this.resource instanceof StaticResource)
			{
				return CompanionType.STATIC;
			}
			else if (this.resource instanceof IFrameResource)
			{
				return CompanionType.IFRAME;
			}
			else if (this.resource instanceof HtmlResource)
			{
				return CompanionType.HTML;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * A class to hold a MediaFile element.
	 */
	public static class MediaFile
	{
		public String id = null;
		public MediaFileDelivery delivery = null;
		public String type = null;
		public long bitrate = 0;
		public long minBitrate = 0;
		public long maxBitrate = 0;
		public int width = 0;
		public int height = 0;
		public boolean scalable = false;
		/**
		 * Defaults to true when not set.
		 */
		public boolean maintainAspectRatio = true;
		public String codec = null;
		public String apiFramework = null;
		public String url = null;

		protected MediaFile()
		{
		}
	}

	/**
	 * A class to hold an icon element.
	 */
	public static class Icon
	{
		public String program = null;
		public int width = 0;
		public int height = 0;
		public String xPosition = null;
		public String yPosition = null;
		public long duration = 0;
		public long offset = 0;
		public String apiFramework = null;
		public Resource resource = null;
		public String clickThrough = null;
		public List clickTracking = new LinkedList();
		public List viewTracking = new LinkedList();

		protected Icon()
		{
		}
	}

	/**
	 * A class for non-linear video creative object.
	 */
	public static class NonLinear
	{
		public String id = null;
		public int width = 0;
		public int height = 0;
		public int expandedWidth = 0;
		public int expandedHeight = 0;
		public boolean scalable = false;
		public boolean maintainAspectRatio = true;
		public long minSuggestedDuration = 0;
		public String apiFramework = null;
		public Resource resource = null;
		public String clickThrough = null;
		public List clickTracking = new LinkedList();
		public String adParameters = null;

		protected NonLinear()
		{
		}

		public void addTrackingEventsToJson(final JSONArray tracking)
				throws JSONException
		{
			/* Click Tracking */
			for (Iterator iter = this.clickTracking.iterator(); iter.hasNext();)
			{
				String str = (String) iter.next();
				tracking.put(VastHelpers.createTrackingEventJson(
						"CLICKTRACKING", str));
			}
			/* Click Through */
			if (this.clickThrough != null)
			{
				tracking.put(VastHelpers.createTrackingEventJson(
						"CLICKTHROUGH", this.clickThrough));

			}
		}
	}

	/**
	 * A class to hold a creative of linear video.
	 */
	public static class LinearCreative extends Creative
	{
		public FlexibleOffset skipOffset = null;
		public String adParameters = null;
		/**
		 * Milliseconds, converted to seconds by Ad.getDurationSeconds.
		 */
		public long duration = 0; /* in milliseconds */
		public List mediaFiles = new LinkedList(); /* <MediaFile> */
		public List trackingEvents = new LinkedList(); /* <TrackingEvent> */
		public String clickThrough = null;
		public List clickTracking = new LinkedList();
		public List customClicks = new LinkedList();
		public List icons = new LinkedList(); /* Icon */
		public List extensions = new LinkedList(); /* Extension */

		protected LinearCreative()
		{
		}

		public void addMediaFilesToJson(final JSONArray media)
				throws JSONException
		{
			// Only type, bitrate, URL, width and height are exported. Null type or url values drop
			// those keys.
			for (Iterator iter = this.mediaFiles.iterator(); iter.hasNext();)
			{
				MediaFile mf = (MediaFile) iter.next();
				JSONObject m = new JSONObject();
				m.put("type", mf.type);
				m.put("bitrate", mf.bitrate);
				m.put("url", mf.url);
				m.put("width", mf.width);
				m.put("height", mf.height);
				media.put(m);
			}
		}

		@Override
		public void addTrackingEventsToJson(final JSONArray tracking)
				throws JSONException
		{
			/* Tracking Events */
			for (Iterator iter = this.trackingEvents.iterator(); iter.hasNext();)
			{
				// The event type must be set, or toString throws. Its key is the constant name,
				// such as "MIDPOINT".
				TrackingEvent event = (TrackingEvent) iter.next();
				tracking.put(VastHelpers.createTrackingEventJson(
						event.type.toString(), event.value));
			}
			/* Click Tracking */
			for (Iterator iter = this.clickTracking.iterator(); iter.hasNext();)
			{
				String value = (String) iter.next();
				tracking.put(VastHelpers.createTrackingEventJson(
						"CLICKTRACKING", value));
			}
			/* Click Through */
			if (this.clickThrough != null)
			{
				tracking.put(VastHelpers.createTrackingEventJson(
						"CLICKTHROUGH", this.clickThrough));

			}
		}
	}

	/**
	 * A class to hold a companion ads creative.
	 */
	public static class CompanionAdsCreative extends Creative
	{
		public CompanionAdsRequired required = null;
		public List companions = new LinkedList();

		protected CompanionAdsCreative()
		{
		}

		@Override
		public void addTrackingEventsToJson(JSONArray tracking)
				throws JSONException
		{
			/* Companions */
			for (Iterator iter = this.companions.iterator(); iter.hasNext();)
			{
				Companion companion = (Companion) iter.next();
				companion.addTrackingEventsToJson(tracking);
			}
		}
	}

	/**
	 * A class to hold a non-linear ads creative object.
	 */
	public static class NonLinearAdsCreative extends Creative
	{
		public List nonLinears = new LinkedList();
		public List trackingEvents = new LinkedList();

		protected NonLinearAdsCreative()
		{
		}

		@Override
		public void addTrackingEventsToJson(JSONArray tracking)
				throws JSONException
		{
			/* Tracking Events */
			for (Iterator iter = this.trackingEvents.iterator(); iter.hasNext();)
			{
				// Creative-level events come before the per-NonLinear click events. The event type
				// must be non-null.
				TrackingEvent event = (TrackingEvent) iter.next();
				tracking.put(VastHelpers.createTrackingEventJson(
						event.type.toString(), event.value));
			}
			/* NonLinear tracking */
			for (Iterator iter2 = this.nonLinears.iterator(); iter2.hasNext();)
			{
				NonLinear nl = (NonLinear) iter2.next();
				nl.addTrackingEventsToJson(tracking);
			}
		}
	}

	/**
	 * A class to hold an extension element.
	 */
	public static class Extension
	{
		public String type = null;
		public String value = null;

		protected Extension()
		{
		}
	}

}
