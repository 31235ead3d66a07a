/*
 * Builds the SDK configuration in three layers: the JSON in the raw resource basecfgs, then the
 * JSON fetched from a config URL, then optional caller values. Each later layer replaces top-level
 * keys of the earlier ones. create runs the steps in that order and returns null on any failure,
 * so callers must check for null. The merged JSONObject is kept privately and read only through
 * getUrl, which looks up URL templates by the UrlKey constant's name.
 */
package com.jalvilix.androidsdk;

import android.content.Context;
import android.content.res.Resources;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdkcore.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK configuration: the base defaults of R.raw.basecfgs, the configuration fetched from the
 * config URL over them, and the caller's values over both.
 */
public class JalvilixConfig {
    private static final String logTag = "JalvilixConfig";

    /**
     * The URL templates of the API. Each name is also the template's key in the configuration
     * JSON.
     */
    public enum UrlKey {
        /**
         * The constant names are used as JSON keys exactly as written, through name(), so renaming
         * a constant changes which key is read.
         */
        time, tve, seckey, tpi, event_metadata_by_mcpeventid, event_metadata_by_upid, video
    }

    private final JSONObject values;

    private JalvilixConfig(JSONObject values) {
        this.values = values;
    }

    /**
     * Loads the base defaults, fetches the configuration from configUrl and puts it over them,
     * then puts otherConfigValues (may be null) over the result.
     *
     * @return The configuration, or null if any of the steps fails.
     */
    public static JalvilixConfig create(Context context, String configUrl, JSONObject otherConfigValues) {
        if (configUrl == null) {
            AnvtLog.e(logTag, "No configuration URL");
            return null;
        }
        try {
            JSONObject values = new JSONObject(readRaw(context.getResources(), R.raw.basecfgs));

            // A null result aborts creation instead of falling back to the base defaults alone.
            String fetched = JalvilixNetwork.wgetText(configUrl, 3);
            if (fetched == null) {
                AnvtLog.e(logTag, "Unable to fetch the configuration from " + configUrl);
                return null;
            }
            // Replacement works per top-level key: a nested object in the fetched JSON replaces
            // the base one whole instead of merging into it.
            putAll(values, new JSONObject(fetched));

            if (otherConfigValues != null) {
                putAll(values, otherConfigValues);
            }
            return new JalvilixConfig(values);
        } catch (JSONException e) {
            AnvtLog.e(logTag, "Unable to parse the configuration: " + e.getMessage());
        } catch (IOException | Resources.NotFoundException e) {
            AnvtLog.e(logTag, "Unable to read the base configuration: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the URL template under key, or null if the configuration has none.
     */
    public String getUrl(UrlKey key) {
        // optString with a null fallback yields null when the key is absent; for example,
        // getUrl(UrlKey.tve) reads the key "tve".
        return values.optString(key.name(), null);
    }

    /** Copies every top-level value of source into target, replacing what target holds. */
    private static void putAll(JSONObject target, JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }

    private static String readRaw(Resources resources, int id) throws IOException {
        InputStream in = resources.openRawResource(id);
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last one included, gets a trailing newline, which JSON parsing
                // ignores.
                text.append(line).append('\n');
            }
        } finally {
            // Closing the raw stream in finally releases the resource even when reading throws.
            in.close();
        }
        return text.toString();
    }
}
