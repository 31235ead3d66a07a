/*
 * Downloads a VAST document, parses it with VastParser, and flattens its ads into a list of
 * Playables. createPlayables walks the ads in their JSON form. An ad with a non-empty
 * "ad_parameters" string has that string parsed as another VAST document and handled recursively,
 * so nested ads are expanded depth-first. null is returned when the fetch, the parse or JSON
 * access fails.
 */
package com.jalvilix.androidsdk.player.playlist;

import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.vast.VastModels;
import com.jalvilix.androidsdk.util.vast.VastParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small class to help parse Vast ads
 */
public class VastPlayableList {
    final static String LOG_TAG = "Playable Vast";
    /**
     * A null fetch result is logged and passed on for parseVast to handle.
     */
    private static String fetchVastString(String vastUrl) {
        String vastString = JalvilixAsyncUtil.asyncWget(vastUrl, 2000);

        if (vastString == null) {

            AnvtLog.e(LOG_TAG, "Unable get vast string from: " + vastUrl);

        }
        return vastString;
    }

    private static ArrayList createPlayables(VastModels.Vast vast, boolean vod) throws UnsupportedEncodingException, JSONException {
        ArrayList playables = null;

        // The result is null only for a null vast. A nested document that fails to parse is logged
        // and skipped, because its null result is not added.
        if (vast == null) {
            AnvtLog.e(LOG_TAG, "Vast is null, unable to create VastAd playable list");
        } else {
            JSONArray vastAds = vast.toJson();
            playables = new ArrayList();
            //iterate through all the vast ads
            for (int i = 0; i < vastAds.length(); i++) {
                JSONObject vastAdObj = vastAds.getJSONObject(i);
                // isNull catches both a missing key and JSON null, and an empty string is skipped
                // as well. A JSONException from any nested level propagates up, so one bad nested
                // document loses the whole list.
                if(!vastAdObj.isNull("ad_parameters") && vastAdObj.getString("ad_parameters").length() > 0 ){
                    VastModels.Vast adParameterVast = parseVast(vastAdObj.getString("ad_parameters"));
                    // The nested VAST's ads go into the list ahead of this ad's own playable.
                    ArrayList adParameterPlayables = createPlayables(adParameterVast, vod);
                    if (adParameterPlayables != null) {
                        playables.addAll(adParameterPlayables);
                    }
                }

                //create the playable for this ad.
                Playable play = Playable.createNewUsingVast(vastAdObj, vod);
                if (play != null) {
                    playables.add(play);
                    AnvtLog.d(LOG_TAG, "There are " + playables.size() + " ads in the array");
                }
            }
        }
        return playables;
    }

    public static ArrayList createNew(String url, boolean vod) {
        return createNew(url, false, vod);
    }

    public static ArrayList createNew(String url, boolean startMidroll, boolean vod) {

        ArrayList playables = null;
        try {
            String vastString = fetchVastString(url);
            VastModels.Vast vast = parseVast(vastString);

            if (vast == null) {
                // Building this message calls fetchVastString again, so a parse failure fetches
                // the URL a second time.
                AnvtLog.e(LOG_TAG, "Unable parse vast string from: " + fetchVastString(url));
            } else {
                playables = createPlayables(vast, vod);
            }
        } catch (UnsupportedEncodingException e) {
            AnvtLog.e(LOG_TAG, "Unable get vast stream: " + e.getMessage());
        } catch (JSONException e) {
            AnvtLog.e(LOG_TAG, "Unable get vast stream: " + e.getMessage());
        }
        return playables;
    }

    private static VastModels.Vast parseVast(String vastString) throws UnsupportedEncodingException {
        VastModels.Vast rv;

        // A null string, as left by a failed fetch, parses to null.
        if (vastString == null) {
            AnvtLog.e(LOG_TAG, "Vast String is null, can't parse content");
            rv = null;
        } else {
            rv = VastParser.getVast(new ByteArrayInputStream(vastString.getBytes("UTF-8")), 10, true);
        }
        return rv;
    }
}
