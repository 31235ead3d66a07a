package com.jalvilix.androidsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.api.ApiV2Client;
import com.jalvilix.androidsdk.player.JalvilixControlBarUI;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.VideoPlayer;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Public API methods for using the Jalvilix SDK
 */
public class JalvilixCoreSDK {

    /**
     * Joined with the version by getSDKVersionLong, so changing it changes the long version string
     * too.
     */
    private final static String sdkName = "Jalvilix ANVSDK";
    private final static String sdkVersion = "3.2.47";
    private static final String logTag = "JalvilixSDK";
    private VideoPlayer player;
    private JalvilixConfig config;
    private ApiV2Client apiClient;
    /**
     * Static, so the one-second play limit is shared by every instance. The -1 start means the
     * first request always passes, because the current time minus -1 is far above 1000.
     */
    private static long lastPlayRequestTime = -1;
    /**
     * Static and volatile, so one flag is shared by all instances and other threads see the latest
     * write. Any constructor sets it and any close clears it. While it is clear, isPlaying reports
     * false.
     */
    public static volatile boolean running;

    public JalvilixCoreSDK() {
        running = true;
    }

    /**
     * Checks if the device has an active network connection.
     * @param context The context.
     * @return True if connected or connecting, false otherwise.
     */
    static public boolean checkInternetConnection(Context context) {
        AnvtLog.d(logTag, "JalvilixSDK::checkInternetConnection: ");
        // getActiveNetworkInfo returns null when no network is active, which is why the result is
        // checked for null before use.
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        return activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Get the SDK name and version
     * @return The SDK name and version
     */
    static public String getSDKVersionLong() {
        // Gives "Jalvilix ANVSDK/3.2.47".
        return sdkName + "/" + sdkVersion;
    }

    /**
     * Get the SDK version
     * @return The SDK version
     */
    static public String getSDKVersionShort() {
        return sdkVersion;
    }

    /**
     * Gets the play URL of the currently playing stream, if any.
     * @return The play URL, or null if not playing a stream.
     */
    protected  URL getPlayUrl() {
        URL result = null;
        // This is null both when there is no player and after close, because isPlaying covers both
        // cases.
        if(isPlaying()) result = player.getCurrentPlayURL();
        return result;
    }

    /**
     * Loads the configuration and creates the API client.
     *
     * @param context           The Context
     * @param configUrl         The configURL
     * @param apiKey            JALVILIX API KEY
     * @param otherConfigValues Additional configuration values
     */
    protected void loadConfiguration(Context context, String configUrl, String apiKey, JSONObject otherConfigValues) {
        // The field is cleared first, so a failed create leaves null rather than the earlier
        // config. The config must exist before the API client, which is built from it.
        config = null;
        config = JalvilixConfig.create(context, configUrl, otherConfigValues);
        if (config==null) {
            throw new JalvilixSDKException("Unable to load configuration");
        }

        // If config loading throws above, this field keeps its earlier value. The exception
        // propagates to the caller.
        apiClient = null;
        apiClient = ApiV2Client.create(context, config, apiKey, configUrl);

        if (apiClient==null) {
            throw new JalvilixSDKException("Unable to initialize Post Object");
        }
    }

    /**
     * Returns the player.
     *
     * @return Returns the player.
     */
    protected VideoPlayer getPlayer() {
        return player;
    }

    /**
     * Asks the player whether it is ready.
     *
     * @return Returns the player's readiness state.
     */
    protected boolean isReady() {
        // There is no null guard here, so initPlayer must have succeeded first.
        return player.initOptionalManagers();
    }

    /**
     * Closes the SDK session: stops the video and closes the player session.
     *
     * @return Always true.
     */
    public boolean close() {
        AnvtLog.d(logTag, "JalvilixSDK::close: ");
        boolean result = true;
        // This is cleared before the stop, so isPlaying already returns false while the player
        // shuts down. close is also safe to call before initPlayer, because every step checks for
        // a null player.
        running = false;

        stopVideo();

        if (player != null) {
            player.closeSession();
        }

        return result;
    }

    /** Return JalvilixConfig object */
    protected JalvilixConfig getConfig(){
        return config;
    }

    protected ApiV2Client getApiClient(){
        return apiClient;
    }
    /**
     * Returns the available bitrates.
     *
     * @return Returns the bitrates reported by the player.
     */
    public int[] getBitrates() {
        AnvtLog.d(logTag, "JalvilixSDK::getBitrates: ");
        // There is no null guard here, so initPlayer must have succeeded first.
        return player.getBitrates();
    }

    /**
     * Returns the type of connection in use.
     *
     * @param context The Context used to check the connection type.
     * @return Returns the network type reported by UtilityFunctions.getNetworkType.
     */
    public int getConnectionType(Context context) {
        AnvtLog.d(logTag, "JalvilixSDK::getConnectionType: ");
        return UtilityFunctions.getNetworkType(context);
    }

    /**
     * @param context
     * @param playerUI     the player UI
     * @param controlBarUI the control bar UI
     * @return boolean initialized
     */
    public boolean initPlayer(Context context, JalvilixPlayerUI playerUI, JalvilixControlBarUI controlBarUI ) {
        AnvtLog.d(logTag, "JalvilixSDK::initPlayer: ");
        // A second call replaces the stored player reference. The logger is attached only when
        // creation succeeds.
        player = VideoPlayer.create(context,playerUI, controlBarUI);
        if(player!=null){
            AnvtLog.setPlayer(player);
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isPlayerInitialized(){
        if(player != null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns playing status of the player.
     *
     * @return Returns true if the player is currently playing.
     */
    public boolean isPlaying() {
        AnvtLog.d(logTag, "JalvilixSDK::isPlaying: ");
        if (running) {
            if (player != null)
                return player.isPlaying();
            else
                return false;
        }else{
            return false;
        }
    }

    /**
     * Returns true if the player is currently playing a video ad.
     *
     * @return Returns true if the player is currently playing a video ad.
     */
    public boolean isPlayingAd() {
        AnvtLog.d(logTag, "JalvilixSDK::isPlayingAd: ");
        return player != null ? player.isPlayingAd() : false;
    }

    /**
     * Passes the mute event to the player.
     */
    public boolean mute() {
        AnvtLog.d(logTag, "JalvilixSDK::mute: ");
        return player != null ? player.mute() : false;
    }

    /**
     * Logs the back pressed event.
     */
    public void onBackPressed() {
        AnvtLog.d(logTag, "JalvilixSDK::onBackPressed: ");
    }

    /**
     * Logs the destroy event.
     */
    public void onDestroy() {
        AnvtLog.d(logTag, "JalvilixSDK::onDestroy: ");
    }

    /**
     * Pauses the video when the host is paused.
     */
    public void onPause() {
        AnvtLog.d(logTag, "JalvilixSDK::onPause: ");
        // pauseVideo checks for a null player as well, so this check only skips the call.
        if (player != null)
            pauseVideo();
    }

    /**
     * Resumes the video when the host is resumed.
     */
    public void onResume() {
        AnvtLog.d(logTag, "JalvilixSDK::onResume: ");
        if (player != null)
            resumeVideo();
    }

    /**
     * Pauses the currently playing video, if any.
     *
     * @return Returns the player's result, or false if the player is not initialized.
     */
    public boolean pauseVideo() {
        AnvtLog.d(logTag, "JalvilixSDK::pauseVideo: " + ((player != null) ? true : false));

        boolean result = false;
        if (player != null)
            result = player.pauseVideo();
        return result;
    }

    /**
     * Attempts to play a single video.
     *
     * @param item The Playable to play.
     * @return Returns true if the player is preparing the video to stream, false otherwise.
     */
    public boolean play(Playable item) {
        AnvtLog.d(logTag, "JalvilixSDK::play: " + ((player != null)? true : false) + " | " + (item == null));

        boolean result = false;
        if (item != null) {
            // This gives an early exit before the list is built. Only play(ArrayList) records the
            // timestamp, and it checks the limit again.
            if(System.currentTimeMillis() - lastPlayRequestTime < 1000){
                AnvtLog.i(logTag, "Too frequest video play request");
                AnvtLog.e(logTag, "Too frequest video play request");
                result = false;
            }else {
                ArrayList<Playable> playList = new ArrayList<Playable>();
                playList.add(item);
                // An accepted request sets the shared timestamp inside play(ArrayList), not here.
                result = play(playList);
            }
        }
        return result;
    }


    /**
     * Play the given video
     * @param adObj
     * @param isUrl pass this as true if url is passed in adObj param
     * @return boolean indicating success
     */
    public boolean play(String adObj, boolean isUrl) {

        AnvtLog.d(logTag, "JalvilixSDK::play: " + ((adObj != null) ? true : false) + " | " + (isUrl));

        boolean result = false;

        // This is the same one-second window as the other play overloads, because all of them
        // share the static timestamp.
        if(System.currentTimeMillis() - lastPlayRequestTime < 1000){
            AnvtLog.i(logTag, "Too frequest video play request");
            AnvtLog.e(logTag, "Too frequest video play request");
            result = false;
        }else {
            ArrayList<Playable> playList = new ArrayList<Playable>();
            // createNew may return null. The call then returns false and the timestamp stays
            // unchanged.
            Playable item = Playable.createNew(adObj, isUrl);
            if (item != null) {
                playList.add(item);
                result = play(playList);
            }
        }
        return result;
    }

    /**
     * Plays a playlist(Array) of videos.
     * Requests closer than one second apart are ignored.
     *
     * @param playlistAry The playlist
     * @return Returns true if the player is preparing the video to stream, false otherwise.
     */
    public boolean play(ArrayList playlistAry) {
        AnvtLog.d(logTag, "JalvilixSDK::play: " + ((player != null) ? true : false));
        boolean result = false;
        // Example: a request accepted at 10000 ms blocks one at 10999 ms, and one at 11000 ms is
        // accepted. Rejected calls do not move the window.
        if(System.currentTimeMillis() - lastPlayRequestTime < 1000){
            AnvtLog.i(logTag, "Too frequest video play request");
            AnvtLog.e(logTag, "Too frequest video play request");
            result = false;
        }else {
            // The time is recorded before the player is asked, so a play attempt that fails still
            // starts a new one-second window.
            lastPlayRequestTime = System.currentTimeMillis();

            // There is no null guard here, unlike most methods, so initPlayer must have succeeded
            // first. The list is handed over as it is.
            result = player.playPlaylist2(playlistAry);
        }
        return result;
    }


    /**
     * Registers a listener to this class.
     *
     * @param listener An instance of this class to register as the listener.
     * @return Returns the player's result, or false if the player is not initialized.
     */
    public boolean registerListener(JalvilixVideoEventListener listener) {
        AnvtLog.d(logTag, "JalvilixSDK::registerListener: " + ((player != null) ? true : false));
        return player != null ? player.addEventListener(listener): false;
    }

    /**
     * Resumes a paused video.
     *
     * @return Returns the player's result, or false if the player is not initialized.
     */
    public boolean resumeVideo() {
        AnvtLog.d(logTag, "JalvilixSDK::resumeVideo: " + ((player != null) ? true : false));
        return  player != null ? player.resumeVideo() : false;
    }

    /**
     * Seeks the player to the specified time.
     *
     * @param time The time to seek to.
     * @return Returns the player's result, or false if the player is not initialized.
     */
    public boolean seekVideo(int time) {
        AnvtLog.d(logTag, "JalvilixSDK::seekVideo: " + ((player != null) ? true : false) + " | " + time);
        // The value goes to seekToPercent, so it is taken as a percentage rather than as a
        // position.
        return player != null ? player.seekToPercent(time) : false;
    }

    /**
     * Manually selecting a bitrate is not supported.
     *
     * @param bitrate The bitrate to use.
     * @return Always false.
     */
    public boolean setBitrate(int bitrate) {
        AnvtLog.d(logTag, "JalvilixSDK::setBitrate: " + ((player != null) ? true : false) + " | " + bitrate);
        // The bitrate is only logged. The result is false whether or not a player exists.
        return false;
    }

    /**
     * Turns debug mode on and off.
     *
     * @param enabled True to turn debug mode on, false to turn it off
     */
    public void setDebugMode(boolean enabled) {
        AnvtLog.d(logTag, "JalvilixSDK::setDebugMode: " + Boolean.toString((player != null) ? true : false) + " | " + Boolean.toString(enabled));
        // DebugMode is global and static, so this affects every instance and every caller of
        // isEnabled.
        DebugMode.setEnabled(enabled);
    }

    /**
     * Set the volume for the player.
     *
     * @param level The level to set the volume to.
     * @return Returns the player's result, or false if the player is not initialized.
     */
    public boolean setVolume(float level) {
        AnvtLog.d(logTag, "JalvilixSDK::setVolume: " + ((player != null) ? true : false) + " | " + level);
        return player != null ? player.setVolume(level) :false;
    }
    /**
     * Stops the currently playing video.
     *
     * @return Returns the player's result, or false if the player is not initialized.
     */
    public boolean stopVideo() {
        AnvtLog.d(logTag, "JalvilixSDK::stopVideo: " + ((player != null) ? true : false));
        return player != null ? player.stopVideo() : false;
    }

    /**
     * Restores the player's volume level.
     *
     * @return Returns the player's result, or false if the player is not initialized.
     */
    public boolean unmute() {
        AnvtLog.d(logTag, "JalvilixSDK::unmute: " + ((player != null) ? true : false));
        return player != null ? player.unmute() : false;
    }


    /**
     * Basic video events sent to the listener callback.
     *
     */
    public enum VideoEvent {
        /**
         * These constants reach client listeners, so renaming or removing one breaks client code
         * that refers to it.
         */
        EVENT_RESTART_STREAM,
        NEW_STREAM_STARTED,
        EVENT_PLAYLIST_COMPLETED,
        ERROR_MEDIA_PLAYER,
        EVENT_MEDIA_PLAYER_PREPARED,
        EVENT_VIDEO_STARTED,
        EVENT_VIDEO_PAUSED,
        EVENT_VIDEO_RESUMED,
        EVENT_VIDEO_STOPPED,
        EVENT_VIDEO_COMPLETED,
        REQUEST_SEEK,
        REQUEST_GO_LIVE,
        EVENT_VIDEO_SIZE_CHANGED,
        EVENT_VIDEO_BUFFERING_START,
        EVENT_VIDEO_BUFFERING_COMPLETE,
        SYNC_REQUIRED,

    }

    /**
     * Events related to video properties sent to the listener callback.
     *
     */
    public enum VideoUpdate {
        /**
         * These constants reach client listeners, so renaming or removing one breaks client code
         * that refers to it.
         */
        REQUEST_TOGGLE_PP,
        UPDATE_PLAY_PAUSE_ICON,
        EVENT_SWIPE,
        EVENT_DEBUG_MSG,
        EVENT_CC_ENABLED,
        SET_BIRATE,
        EVENT_CC_DISABLED,
        EVENT_INCOMING_CC_TEXT,
        REQUEST_CC_PRINT_TO_TEXTBOX,
        REQUEST_CC_CLEAR_FROM_TEXTBOX,
        EVENT_BITRATES_AVAILABLE,

        EVENT_EXTERNAL_AD,

        EVENT_STREAM_BEACON,
        EVENT_STREAM_LIVE_TS_OFFSET,

        EVENT_NEW_METADATA,
        EVENT_NEW_METADATA_608,
        EVENT_STREAM_HAS_MORE_BLOCKS,
        EVENT_MEDIA_PLAYER_TS,
        EVENT_INCOMING_VAST_AD,
        EVENT_INCOMING_VIDEO_PERIOD,

        EVENT_UPDATE_BID,
        EVENT_PING_REQUEST,
        EVENT_PING_COMPLETE,

        EVENT_VV_CLICKED,
        REQUEST_TOGGLE_FULLSCREEN,
        EVENT_DIALOG_DISMISSED,

        EVENT_CONTENT_DURATION,

        EVENT_VOD_HAS_MORE_BLOCKS,
        EVENT_STREAM_VOD_TS_OFFSET,
        EVENT_AD_LIST,
        EVENT_NEW_EVENT,
        EVENT_SMART_XML,
        EVENT_VOD_PROGRESS,
        EVENT_NEXT_AD,
        EVENT_AD,
        EVENT_AD_POD,
        EVENT_AD_PERIOD,
        EVENT,
        EVENT_AD_SESSION_ID,
        EVENT_VAST_CLICKED,
        EVENT_NEW_MCPID,
        EVENT_NEW_BROADCAST_AD
    }


    /**
     * Interface that is used to send event notifications during playback.
     */

    public interface JalvilixVideoEventListener {
        /**
         * Called when an event has occurred during playback that the client should be aware of.
         *
         * @param eventType An enum containing the type of event that has occurred.
         * @param extras    A Bundle containing extra data related to the event.
         * @return Returns true if the event has been handled by the client, false if it has not been.
         */
        boolean onVideoEvent(VideoEvent eventType, Bundle extras);

        /**
         * Called when the Jalvilix player has values for the client to consume.
         *
         * @param updateType An enum containing the type of data being sent to the client.
         * @param extras     A Bundle containing the data being sent.
         * @return Returns true if the event has been handled by the client, false if it has not been.
         */
        boolean onVideoUpdate(VideoUpdate updateType, Bundle extras);
    }

}
