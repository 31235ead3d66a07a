package com.jalvilix.androidsdk.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.VideoView;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;

/**
 * This class provides a wrapper layer around the MediaPlayer of an JalvilixVideoView.
 */
public class VideoManager extends BaseComponent implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, JalvilixVideoView.PlayPauseListener {

    private static final String TAG = "VideoManager";

    // The player this manager reports to; its dispatch methods are static and reach the current
    // player.
    VideoPlayer videoPlayer;
    JalvilixVideoView videoView;
    private MediaPlayer mediaPlayer;
    private ProxyServer urlProxy;

    private Thread monitorThread;
    private long pendingSeek;
    boolean viewPaused;

    // Index of the current segment; reset to -1.
    private int segmentIndex;

    long lastEventTime;
    long startTime;
    long seekPosition;

    private long pauseStartTime;
    private float volume = 0.7f;
    String playUrl;

    // Active flag is cleared when this component is closed.
    boolean active;
    private boolean paused;
    MediaPlayerState state;

    // Guards the last error information kept before the error event is reported
    Object lock;
    Bundle errorInfo;

    long tsOffset;
    boolean vod;

    protected enum MediaPlayerState {
        IDLE, ERROR, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PLAYBACK_COMPLETE, PAUSED,
    }

    boolean loading = false;


    /**
     * CTOR
     * @param proxyServer proxy server to use for requests
     * @param videoView our video view that will work as media player
     */
    protected VideoManager(ProxyServer proxyServer, JalvilixVideoView videoView) {
        this.videoView = videoView;
        this.urlProxy = proxyServer;
        this.active = true;
        lock = new Object();

        startMonitorThread();

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setPlayPauseListener(this);
    }

    /**
     * Move to the PREPARING state and post the video setup to the main thread.
     */
    private synchronized void startPreparing() {
        // Once closed, no new preparation may start; this only logs and leaves the state
        // unchanged.
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }
        // The state is set before posting, so onPrepared (which accepts only PREPARING or PAUSED)
        // sees PREPARING when the setup task finishes.
        setState(MediaPlayerState.PREPARING, "startPrep");
        // VideoView is a view and must be driven from the main thread, so the setup is posted to
        // the main looper instead of running on the caller's thread.
        new Handler(Looper.getMainLooper()).post(new VideoSetupTask(this));
    }

    private void startMonitorThread() {
        // The monitor runs on its own thread until close() clears the active flag.
        PlaybackMonitor monitor = new PlaybackMonitor(this);
        monitorThread = new Thread(monitor);
        monitorThread.setName("VideoManager");
        monitorThread.start();
    }

    // this method is called to get current playback position. It could be
    // network time or real playback time depending on the state.
    // If the media player is prepared then we can call getCurrentPosition().
    // If we are not prepared then we need to calculate the time.
    final long getPlaybackPosition() {
        // Only PREPARED reads the real player position. Every other state, STARTED included, uses
        // wall-clock time since startTime.
        if (state == MediaPlayerState.PREPARED)
            return readCurrentPosition();
        else {
            // For example, startTime 10000 ms before now gives a position of 10000 ms, whatever
            // the player has actually rendered.
            long ntPos = System.currentTimeMillis() - startTime;
            // Side effect: a positive pending seek is moved into seekPosition once and then
            // cleared to 0.
            if (pendingSeek > 0 && seekPosition != pendingSeek) {
                seekPosition = pendingSeek;
                pendingSeek = 0;
            }
            return ntPos;
        }
    }

    // Return the real playback position from the video view
    final long readCurrentPosition() {
        // -1 is returned when the view's player is in a state that rejects position queries.
        long result = -1;
        try {
            result = videoView.getCurrentPosition();
        } catch (IllegalStateException e) {
        }
        return result;
    }

    protected long getTsOffset() {
        return tsOffset;
    }

    protected MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * The proxy URL is assumed to carry a query already, so '&' is used without checking. For
     * example, from 5000, to 9000 and bid 3 append "&fromTs=5000&toTs=9000&sid=3".
     */
    protected String buildSegmentUrl(URL url, int bid, long from, long to) {
        String playUrl = urlProxy.buildProxyUrl(url.toString());
        if (playUrl != null) {
            playUrl += "&isVod=true&proxySeek=true";
            playUrl += "&fromTs=" + from + "&toTs=" + to + "&sid=" + bid;
        }
        return playUrl;
    }

    @Override
    protected synchronized void close() {
        // Clearing the flag lets the monitor thread leave its loop. The join waits at most 1 s,
        // and close continues even if the thread is still running.
        this.active = false;
        try {
            monitorThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // reset() stops playback through videoView, so it must run before videoView is nulled.
        reset();
        urlProxy = null;
        videoView = null;
        super.close();
    }

    /*
     * Set the pending seek position from outside.
     * @param position  Desired position.
     * @param global    True if the new value replaces an already pending one.
     */
    protected void setPendingSeek(long position, boolean global) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        // A position equal to the current or the pending seek is ignored. Without global, a value
        // is stored only when nothing is pending (pendingSeek below 0, as reset leaves it).
        if (this.seekPosition != position && this.pendingSeek != position)
            if (global || this.pendingSeek < 0)
                pendingSeek = position;
    }

    protected void setState(MediaPlayerState state, String reason) {
        AnvtLog.d(TAG, "Set state: " + this.state + " -> " + state + "\t " + reason);
        this.state = state;
    }

    protected void setVod(boolean vod) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        this.vod = vod;
    }

    protected boolean setVolume(float volume) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        // The volume is kept even when no player exists yet, so a later unmute() applies it. False
        // then only means it was not applied now.
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
            return true;
        }
        return false;
    }

    protected boolean seekTo(long position) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (this.mediaPlayer == null) {
            //no media player set to seek
            return false;
        }

        try {
            // Seeking is attempted only in the states where MediaPlayer accepts seekTo. The
            // position is in ms and is narrowed to int.
            EnumSet<MediaPlayerState> relaventStates =
                    EnumSet.of(MediaPlayerState.PREPARED, MediaPlayerState.STARTED,
                            MediaPlayerState.PAUSED, MediaPlayerState.PLAYBACK_COMPLETE);
            if (relaventStates.contains(state)) {
                mediaPlayer.seekTo((int) position);
                return true;
            }
        } catch (IllegalStateException e) {
            return false;
        }
        AnvtLog.e(TAG, "Seek video has failed. state: " + state);
        return false;
    }

    /**
     * Prepare the video for playback.
     *
     * @param url URL to stream
     * @param bid Bid
     * @param pid Segment index appended as anvStrSegment when positive
     * @param vod True if video is VOD
     * @param sid Sid
     */
    protected synchronized boolean prepareVideo(URL url, int bid, int pid, boolean vod, int sid) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        // reset() puts the state back to IDLE and clears vod, which is why vod is assigned
        // afterwards.
        reset();
        this.vod = vod;
        boolean returnValue = false;
        if (state == MediaPlayerState.IDLE) {
            // -1 marks "no seek yet", the same value reset() uses.
            seekPosition = -1;
            String videoURL = null;
            if (url != null)
                videoURL = buildPlayUrl(url, bid, pid, vod, sid);

            if (videoURL != null) {
                playUrl = videoURL;
                returnValue = true;
                startPreparing();
            } else {
                AnvtLog.e(TAG, "Invalid Play URL");
            }
        } else {
            AnvtLog.e(TAG, "Illegal state for media player to prepare video: " + state);
        }
        return returnValue;
    }

    protected synchronized boolean prepareFromBundle(URL url, int bid, Bundle videoInfo) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        reset();
        this.vod = true;
        boolean result = false;
        if (state == MediaPlayerState.IDLE) {
            // Missing "from" or "to" keys read as 0.
            long from = videoInfo.getLong("from");
            long to = videoInfo.getLong("to");
            String videoURL = null;
            if (url != null)
                videoURL = buildSegmentUrl(url, bid, from, to);

            if (videoURL != null) {
                playUrl = videoURL;
                result = true;
                startPreparing();
            } else {
                AnvtLog.e(TAG, "Invalid Play URL");
            }
        } else {
            AnvtLog.e(TAG, "Illegal state for media player to prepare video: " + state);
        }
        return result;
    }

    /**
     * Check whether we should use the proxy for this stream.
     * MP4 streams never use it, and VOD streams with an underscore
     * in the host name (against RFC) skip it as well.
     *
     * @param url URL to check
     * @param vod True if this is a VOD item
     * @return true if the proxy should be used
     */
    protected boolean shouldUseProxy(URL url, boolean vod) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        String host = url.getHost();
        // A null host is handled as if it contained an underscore, so a VOD URL without a host
        // skips the proxy.
        if (host == null) {
            host = "_"; // A missing host is treated like one with an underscore
        }
        boolean hasUnderscore = host.contains("_");
        // The test is on the whole URL string, so "clip.mp4?x=1" does not count as MP4, while a
        // URL ending in "mp4" with no extension dot does.
        boolean isMp4 = url.toString().endsWith("mp4");
        // Examples: a live URL on host "cdn_1" uses the proxy; a VOD URL on that host does not;
        // any URL ending in "mp4" never does.
        return (!vod || !hasUnderscore) && !isMp4;
    }

    /**
     * Build the play url based on the URL settings. This can use proxy if necessary
     * and adds more information about the play requests.
     *
     * @param url  URL to use in play
     * @param bid  bid parameter for the request
     * @param pid  segment index, appended as anvStrSegment when positive
     * @param vod  True if this is a VOD item
     * @param sid  sid parameter for the request
     * @return the built play url
     */
    protected String buildPlayUrl(URL url, int bid, int pid, boolean vod, int sid) {
        String playUrl;
        if (shouldUseProxy(url, vod)) {
            playUrl = urlProxy.buildProxyUrl(url.toString());
        } else {
            AnvtLog.d(TAG, "Not using proxy for this stream because of underscore in host (Against RFC!!!)");
            playUrl = url.toString();
        }
        AnvtLog.d(TAG, "Play: " + playUrl);
        // On a malformed result the original URL object is kept, so the connector choice below
        // then depends on the original query.
        try {
            url = new URL(playUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        char connector = '&';
        // '?' starts a new query and '&' extends an existing one. For example, bid 3, vod true,
        // sid 7 and pid 2 append "?bid=3&isVod=true&sid=7&anvStrSegment=2". A pid of 0 or less
        // adds no segment.
        if ((url.getQuery() == null) || (url.getQuery().length() == 0)) {
            connector = '?';
        }
        if (playUrl != null) {
            playUrl += connector + "bid=" + bid + "&isVod=" + vod + "&sid=" + sid;
            if (pid > 0)
                playUrl += ("&anvStrSegment=" + pid);
        }
        return playUrl;
    }

    @Override
    protected void reset() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        // stopPlayback() runs while the old state is still set, so it can still dispatch the stop
        // event before the state becomes IDLE.
        stopPlayback();
        loading = false;
        segmentIndex = -1;
        errorInfo = null;
        vod = false;
        paused = false;

        setState(MediaPlayerState.IDLE, "resetComp");
        // -1 is the "unset" value for seekPosition, tsOffset and pendingSeek.
        seekPosition = -1;
        tsOffset = -1;
        viewPaused = false;
        pendingSeek = -1;
    }

    // Return the current play url
    protected String getPlayUrl() {
        return playUrl;
    }

    protected synchronized boolean startPlayback() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        boolean result = false;
        // PAUSED is accepted here, but the state is not moved to STARTED; only resumePlayback()
        // does that.
        if ((state == MediaPlayerState.PREPARED || state == MediaPlayerState.STARTED || state == MediaPlayerState.PAUSED)) {
            videoView.start();
            paused = false;
            result = true;
        } else {
            AnvtLog.e(TAG, "Start video has failed for the current state: " + state);
        }
        return result;
    }

    protected synchronized boolean pausePlayback() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        // Pausing while already PAUSED is accepted and restarts pauseStartTime, which shortens the
        // time resumePlayback() adds to startTime.
        if ((state == MediaPlayerState.STARTED || state == MediaPlayerState.PAUSED)) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            pauseStartTime = System.currentTimeMillis();
            paused = true;
            setState(MediaPlayerState.PAUSED, "pauseVideo()");
            videoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_PAUSED, null);
            videoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            AnvtLog.e(TAG, "Pause video has failed for the current state: " + state);
            return false;
        }
    }

    protected synchronized boolean resumePlayback() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (state == MediaPlayerState.PAUSED) {

            videoView.start();
            // startTime moves forward by the pause length, so the wall-clock position excludes the
            // pause. For example, a 5000 ms pause adds 5000 to startTime.
            this.startTime += (System.currentTimeMillis() - pauseStartTime);
            setState(MediaPlayerState.STARTED, "resumeVideo()");
            videoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_RESUMED, null);
            videoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            AnvtLog.e(TAG, "Resume video has failed for the current state: " + state);
            return false;
        }
    }

    /**
     * Stop the video player.
     */
    protected synchronized boolean stopPlayback() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        // STOPPED is included, so a repeated stop dispatches the stop event again. The view is
        // stopped in each of these states, paused or prepared included, so its player is released.
        EnumSet<MediaPlayerState> relaventStates = EnumSet.of(
                MediaPlayerState.PREPARING,
                MediaPlayerState.PREPARED,
                MediaPlayerState.STARTED,
                MediaPlayerState.STOPPED,
                MediaPlayerState.PAUSED,
                MediaPlayerState.PLAYBACK_COMPLETE
        );
        if (relaventStates.contains(state)) {
            videoView.stopPlayback();
            setState(MediaPlayerState.STOPPED, "stopVideo()");
            videoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_STOPPED, null);
            videoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            AnvtLog.d(TAG, "Stop is ignored. Current state: " + state);
            return false;
        }
    }

    protected boolean isPaused() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }
        return this.paused;
    }

    protected boolean isActive() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (state == MediaPlayerState.PREPARING || state == MediaPlayerState.PREPARED
                || state == MediaPlayerState.STARTED) {
            return true;
        }
        return false;
    }

    protected boolean isVod() {
        return vod;
    }

    protected boolean mute() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        try {
            if (this.mediaPlayer != null) {
                mediaPlayer.setVolume(0, 0);
                return true;
            }
        } catch (IllegalStateException e) {
            AnvtLog.e(TAG, "mute has failed: " + e);
        }
        return false;
    }

    protected boolean unmute() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        try {
            if (this.mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);
                return true;
            }
        } catch (IllegalStateException e) {
            AnvtLog.e(TAG, "unmute has failed: " + e);
        }
        return false;
    }

    protected int getDuration() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            // A closed manager reports 0, while an open one reports -1 when no duration is
            // available.
            return 0;
        }

        int duration = -1;
        if (this.mediaPlayer != null) {
            try {
                EnumSet<MediaPlayerState> relaventStates = EnumSet.of(MediaPlayerState.PREPARED, MediaPlayerState.STARTED,
                        MediaPlayerState.PAUSED, MediaPlayerState.STOPPED, MediaPlayerState.PLAYBACK_COMPLETE);

                if (relaventStates.contains(state)) {
                    duration = mediaPlayer.getDuration();
                }
            } catch (IllegalStateException e) {
            }
        }
        return duration;
    }

    protected boolean isInError() {
        return state == MediaPlayerState.ERROR;
    }

    protected boolean isStopped() {
        return state == MediaPlayerState.STOPPED;
    }


    /**
     * Logs the buffering progress.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(TAG, "on buffering update: " + percent + " %");
    }

    // MediaPlayer.OnCompletionListener method
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        // After an error no completion is reported. The error path owns the outcome.
        if (state == MediaPlayerState.ERROR) {
            AnvtLog.e(TAG, "On completion is ignored since we are in ERROR state.");
            return;
        }

        if (state != MediaPlayerState.STARTED) {
            AnvtLog.w(TAG, "VideoManager::onCompletion() but state is not MediaPlayerState.STARTED! It was " + state);
        }

        setState(MediaPlayerState.PLAYBACK_COMPLETE, "onCompletion()");
        // The completing player is kept so seekTo() and getDuration() can still reach it in
        // PLAYBACK_COMPLETE.
        this.mediaPlayer = mp;

        AnvtLog.i(TAG, "Stream ended: ");

        videoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_COMPLETED, null);
        videoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.UPDATE_PLAY_PAUSE_ICON, null);
    }


    // MediaPlayer.OnErrorListener methods
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return true;
        }

        AnvtLog.e(TAG, "MP err: " + mp + " " + what + " " + extra);

        if (state == MediaPlayerState.ERROR) {
            AnvtLog.e(TAG, "Ignoring error as we are already in error state!");
            return true;
        }

        // Returning true marks the error as handled, so MediaPlayer does not also invoke the
        // completion listener.
        boolean result = true;
        setState(MediaPlayerState.ERROR, "onError() " + what);
        boolean firstError = false;
        synchronized (lock) {
            // Only the first error since the last reset() creates the bundle and schedules a
            // report. Later errors just overwrite its fields until reset() clears errorInfo.
            if (errorInfo == null) {
                errorInfo = new Bundle();
                firstError = true;
            }

            boolean canRetry = true;
            String errorMessage = "";
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED: // Media server has died.
                    errorMessage = "Media error: server has died. ";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN: // Unknown media player error
                    errorMessage = "Unknown media error. ";
                    break;
            }

            // The extra code gives a more specific reason.
            if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                errorMessage = "IO Error";
                canRetry = true;
            } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                errorMessage = "Malformed";
                canRetry = true;
            } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                errorMessage = "Unsupported format";
                canRetry = false;
            } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                errorMessage = "Timed out";
                canRetry = true;
            }

            errorInfo.putInt("err_what", what);
            errorInfo.putInt("err_extra", extra);
            errorInfo.putString("message", errorMessage);

            // Once retrying is ruled out, it stays ruled out
            if (!errorInfo.containsKey("canRetry") || errorInfo.getBoolean("canRetry"))
                errorInfo.putBoolean("canRetry", canRetry);
            AnvtLog.w(TAG, "Media player ERROR: " + what + " / " + extra);
        }

        if (firstError)
            new Handler().postDelayed(new ErrorReportTask(this), 100);

        return result;
    }

    // MediaPlayer.OnPreparedListener method
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        this.mediaPlayer = mp;
        // PAUSED is accepted too, so a player that was paused while preparing still becomes
        // PREPARED.
        if (state == MediaPlayerState.PREPARING ||
                state == MediaPlayerState.PAUSED) {
            setState(MediaPlayerState.PREPARED, "onPrepared()");
            videoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.EVENT_MEDIA_PLAYER_PREPARED, null);
            // The size listener is registered only once preparation succeeds.
            this.mediaPlayer.setOnVideoSizeChangedListener(this);
        } else {
            AnvtLog.w(TAG, "VideoManager::onPrepared() but state is not MediaPlayerState.PREPARING! It was " + state);
        }
    }

    /*
    * Implements MediaPlayer.OnVideoSizeChangedListener
    * Called to indicate that one of the video dimensions is known or changed.
    */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        // The listener unregisters itself, so only the first size of each preparation is
        // dispatched.
        mediaPlayer.setOnVideoSizeChangedListener(null);
        Bundle data = new Bundle();
        data.putInt("width", width);
        data.putInt("height", height);
        videoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_SIZE_CHANGED, data);
    }

    /**
    * Called when the view is paused.
    */
    @Override
    public void onVideoViewPause() {
        viewPaused = true;
    }

    @Override
    public void onVideoViewPlay() {
        viewPaused = false;
    }


    // Getter and setters.
    protected float getVolume() {
        return volume;
    }

    protected long getSeekPosition() {
        return seekPosition;
    }

    protected MediaPlayerState getState() {
        return state;
    }

    protected boolean isPausedFlag() {
        return paused;
    }

    protected Bundle getErrorInfo() {
        return errorInfo;
    }

    protected Object getLock() {
        return lock;
    }

    protected ProxyServer getUrlProxy() {
        return urlProxy;
    }

    protected VideoView getVideoView() {
        return videoView;
    }

    protected MediaPlayer getActivePlayer() {
        return mediaPlayer;
    }

    protected int getSegmentIndex() {
        return segmentIndex;
    }
}
