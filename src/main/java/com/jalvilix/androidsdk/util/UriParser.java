/*
 * Turns a URL query string into a map from name to value, decoding each side as UTF-8.
 */
package com.jalvilix.androidsdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UriParser {

    /**
     * Splits "k=v&k2=v2" into a map of decoded names and values. A part without '=' maps to "".
     */
    public static Map<String, String> parsingUrl2Map(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null) {
            return map;
        }
        for (String part : query.split("&")) {
            if (part.length() == 0) {
                continue;
            }
            // Only the first '=' splits the part, so "a=b=c" maps a to "b=c"; a repeated name
            // keeps its last value.
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A malformed escape such as "%zz" makes decode throw, so that pair is stored
                // undecoded rather than dropped.
                map.put(name, value);
            }
        }
        return map;
    }
}
