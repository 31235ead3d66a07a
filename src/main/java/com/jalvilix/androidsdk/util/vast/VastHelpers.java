package com.jalvilix.androidsdk.util.vast;

import android.text.Html;
import android.util.Log;

import com.jalvilix.androidsdk.util.JalvilixNetwork;

import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers for VAST parsing and tracking. One Random instance is shared by all callers.
 */
public class VastHelpers {
  private static final String TAG = "Helpers";
  private static final String CACHE_BUSTING_MACRO = "[CACHEBUSTING]";
  private static Random random = new Random();

  /***
   * Fires an async GET asynchronously to the passed-in URL
   */
  public static void FireTracking(String urlStr) {
    if (null != urlStr) {
      // Every occurrence of the macro gets the same value within one URL, and each call draws a
      // fresh value. The replacement happens before the thread starts.
      urlStr = applyCacheBusting(urlStr);
      // Each call starts its own thread, and this method returns at once without waiting for the
      // request.
      new Thread(new FireTrackingRunnable(urlStr)).start();
    }
  }

  /***
   * Generates a random long string
   */
  private static String nextCacheBuster() {
    // nextLong may be negative, so the value can start with a minus sign.
    return "" + random.nextLong();
  }

  /***
   * Replaces all instances of the Cache Busting macro with a randomly generated number
   */
  private static String applyCacheBusting(String url) {
    return url.replace(CACHE_BUSTING_MACRO, nextCacheBuster());
  }

  /***
   * Creates a basic JSONObject that contains a type string (the tracking event "key"), and the URL to fire
   */
  public static JSONObject createTrackingEventJson(String type, String urlStr) throws JSONException {
    JSONObject trackingJson = new JSONObject();
    trackingJson.put("type", type);
    trackingJson.put("url", urlStr);
    return trackingJson;
  }

  /***
   * Helps with quick debugging. Takes in a string and pairs of names/values in varargs, and returns a single string
   * that looks like a JSON dump. Helps speed up writing debug statements
   */
  public static String namesAndValuesToString(String base, Object... namesAndValues) {
    // Names and values must come in pairs; an odd count returns null. For example, ("ad", "id", 5)
    // gives "ad:{ id:5 }".
    if (namesAndValues.length % 2 == 0) {
      StringBuilder str = new StringBuilder();

      str.append(base);
      str.append(":{ ");

      for (int i = 0; i < namesAndValues.length - 1; i += 2) {
        str.append(namesAndValues[i]);
        str.append(":");
        str.append(namesAndValues[i + 1] != null ? namesAndValues[i + 1] : "null");
        str.append(", ");
      }

      // delete last comma
      str.delete(str.length() - 2, str.length());
      str.append(" }");
      return str.toString();
    } else {
      Log.e(TAG, "namesAndValuesToString was passed an odd number of arguments");
      return null;
    }
  }

  //region String-to-number conversion convience functions

  /***
   * Attempts to convert a percent string to a double.  Throws an exception if it fails AND an explicit "throw" is
   * requested, otherwise it will return NaN
   */
  public static double percentStringToDouble(String string, boolean throwOnFail) {
    return percentStringToDouble(string, throwOnFail, Double.NaN);
  }

  /***
   * Attempts to convert a string to a percent-based double.  Returns the default value if it fails.
   *
   * Expects the percent sign to be the last character of the string
   */
  public static double percentStringToDouble(String string, boolean throwOnFail, double defaultVal) {
    double val = defaultVal;
    if (!throwOnFail) {
      if (string != null && !string.isEmpty()) {
        // The last character is removed without checking that it is '%'. "50%" gives 50.0, not
        // 0.5.
        val = stringToDouble(string.substring(0, string.length() - 1), throwOnFail, defaultVal);
      }
    } else {
      // In throwing mode a null string throws instead of returning the default.
      val = stringToDouble(string.substring(0, string.length() - 1), throwOnFail, defaultVal);
    }
    return val;
  }

  /***
   * Read a XML sub-element as a string
   */
  public static String readInnerXmlAsText(XmlPullParser parser) throws IOException, XmlPullParserException {
    // The parser must sit on a start tag. The result holds the inner markup without the element's
    // own tags, and it ends on the element's end tag.
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }

    StringBuilder tagContents = new StringBuilder();
    int depth = 1;
    while (depth != 0) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          --depth;
          // The end tag that brings depth to zero is the element's own closing tag, so it is left
          // out.
          if (depth > 0) {
            tagContents.append("</" + parser.getName() + ">");
          }
          break;
        case XmlPullParser.START_TAG:
          ++depth;
          StringBuilder attributesString = new StringBuilder();
          for (int i = 0; i < parser.getAttributeCount(); ++i) {
            attributesString.append(parser.getAttributeName(i) + "=\"" + parser.getAttributeValue(i) + "\" ");
          }
          // Attributes are rebuilt with a trailing space, for example <b x="1" >. Values are not
          // re-escaped.
          tagContents.append("<" + parser.getName() + " " + attributesString.toString() + ">");
          break;
        default:
          tagContents.append(parser.getText());
          break;
      }
    }

    return tagContents.toString();
  }

  /***
   * Read an XML element as a string
   */
  public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    String text = "";
    // Text is consumed and then the parser moves to the next tag. With no text, "" is returned and
    // the parser has still advanced one event.
    if (parser.next() == XmlPullParser.TEXT) {
      text = parser.getText();
      parser.nextTag();
    } else {
      Log.w(TAG, "No text: " + parser.getName());
    }
    return text.trim();
  }

  /***
   * This function will either throw an exception if a required string value is null (missing), or return
   * the string back to the caller if it has data
   */
  public static String requireString(String string) throws VastModels.VastException {
    if (string == null) {
      throw new VastModels.VastException("Required string is null");
    }

    return string;
  }

  /***
   * This function skips elements by incrementing the "depth" variable when it gets a start tag, and decrementing
   * depth when it gets an end tag.  This keeps it from skipping the entirety of the document, because this will
   * reach zero once it gets back to the end of the starting tag (e.g., we don't hit the outtermost END_DOCUMENT tag)
   */
  public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }
    // Depth counts open tags. For <a><b/></a> it goes 1, 2, 1, 0, and the loop stops on a's end
    // tag.
    int depth = 1;
    while (depth != 0) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.START_TAG:
          depth++;
          break;
      }
    }
  }

  /***
   * Convenience function to convert a String to a Boolean. Returns the default value if the String is null and
   * no explicit "throw" is requested
   */
  public static boolean stringToBoolean(String string, boolean throwOnFail, boolean defaultVal) {
    boolean val = defaultVal;
    if (!throwOnFail) {
      if (string != null) {
        try {
          // parseBoolean yields true only for "true" in any case, and false for anything else. The
          // default is returned only for null input.
          val = Boolean.parseBoolean(string);
        } catch (NumberFormatException except) {
          Log.e(TAG, "Unable to parse string to boolean: " + string);
        }
      }
    } else {
      // A null string gives false here rather than throwing.
      val = Boolean.parseBoolean(string);
    }
    return val;
  }

  /***
   * Convenience function to convert a String to a double. Throws an exception if it fails AND an explicit "throw"
   * is requested, otherwise it will return NaN
   */
  public static double stringToDouble(String string, boolean throwOnFail) {
    return stringToDouble(string, throwOnFail, Double.NaN);
  }

  /***
   * Attempts to convert a string to a double.  Throws an exception if it fails AND an explicit "throw" is requested,
   * otherwise it will return a default value
   */
  public static double stringToDouble(String string, boolean throwOnFail, double defaultVal) {
    double val = defaultVal;
    if (!throwOnFail) {
      if (string != null) {
        try {
          val = Double.parseDouble(string);
        } catch (NumberFormatException except) {
          Log.e(TAG, "Unable to parse string to double: " + string);
        }
      }
    } else {
      val = Double.parseDouble(string);
    }
    return val;
  }

  /***
   * Convenience function to convert a String to an Integer. Throws an exception if it fails AND an explicit "throw"
   * is requested, otherwise it will return Integer.MIN_VALUE
   */
  public static int stringToInt(String string, boolean throwOnFail) {
    // Integer.MIN_VALUE marks a failed parse, so it cannot be told apart from a real input of that
    // value.
    return stringToInt(string, throwOnFail, Integer.MIN_VALUE);
  }

  /***
   * Attempts to convert a string to an int.  Throws an exception if it fails AND an explicit "throw" is requested,
   * otherwise it will return a default value
   */
  public static int stringToInt(String string, boolean throwOnFail, int defaultVal) {
    int val = defaultVal;
    if (!throwOnFail) {
      if (string != null) {
        try {
          val = Integer.parseInt(string);
        } catch (NumberFormatException except) {
          Log.e(TAG, "Unable to parse string to int: " + string);
        }
      }
    } else {
      val = Integer.parseInt(string);
    }
    return val;
  }

  /***
   * Convenience function to convert a String to an Long. Throws an exception if it fails AND an explicit "throw"
   * is requested, otherwise it will return Long.MIN_VALUE
   */
  public static long stringToLong(String string, boolean throwOnFail) {
    return stringToLong(string, throwOnFail, Long.MIN_VALUE);
  }

  /***
   * Attempts to convert a string to a long.  Throws an exception if it fails AND an explicit "throw" is requested,
   * otherwise it will return a default value
   */
  public static long stringToLong(String string, boolean throwOnFail, long defaultVal) {
    long val = defaultVal;
    if (!throwOnFail) {
      if (string != null) {
        try {
          val = Long.parseLong(string);
        } catch (NumberFormatException except) {
          Log.e(TAG, "Unable to parse string to long: " + string);
        }
      }
    } else {
      val = Long.parseLong(string);
    }
    return val;
  }

  /***
   * Attempts to convert a time string with 00:00:00.000 format to a long.  Throws an exception if it fails AND
   * an explicit "throw" is requested.  NOTE: This function will INTERNALLY throw an exception AND catch it if the parse
   * fails, not ideal but there isn't an easy way to avoid
   */
  public static long timeStringToLong(String string, boolean throwOnFail) {
    return timeStringToLong(string, throwOnFail, Long.MIN_VALUE);
  }

  /***
   * Attempts to convert a string to a long.  Throws an exception if it fails AND an explicit "throw" is requested,
   * otherwise it will return a default value.  NOTE: This function will INTERNALLY throw an exception AND catch it,
   * not ideal but there isn't a simple way to avoid this
   */
  public static long timeStringToLong(String string, boolean throwOnFail, long defaultVal) {
    long val = defaultVal;
    if (!throwOnFail) {
      if (string != null) {
        try {
           // This catches every helper failure, including fewer than three parts and non-numeric
           // fields.
           val = timeStringToLongHelper(string, throwOnFail, defaultVal);
        } catch (Exception except) {
          Log.e(TAG, "Unable to parse time string to long: " + string);
        }
      }
    } else {
      val = timeStringToLongHelper(string, throwOnFail, defaultVal);
    }
    return val;
  }

  /***
   * Helper function for timeStringToLong.  Will throw an exception on a bad parse. This exception is expected to be
   * caught, and is intentional
   */
  public static long timeStringToLongHelper(String string, boolean throwOnFail, long defaultVal) {
    long val = defaultVal;

    String[] timeSplit = string.split(":");

    // For example, "01:02:03.500" gives 3,600,000 + 120,000 + 3,500 = 3,723,500 ms. Hours and
    // minutes are whole numbers multiplied in int, so hours must stay below 597. Fractional
    // milliseconds are truncated.
    val = (long)(60 * 60 * 1000 * Integer.parseInt(timeSplit[0]) +
            60 * 1000 * Integer.parseInt(timeSplit[1])) +
            (long)(1000 * Double.parseDouble(timeSplit[2]));

    return val;
  }

  /***
   * Decodes characters that are XML-encoded in text
   */
  public static String xmlDecode(String xml) {
    // Html.fromHtml interprets markup as well as entities, so any tags in the text are dropped
    // too.
    return Html.fromHtml(xml).toString();
  }

  /***
   * The runnable class actually fires the tracking event on a separate thread using one of the getInputStream functions
   */
  private static class FireTrackingRunnable implements Runnable {
    private String url;

    public FireTrackingRunnable(String url) {
      this.url = url;
    }
    @Override
    public void run() {
      JalvilixNetwork.getInputStream(url);
    }
  }
  //endregion
}
