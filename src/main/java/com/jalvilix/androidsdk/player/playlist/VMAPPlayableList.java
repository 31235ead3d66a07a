/*
 * Downloads a VMAP document, parses it, and turns the ads of its breaks into Playables through
 * Playable.createNewUsingVast. parseVmap passes the text to VmapParser as UTF-8 bytes. The parsed
 * result's JSON form is read as an array of breaks, each with a "timeOffset" string and an "ads"
 * array. A failed fetch, a null parse or a JSON error yields null instead of a list.
 */
package com.jalvilix.androidsdk.player.playlist;

import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.vmap.VmapModels;
import com.jalvilix.androidsdk.util.vmap.VmapParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small class to help parse Vmap Vast ads
 */
public class VMAPPlayableList {
    final static String LOG_TAG = "Playable Vast";
    private static VmapModels.Vmap parseVmap(String vmapString) throws UnsupportedEncodingException {
        return VmapParser.getVmap(new ByteArrayInputStream(vmapString.getBytes("UTF-8")));
    }

    public static ArrayList createNew(String url, boolean vod) {

        // Passing false keeps ads from every break.
        return createNew(url,false, vod);
    }

    public static ArrayList createNew(String url, boolean onlyFirst, boolean vod) {

        ArrayList playables = null;
        String vmapString = JalvilixAsyncUtil.asyncWget(url, 2000);

        if (vmapString == null) {

            AnvtLog.e("Playable Vast", "Unable get wmap string from: " + url);
        } else {
            VmapModels.Vmap vmap = null;
            try {
                vmap = parseVmap(vmapString);
                if (vmap == null) {
                    AnvtLog.e("Playable Vast", "Unable parse wmap string from: " + vmapString);
                } else {
                    JSONArray vmapObj = vmap.toJson();
                    ArrayList vmapPlayables = new ArrayList();
                    for (int i = 0; i < vmapObj.length(); i++) {
                        JSONObject vastAdBreak = vmapObj.getJSONObject(i);
                        // With onlyFirst set, only breaks whose timeOffset is start, 00:00:00 or
                        // 00 (ignoring case) are kept, so a break at 00:00:05 is skipped.
                        // Short-circuiting means timeOffset is read only when onlyFirst is true,
                        // and a missing key then makes the whole call return null.
                        if(!onlyFirst || vastAdBreak.getString("timeOffset").equalsIgnoreCase("start") || vastAdBreak.getString("timeOffset").equalsIgnoreCase("00:00:00") || vastAdBreak.getString("timeOffset").equalsIgnoreCase("00")){
                            JSONArray vads = vastAdBreak.getJSONArray("ads");
                            for(int iad = 0; iad < vads.length();iad++) {
                                JSONObject vastObj = vads.getJSONObject(iad);
                                AnvtLog.d(LOG_TAG, "JSON " + iad + "\n" + vastObj.toString());
                                Playable play = Playable.createNewUsingVast(vastObj, vod);
                                // Ads with a missing or malformed play URL give null and are left
                                // out. The list can therefore be shorter than the ad count, or
                                // empty.
                                if (play != null) {

                                    vmapPlayables.add(play);
                                }
                            }
                        }
                    }
                    AnvtLog.d(LOG_TAG, "There are " + vmapPlayables.size() + " ads in the array");
                    playables = vmapPlayables;
                }
            } catch (UnsupportedEncodingException e) {
                AnvtLog.e("Playable Vast", "Unable get wmap stream: " + e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return playables;
    }
}
