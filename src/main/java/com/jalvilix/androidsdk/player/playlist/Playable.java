package com.jalvilix.androidsdk.player.playlist;

import android.os.Bundle;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.TimedEvent;
import com.jalvilix.androidsdk.util.VastAd;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an item in the player's list of things to play.
 */
public class Playable {

    //bitrates for playing
    private int [] bitrates;


    /**
     * -1 until setDuration receives a positive value.
     */
    private int duration;
    //for multiple play inputs for backups
    private ArrayList playUrls;
    private boolean ad;

    private boolean vod;
    private UUID id;

    //vast ad, if any
    private VastAd vast;
    private ArrayList externalAds; //list of timedEvents to schedule external ads
    private boolean timedAds;

    //extra info bundle
    private Bundle extraInfo;
    private String subtitleLink;
    private List vodCCs;
    private class PlayUrl{
        private URL url;
        private boolean failed;
        public PlayUrl(URL url){
            this.url = url;
            this.failed = false;
        }
    }

    /**
     * Each instance gets a random UUID, so two Playables for the same URL still have different
     * ids.
     */
    protected Playable(URL url, boolean vod) {
        this.vod = vod;
        bitrates = new int[0];
        duration = -1;
        timedAds = false;
        subtitleLink = null;
        externalAds = new ArrayList(); /* List of TimedEvents */
        extraInfo = new Bundle();
        playUrls = new ArrayList();
        playUrls.add(new PlayUrl(url));
        id = UUID.randomUUID();
    }

    /***
     * get a new playable object with the passed play url
     * @param url URL to play
     * @return return the new playable object
     */
    public static Playable createNew(String url, boolean vod) {
        URL playURL;
        try {
            playURL = new URL(url);
        } catch (MalformedURLException e) {
            AnvtLog.e("PlayableURL", "Bad play URL!");
            return null;
        }
        return new Playable(playURL, vod);
    }

    /***
     * Returns a Playable object from a VAST response object
     * @param vastResponse VAST ad as a JSON object
     * @return New Playable object with VAST response attached
     */
    public static Playable createNewUsingVast(JSONObject vastResponse, boolean vod) {
        Playable rv = null;
        try {
            VastAd vastAdObj = new VastAd(vastResponse);
            if (vastAdObj.getPlayURL() == null) {
                AnvtLog.d("PlayableVastAd", "No play URL! ");
            } else {
                Playable item = createNew(vastAdObj.getPlayURL(), vod);
                if (item != null) {
                    item.setAd(vastAdObj);
                    rv = item;
                }
            }
        } catch (JSONException e) {
            AnvtLog.d("PlayableVastAd", "VastAd JSON Exception: " + e.getMessage());
        }

        return rv;
    }

    /***
     * Set the backup play URL
     * @param backupPlayUrl the backup play url
     */
    public void addBackupPlayURL(URL backupPlayUrl) {
        playUrls.add(new PlayUrl(backupPlayUrl));
    }

    /**
     * Sets the backup play URL
     * @param playURL the backup play url as a string
     * @return true if successful, false if it wasn't a valid url
     */
    public boolean addBackupPlayURL(String playURL){
        try{
            URL backupPlayUrl = new URL(playURL);
            playUrls.add(new PlayUrl(backupPlayUrl));
        }catch(MalformedURLException e){
            AnvtLog.e("Playable.", "Backup URL is malformed.");
            return false;
        }
        return true;
    }


    /** Add an external ad to this asset */
    public void addExternalAd(int timeMs, int adid) {

        Bundle data = new Bundle();
        data.putInt("adid", adid);

        TimedEvent event = new TimedEvent(timeMs, TimedEvent.MetadataType.EVENT_AD, data);
        externalAds.add(event);
    }

    /**
     * Access the bitrates to be used
     * @return the rates to use
     */
    public int[] getBitrates() {
        return bitrates;
    }

    public int getDuration()
    {
        return duration;
    }

    /**
     * Get external ad list.
     */

    public ArrayList getExternalAdds() {
        return externalAds;
    }

    /**
     * @return all extra bundled info for advanced use.  Note this is a live object that you can add/edit data to.
     */
    public Bundle getExtraInfo(){
        return extraInfo;
    }

    /***
     * Get the unique id for this Playable asset.
     * @return the id of this asset.
     */
    public UUID getID(){
        return this.id;
    }

    /**
     * @return the number of playable URLs that are available.
     */
    public int getNumPlayURLs(){
        return playUrls.size();
    }

    /**
     * @return the url to used to play content.  Could be the main URL, or a backup URL, depending on how it was setup.
     */
    public URL getPlayURL(int i){
        return ((PlayUrl)playUrls.get(i)).url;
    }

    /**
     * @return True if this URL has been noted as failing at some point.
     */
    public boolean getPlayURLhasFailed(int i){
        return ((PlayUrl)playUrls.get(i)).failed;
    }

    /***
     * Return the subtitle link, if any
     */
    public String getSubtitleLink(){return this.subtitleLink;}

    public VastAd getVast() {
        return this.vast;
    }

    /***
     * Return the list of vod CCs, if any
     */
    public List getVodCCs(){ return this.vodCCs;}

    public boolean hasExternalAd(){
        return this.externalAds.size() > 0 ? true : false;
    }

    public boolean hasTimedAds() {
        return timedAds;
    }

    /**
     * Any attached VastAd makes this true, whatever the ad flag says.
     */
    public boolean isAd() {
        return vast != null ? true : ad;
    }

    public boolean isVastAd() {
        return (vast != null);
    }

    public boolean isVod() {
        return vod;
    }

    public void resetErrorRecord() {
        if (playUrls != null) {
            for (Object u : playUrls) {
                ((PlayUrl)u).failed = false;
            }
        }
    }

    /**
     * A null vast still sets ad to true, but isVastAd() then returns false.
     */
    public void setAd(VastAd vast) {
        this.vast = vast;
        this.ad = true;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    /**
     * Set bitrates to be used
     * @param bitrates the rates to use
     */
    public void setBitrates(int[] bitrates) {
        this.bitrates = new int[bitrates.length];
        System.arraycopy(bitrates, 0, this.bitrates, 0, bitrates.length);
    }

    public void setDuration(int dur)
    {
        // Zero and negative values are ignored, so a duration once set cannot return to -1.
        if(dur>0) {
            duration = dur;
        }
    }

    public void setHasTimedAds(boolean val) {
        timedAds = val;
    }

    /**
     * Notes that a URL has failed by setting a flag in the structure.
     * @param index the url to note as failing
     * @param errorState true if it should be noted as failed, false to remove that flag
     */
    public void setPlayURLhasFailed(int index, boolean errorState){
        ((PlayUrl)playUrls.get(index)).failed = errorState;
    }

    /***
     * Store the subtitle link
     * @param lnk
     */
    public void setSubtitleLink(String lnk) {this.subtitleLink=lnk; }

    /***
     * Store the list of vod CCs.
     * @param vodCCs
     */
    public void setVodCCs( List vodCCs) {this.vodCCs=vodCCs; }

    /**
     * Reports the ad field, not isAd().
     */
    public String toString(){ return "CP: isVod:" + vod + " isAd:" + ad; }
}
