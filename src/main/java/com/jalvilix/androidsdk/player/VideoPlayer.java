/*
 * Plays one video playlist at a time. The constructor builds the player's parts and stores itself
 * as the static instance, and events and updates reach it through the static dispatchEvent and
 * dispatchUpdate. routeEvent and routeUpdate record the calling thread in the current
 * PlaybackSession under sessionLock, then hand off to the session's handleEvent or handleUpdate.
 * Those add the current playable's flags to the Bundle, act on it, broadcast it as an Intent and
 * offer it to listeners in order. playNextItem moves to the next playlist entry, and
 * playNextSegment picks a URL and prepares it. closeSession releases the parts, waits for other
 * handler threads to leave, then drops every reference.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.JalvilixSDKException;
import com.jalvilix.androidsdk.DebugMode;
import com.jalvilix.androidsdk.constants.PlaybackKeys;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;

/**
 * The main entry point of the Jalvilix Video Player functionality.
 *
 * It owns the player components and the current {@link PlaybackSession}, and routes video events and updates
 * between them and the registered listeners.
 */
public final class VideoPlayer {
    private static final String LOG_TAG = "JalvilixVideoPlayer";
    /**
     * Set at the end of the constructor and cleared by closeSession. The static dispatch methods
     * route through it, so before a player exists or after it is closed they do nothing. If create
     * is called again, the newest player receives all static dispatches.
     */
    private static VideoPlayer instance = null; //There can only be one
    public static final int ERROR_SESSION_INVALID = -11;
    public static final int ERROR_PLAYBACK_FAILED = -12;
    public static final int ERROR_INTERNAL        = -13;

    /**
     * Creates a new VideoPlayer.<br/>
     * @param c the context to use
     * @param ui UI to use for rendering the video
     * @param ui_controlbar Control bar for the VideoPlayer
     * @return the newly created instance or null if an argument is missing
     */
    public static VideoPlayer create(Context c, final JalvilixPlayerUI ui, final JalvilixControlBarUI ui_controlbar) {
        // A null context or ui returns null. A null control bar is passed on, and the constructor
        // throws JalvilixSDKException for it.
        VideoPlayer video = null;
        if (c == null || ui == null) {
            System.out.println("JalvilixVideo.createNew() has null arguments. ");
        } else {
            video = new VideoPlayer(c, ui, ui_controlbar);
        }
        return video;
    }

    /**
     * Each use calls get() and skips the broadcast or activity start once the context has been
     * collected.
     */
    WeakReference<Context> contextRef;
    /**
     * Added first to both components and eventListeners, so it is offered every event before the
     * closed caption manager and the optional managers.
     */
    ControlBarController uiManager;

    /**
     * Offered events in insertion order. The first listener that returns true stops the loop, so
     * later listeners never see that event. addEventListener rejects duplicates.
     */
    private ArrayList<JalvilixCoreSDK.JalvilixVideoEventListener> eventListeners;
    /**
     * Each component receives onNextItem on every playlist advance and release on close, in this
     * order: control bar, proxy server, video manager, metadata, captions, then pinger and VAST
     * handler.
     */
    private ArrayList<BaseComponent> components;

    private VideoManager     videoManager;
    private ProxyServer      streamManager;
    private MetadataHandler  metadataHandler;
    private VastAdHandler    vastAdHandler;
    private HttpPinger       httpPinger;
    ClosedCaptionManager closedCaptionManager;

    /**
     * Replaced by playPlaylist2 and set to null by closeSession. Handler code on other threads
     * reads it without the lock, for example loadCaptions reading session.playable.
     */
    volatile PlaybackSession      session;
    /**
     * Used here only as a plain object monitor with synchronized, wait and notify, never through
     * lock() or unlock(). It guards the session reference and the session's activeThreadIds.
     */
    Lock              sessionLock = new ReentrantLock();
    /**
     * Utility method to send an event to the {@link com.jalvilix.androidsdk.JalvilixCoreSDK.JalvilixVideoEventListener JalvilixVideoEventListener}
     *
     * @param evt the event to send
     * @param data the evt Bundle
     */
    protected static void dispatchEvent(JalvilixCoreSDK.VideoEvent evt, Bundle data) {
        // Once closeSession has cleared instance, events dispatched by components that are still
        // running are dropped here.
        if (instance != null)
            instance.routeEvent(evt, data);
    }

    /**
     * Utility method to send an update to the {@link com.jalvilix.androidsdk.JalvilixCoreSDK.JalvilixVideoEventListener JalvilixVideoEventListener}
     *
     * @param evt the update to send
     * @param data the evt Bundle
     */
    protected static void dispatchUpdate(JalvilixCoreSDK.VideoUpdate evt, Bundle data) {
        if (instance != null)
            instance.routeUpdate(evt, data);
    }

    /**
     * The internal class that represents a playback session. For most parts, this will be hidden from the external
     * API access.
     */
    class PlaybackSession {
        final VideoPlayer videoPlayer = VideoPlayer.this;
        /**
         * Holds the IDs of threads currently inside handleEvent or handleUpdate for this session.
         * A thread that enters again is listed again. The long ID is boxed to Long, so remove uses
         * the Object overload and drops one matching entry rather than an index.
         */
        private ArrayList activeThreadIds;
        /**
         * Set by EVENT_STREAM_HAS_MORE_BLOCKS only when its bid matches the current one. On
         * completion it makes the same content continue with the next block, and playNextSegment
         * clears it after each prepare.
         */
        private boolean   discHasMoreBlocks;
        /**
         * Set by EVENT_VOD_HAS_MORE_BLOCKS. Cleared by every seek rebuild and by each
         * playNextSegment, so one update allows exactly one block continuation.
         */
        private boolean   hasMoreVodBlocks;
        /**
         * Block counter passed to prepareVideo. It rises by one for each multisegment
         * continuation, so updates that carry an older bid are ignored.
         */
        private int       bid = 0;
        /**
         * Stays -1 until EVENT_RESTART_STREAM supplies the segment to restart from. It is then
         * passed to every later prepareVideo call.
         */
        private int       startSegment = -1;
        Playable  playable;
        /**
         * Sent as everPlayed on each prepared event. It is false only on the first prepare of this
         * session.
         */
        private boolean   hasPlayed;
        /**
         * The very list given to playPlaylist2, not a copy. addToPlaylist and clearPlaylist change
         * it while it plays.
         */
        private ArrayList playlist;
        /**
         * playNextSegment is the only place that sets it, so loadingDelay after a
         * prepareFromBundle start is measured from an earlier prepare.
         */
        private long      prepareStartTime = -1;        //When preparing the current video started
        /**
         * Added to each reported media player timestamp. It is reset to 0 for each new item, set
         * to lastTs when a VOD block ends, and set from EVENT_STREAM_VOD_TS_OFFSET. Example: with
         * tsOffset 120000, a raw ts of 5000 is reported as 125000.
         */
        private long      tsOffset;
        /**
         * Position of VOD content already shifted by tsOffset. This is why copying it into
         * tsOffset at a block end makes the next block continue from it.
         */
        private long      lastTs;
        /**
         * Starts at -1 so the first playNextItem moves it to 0.
         */
        private int       playlistIndex;
        /**
         * playNextItem does not reset it, so the next item starts on the same index when it has
         * that many URLs.
         */
        private int       urlIndex;         //What backup stream is currently playing (0==default!);
        /**
         * Starts at -1 so the first item gets 0. It rises by one for each item and for each
         * retried live failure, and is passed to the proxy and the video manager.
         */
        private int sequence;

        /**
         * Creates a new playback session bound to the parent VideoPlayer object
         */
        public PlaybackSession() {
            this.resetState();
        }

        /**
         * Only the constructor calls it, so every new session starts from these values.
         */
        private void resetState() {
            activeThreadIds = new ArrayList();
            discHasMoreBlocks = false;
            hasMoreVodBlocks = false;
            bid = 0;
            playable = null;
            startSegment = -1;
            prepareStartTime = -1;
            tsOffset = -1;
            lastTs = -1;
            playlistIndex = -1;
            urlIndex = 0;
            sequence = -1;
            hasPlayed = false;
            playlist = null;
        }

        /**
         * Method used to "route" the video events to their proper handler method. Most event handlers are hidden in
         * the internal component classes designed for this.
         *
         * @param evt The event to handle
         * @param data the evt Bundle
         */
        private void handleEvent(JalvilixCoreSDK.VideoEvent evt, Bundle data){
            // The debug toast is posted to the main looper because handlers run on whatever thread
            // dispatched the event.
            if(DebugMode.isEnabled()) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new EventToastTask(this,evt));
            }


            // A caller's Bundle is changed in place. Only a null one is replaced, so the keys
            // below can be added.
            if(data ==null)
                data = new Bundle();
            if(playable!=null) {
                data.putBoolean("curIsAd", playable.isAd());
                data.putBoolean("curIsVod",playable.isVod());
                data.putBundle("extra", playable.getExtraInfo());
                if(playable.getVast()!=null)
                    data.putString("adID",playable.getVast().getAdID());
            }

            // Restarting is done by stopping, recording the segment to restart from, and
            // re-entering as a retryable ERROR_MEDIA_PLAYER so failover prepares again from
            // startSegment. That inner call returns early on its retry branch, so only
            // EVENT_RESTART_STREAM itself is broadcast and offered to listeners.
            if(evt == JalvilixCoreSDK.VideoEvent.EVENT_RESTART_STREAM) {
                //Missing segment detected. We need to restart
                stopVideo();
                // Bundle.getInt returns 0 when the key is missing, so startSegment becomes 0 in
                // that case.
                startSegment    = data.getInt(PlaybackKeys.startSegment.toString());
                data.putString("message", "Detected missing segment.");
                data.putBoolean("canRetry",true);
                handleEvent(JalvilixCoreSDK.VideoEvent.ERROR_MEDIA_PLAYER,data);
            } else if(evt == JalvilixCoreSDK.VideoEvent.EVENT_MEDIA_PLAYER_PREPARED) {
                //Media player has been prepared after a video stream was invoked. Commence playback
                data.putBoolean("everPlayed",hasPlayed);
                hasPlayed = true;
                // Example: prepare started at 1000 and the prepared event comes at 1850, so
                // loadingDelay is 850.
                data.putLong("loadingDelay",System.currentTimeMillis()-prepareStartTime);

                if(playable.getSubtitleLink()!=null) {
                    loadCaptions();
                }
                // Muting happens before startPlayback so the item never plays audibly when its
                // extra info asks for mute.
                if (playable.getExtraInfo().getBoolean("mute", false))
                    videoManager.mute();
                videoManager.startPlayback();
            } else if(evt == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_PAUSED) {
                AnvtLog.d(LOG_TAG,"Video paused");
            } else if(evt == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_STARTED) {
                // A successful start clears the failed mark of the URL in use, so a later failover
                // may choose it again.
                playable.setPlayURLhasFailed(urlIndex, false);
                AnvtLog.d(LOG_TAG,"Video started");
            } else if(evt == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_RESUMED) {
                AnvtLog.d(LOG_TAG,"Video resumed");
            } else if(evt == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_STOPPED) {
                AnvtLog.d(LOG_TAG,"Video stopped");
            } else if(evt == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_COMPLETED) {
                // Choice on completion: a VOD with another block marks the block watched and
                // continues; a disc with more blocks continues; live content moves on only if the
                // source stream really ended, otherwise it retries through the error path; a plain
                // VOD moves to the next item.
                if (playable.isVod() && hasMoreVodBlocks) {
                    streamManager.markWatched(bid, sequence);
                    // The next block reports timestamps from 0, so shifting by the last position
                    // keeps progress continuous across blocks.
                    tsOffset = lastTs;
                    playNextSegment(true);
                } else if(discHasMoreBlocks ) {
                    System.out.println("Disc. continue to play the same content");
                    playNextSegment(true);
                } else {
                    if (!playable.isVod()) { //LIVE
                        // If the live stream stopped before its source ended, the premature end
                        // becomes a retryable error below.
                        boolean isStreamEnd = streamManager.isOriginalStreamEnded(sequence);
                        if (isStreamEnd) {
                            playNextItem();
                        } else {
                            Bundle b = new Bundle();
                            b.putString("message","Live video ended prematurely");
                            b.putBoolean("canRetry",true);
                            handleEvent(JalvilixCoreSDK.VideoEvent.ERROR_MEDIA_PLAYER,b);
                        }
                    } else {  //VOD
                        playNextItem();
                    }
                }
            } else if(evt == JalvilixCoreSDK.VideoEvent.REQUEST_SEEK) {
                //User issued a seek command
                int   percent = data.getInt("seekPercent");
                // Ads, a missing playable and an unknown duration below 1 end the seek silently,
                // before any broadcast.
                int length = playable != null ? playable.getDuration() : 0;
                if (playable == null || length < 1 || playable.isAd())
                    return;

                // Multiplying before dividing keeps integer precision: 25 percent of 600 gives
                // 25*600/100 = 150, where 25/100*600 would give 0.
                int seekToSeconds = percent * length / 100;
                // 100 percent gives exactly length and is rejected, as is any negative percent.
                if (length > 0 && seekToSeconds < length && seekToSeconds >= 0) {
                    final URL primaryURL = playable.getPlayURL(urlIndex);
                    // Proxied streams cannot seek in place, so the stream is rebuilt from the
                    // current position to the target with from = lastTs and to = the target
                    // second.
                    if (videoManager.shouldUseProxy(primaryURL,true)) {
                        Bundle arg1 = new Bundle();
                        arg1.putLong("from", lastTs);
                        arg1.putLong("to", seekToSeconds);
                        hasMoreVodBlocks = false;
                        videoManager.prepareFromBundle(primaryURL, sequence, arg1);

                        AnvtLog.d(LOG_TAG, "Proxy Seek from" + lastTs + "to "
                                + seekToSeconds);

                    } else {
                        videoManager.seekTo(seekToSeconds);
                    }

                    // Captions are reloaded after either kind of seek.
                    if(playable.getSubtitleLink()!=null) {
                        loadCaptions();
                    }
                }
            } else if(evt == JalvilixCoreSDK.VideoEvent.REQUEST_GO_LIVE) {
                // A jump to live happens only for live content that is paused. It restarts the
                // current URL through playNextSegment.
                if (playable != null && !playable.isVod())
                    if (videoManager.isPaused()) // jump to live only if paused
                        playNextSegment(false);
            } else if(evt == JalvilixCoreSDK.VideoEvent.ERROR_MEDIA_PLAYER) {
                // Prints the calling stack to standard error for every media player error.
                Thread.dumpStack();
                if(playable==null)
                    return;

                final String message = data.getString("message");
                AnvtLog.e(LOG_TAG,"Media player error has occurred: "+message);

                AnvtLog.i(LOG_TAG, "Media player error has occurred: "
                        + message);

                // Retry path: the URL in use is marked failed, the handling thread sleeps 750 ms,
                // and then a new prepare is started. playNextSegment skips failed URLs, so this is
                // what moves playback to a backup.
                if(data.getBoolean("canRetry")) {
                    playable.setPlayURLhasFailed(urlIndex, true);
                    final int PAUSE_BETWEEN_MULTI_SEGMENT_FAILS_MILLIS = 750;
                    UtilityFunctions.sleep(PAUSE_BETWEEN_MULTI_SEGMENT_FAILS_MILLIS);

                    AnvtLog.d(LOG_TAG,"Invoking failover scenario!!!");
                    // A VOD ad moves to its next block if one is pending, otherwise to the next
                    // playlist item. VOD content prepares the stream again.
                    if(playable.isVod()) {
                        if(playable.isAd()) {
                            if(hasMoreVodBlocks) {
                                playNextSegment(true);
                            }
                            else
                                playNextItem();
                        }
                        else
                            playNextSegment(false);
                    } else {
                        // A live retry gets a new sequence number before the prepare.
                        sequence +=1;
                        if(playable.isAd())
                            playNextSegment(true);
                        else
                            playNextSegment(false);
                    }

                    // Returning here means a retried error is neither broadcast nor offered to
                    // listeners.
                    return;
                } else {
                    // An error that cannot be retried tells the control bar, stops playback, and
                    // then falls through to broadcast and listeners.
                    uiManager.onPlaybackError();
                    stopVideo();
                }
            }

            Intent intent = new Intent();
            intent.setAction("AnvtoVideoEvent");
            intent.putExtra("event", evt.name());
            intent.putExtra("extra", data);
            // The context is held weakly; once it is collected nothing is broadcast.
            Context context = contextRef.get();
            if (context != null)
                context.sendBroadcast(intent);

            // The result is not used; it only tells whether some listener claimed the event.
            if (notifyListenersEvent(evt, data)) {
            }
        }

        /**
         * Adds the playable's flags to the Bundle, filters or shifts three kinds of update, then
         * broadcasts and offers the update to listeners. The session's own handling below runs
         * only when no listener returns true, so a listener that claims an update keeps the
         * session from acting on it.
         */
        private void handleUpdate(JalvilixCoreSDK.VideoUpdate evt, Bundle data){
            if(data == null)
                data = new Bundle();
            if(playable!=null) {
                data.putBoolean("curIsAd", playable.isAd());
                data.putBoolean("curIsVod", playable.isVod());
                data.putBundle("extra", playable.getExtraInfo());
                data.putSerializable("uuid", playable.getID());
                if(playable.getVast()!=null)
                    data.putString("adID",playable.getVast().getAdID());
            }

            // Beacons arriving while playback is not active are dropped before the broadcast and
            // the listeners.
            if(evt==JalvilixCoreSDK.VideoUpdate.EVENT_STREAM_BEACON) {
                if (!videoManager.isActive())
                    return;
            } else if(evt==JalvilixCoreSDK.VideoUpdate.EVENT_AD_LIST) {
                // Ad lists are passed on unchanged
            } else if (evt==JalvilixCoreSDK.VideoUpdate.EVENT_MEDIA_PLAYER_TS) {
                // The raw value is kept as ots, and ts becomes the position within the whole item.
                // Example: tsOffset 300000 and raw 12000 give ots 12000 and ts 312000.
                long ts = data.getLong("ts");
                data.putLong("ots",ts);
                ts+=tsOffset;
                data.putLong("ts",ts);
            }

            Intent intent = new Intent();
            intent.setAction("AnvtoVideoUpdate");
            intent.putExtra("event", evt.name());
            intent.putExtra("extra", data);
            Context context = contextRef.get();
            if (context != null)
                context.sendBroadcast(intent);

            if (notifyListenersUpdate(evt, data)) {
                // Handled by a listener
            } else {
                if(evt == JalvilixCoreSDK.VideoUpdate.EVENT_VOD_HAS_MORE_BLOCKS) {
                    hasMoreVodBlocks = true;
                } else if (evt == JalvilixCoreSDK.VideoUpdate.EVENT_UPDATE_BID) {
                    bid = data.getInt("bid");
                } else if(evt == JalvilixCoreSDK.VideoUpdate.EVENT_NEW_EVENT) {
                    if(DebugMode.isEnabled()) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new NoOpTask(this));
                    }
                } else if (evt == JalvilixCoreSDK.VideoUpdate.SET_BIRATE) {
                    if (data.containsKey("bitrate")) {
                        streamManager.setTargetBitrate(data.getInt("bitrate"));
                    }
                } else if (evt == JalvilixCoreSDK.VideoUpdate.EVENT_NEW_METADATA) {
                    metadataHandler.onVideoUpdate(evt,data);
                } else if (evt == JalvilixCoreSDK.VideoUpdate.EVENT_STREAM_HAS_MORE_BLOCKS) {
                    // Only the block currently playing may set the flag. A report for an earlier
                    // bid is logged and ignored.
                    if (data.getInt("bid") == bid)
                        discHasMoreBlocks = true;
                    else
                        AnvtLog.e(LOG_TAG, "Invalid BID count for disc.");
                } else if(evt == JalvilixCoreSDK.VideoUpdate.EVENT_VV_CLICKED) {
                    // A click on an ad that has a click-through URL asks the user first, with a
                    // Bundle of type AdClick and the URL. Any other click goes to the control bar.
                    if(playable!=null && playable.isAd() && vastAdHandler!=null) {
                        String url = vastAdHandler.getClickThroughUrl();
                        if (url == null) {
                            AnvtLog.e(LOG_TAG,
                                    "Vast click through URL is null");
                        } else {
                            Bundle mdata = new Bundle();
                            mdata.putString("type", "AdClick");
                            mdata.putString("url", url);
                            uiManager.showYesNoDialog("Would you like to get more information?", mdata);
                        }
                    } else {
                        uiManager.onVideoViewClicked();
                    }
                } else if(evt == JalvilixCoreSDK.VideoUpdate.EVENT_DIALOG_DISMISSED) {
                    // Acts only on a positive YesNo dialog whose Bundle has type AdClick and a
                    // URL, the same keys that the EVENT_VV_CLICKED branch put in the dialog
                    // Bundle.
                    String type = data.getString("id");
                    if(type==null || !type.equalsIgnoreCase("YesNo"))
                        return;
                    type=data.getString("type");
                    if(type==null || !type.equalsIgnoreCase("AdClick"))
                        return;
                    if(!data.getBoolean("isPositive"))
                        return;
                    String url = data.getString("url");

                    if(url==null)
                        return;
                    // The click is reported to the VAST handler before the browser opens.
                    vastAdHandler.onVideoUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_VAST_CLICKED, data);

                    Intent uintent = new Intent(Intent.ACTION_VIEW);
                    // Starting an activity from a Context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    uintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    uintent.setData(Uri.parse(url));

                    Context ctx = contextRef.get();
                    if(ctx==null) {
                        AnvtLog.e(LOG_TAG,"EVENT_DIALOG_DISMISSED ignored. Context is released.");
                        return;
                    }
                    ctx.startActivity(uintent);
                } else if(evt == JalvilixCoreSDK.VideoUpdate.EVENT_INCOMING_VIDEO_PERIOD){
                    // These updates switch the current playable between ad and content while the
                    // same stream keeps playing. That changes the seek, duration and toggle rules
                    // above and below.
                    playable.setAd(false);
                } else if(evt == JalvilixCoreSDK.VideoUpdate.EVENT_INCOMING_VAST_AD || evt == JalvilixCoreSDK.VideoUpdate.EVENT_AD_PERIOD) {
                    playable.setAd(true);
                    AnvtLog.i(LOG_TAG, "Starting vast ad");
                } else if(evt == JalvilixCoreSDK.VideoUpdate.EVENT_STREAM_LIVE_TS_OFFSET) {
                    // For live streams the offset becomes a pending seek inside the player, and
                    // tsOffset is left alone.
                    videoManager.setPendingSeek(data.getLong("ts"), false);
                } else if(evt == JalvilixCoreSDK.VideoUpdate.EVENT_STREAM_VOD_TS_OFFSET) {
                    // The VOD offset is split in two: everything before the current block goes
                    // into tsOffset, and the rest is sought inside the block. Example: upToBlock
                    // 300000 and inBlock 12000 seek 12000 into the block, and it is reported as
                    // 312000.
                    final long tsOffsetUpToBlock = data.getLong("tsOffsetUpToBlock");
                    final long tsOffsetInTheBlock = data.getLong("tsOffsetInTheBlock");
                    tsOffset = tsOffsetUpToBlock;
                    videoManager.setPendingSeek(tsOffsetInTheBlock, true);
                } else if(evt == JalvilixCoreSDK.VideoUpdate.EVENT_BITRATES_AVAILABLE) {
                    // Builds a tab-separated list for the log only.
                    String str = "";
                    int bitrates[] = data.getIntArray("bitrates");
                    if(bitrates==null || playable==null) {
                        AnvtLog.e(LOG_TAG,"Got available bitrates when current playable is NULL?");
                        return;
                    }
                    for(int i : bitrates)
                        str+=i+"\t";
                    playable.setBitrates(bitrates);
                    AnvtLog.d(LOG_TAG, "Got available bitrates["+bitrates.length+"]: "+str);
                } else if (evt==JalvilixCoreSDK.VideoUpdate.EVENT_CONTENT_DURATION) {
                    // Only VOD content records a duration, so ads never change the duration that
                    // seeks use.
                    if(!(playable.isAd()) && playable.isVod()) {
                        int  duration = data.getInt("dur");
                        playable.setDuration(duration);
                    }
                } else if(evt == JalvilixCoreSDK.VideoUpdate.EVENT_MEDIA_PLAYER_TS) {
                    // When no duration is known yet, the player's duration is taken and stored.
                    // Progress is sent only once a duration above 0 exists.
                    if(!(playable.isAd()) && playable.isVod()) {
                        int  duration = -1;

                        duration = playable.getDuration();
                        if (duration < 1) {
                            duration = videoManager.getDuration();
                            playable.setDuration(duration);
                        }
                        if (duration > 0) {
                            lastTs = data.getLong("ts");
                            Bundle ndata = new Bundle();
                            ndata.putLong("position", lastTs);
                            ndata.putLong("duration", duration);
                            // Goes straight to listeners, not through handleUpdate, so
                            // EVENT_VOD_PROGRESS is not broadcast and gets none of the playable
                            // tags.
                            notifyListenersUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_VOD_PROGRESS, ndata);
                        }
                    }
                } else if(evt == JalvilixCoreSDK.VideoUpdate.UPDATE_PLAY_PAUSE_ICON) {
                    uiManager.updatePlayPauseIcon(videoManager.isActive());
                } else if(evt == JalvilixCoreSDK.VideoUpdate.REQUEST_TOGGLE_PP) {
                    // Ads ignore the toggle. A player in error restarts the same item in a new
                    // session after its error record is reset. Otherwise the toggle pauses when
                    // active and resumes when not.
                    if(playable!=null && !playable.isAd()) {
                        if(videoManager.isInError()) {
                            ArrayList list = new ArrayList();
                            playable.resetErrorRecord();
                            list.add(playable);
                            // playPlaylist2 replaces this session with a new one that holds only
                            // this item.
                            playPlaylist2(list);
                        } else {
                            if (videoManager.isActive()) videoManager.pausePlayback(); else videoManager.resumePlayback();
                        }
                    }
                }
            }
        }

        /**
         * Advances the playlist: checks that the session and player are still open, tells every
         * component, bumps sequence and index, and resets tsOffset. A VAST item first posts
         * EVENT_AD with its companions and makes sure the VAST handler exists. Returns true when a
         * new item was started. Past the end it posts EVENT_PLAYLIST_COMPLETED and returns false.
         */
        private boolean playNextItem() {
            if (session == null || instance == null) {
                AnvtLog.e(LOG_TAG,
                        "playNextItemInPlaylist() fails. Session closed. ThreadID: "
                                + Thread.currentThread().getId());
                return false;
            }
            AnvtLog.e(LOG_TAG, "playNextItemInPlaylist()");

            // Components hear onNextItem before the new playable is loaded.
            notifyComponents();
            sequence += 1;
            playlistIndex += 1;
            tsOffset = 0l;

            // Example: with 3 entries, index 2 plays the last one and index 3 posts
            // EVENT_PLAYLIST_COMPLETED.
            if (playlistIndex < playlist.size()) {
                streamManager.clearCaches();

                synchronized (playlist) {
                    playable = (Playable) playlist.get(playlistIndex);
                }


                if(playable.isVastAd()) {

                    JSONArray companions = playable.getVast().getCompanionAds();

                    // Uses "[]" when the ad has no companions, so the key is always a JSON array
                    // string.
                    String sCompanions = companions!=null?companions.toString():"[]";

                    Bundle dataBundle = new Bundle();
                    dataBundle.putString("companions", sCompanions);
                    handleUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_AD, dataBundle);

                    // Makes sure vastAdHandler exists before setVast is called on it.
                    initOptionalManagers();
                    vastAdHandler.setVast(playable.getVast());
                }

                // A lone URL is added again as its own backup. Example: when index 0 fails, the
                // failover loop finds index 1, the same address, so a single-URL item gets one
                // more try.
                if(playable.getNumPlayURLs()==1) {
                    playable.addBackupPlayURL(playable.getPlayURL(0));
                    AnvtLog.e(LOG_TAG,"No backup URL. Adding primary URL as backup.");
                }

                uiManager.resetControls();
                if (playable.isVod()) {
                    // A VOD with a positive seekTo starts there through prepareFromBundle with
                    // from and to equal. This path skips the URL failover check and the
                    // prepareStartTime update in playNextSegment.
                    if (playable.getExtraInfo().getLong("seekTo", 0l) > 0l) {
                        // Start the VOD at the requested offset
                        final long seekTo = playable.getExtraInfo().getLong("seekTo", 0l);
                        final URL primaryURL = playable.getPlayURL(urlIndex);
                        Bundle arg1 = new Bundle();
                        arg1.putLong("from", seekTo);
                        arg1.putLong("to", seekTo);
                        hasMoreVodBlocks = false;
                        videoManager.prepareFromBundle(primaryURL, sequence, arg1);
                        uiManager.onPrepareStarted();
                    } else {
                        playNextSegment(false);
                    }
                    return true;

                } else {
                    playNextSegment(false);
                    return true;
                }

            } else {
                // Reaching the end becomes an event, so listeners and broadcast receivers learn of
                // it.
                Bundle data = new Bundle();
                data.putString("message", "Playlist is completed.");
                handleEvent(JalvilixCoreSDK.VideoEvent.EVENT_PLAYLIST_COMPLETED, data);
                AnvtLog.e(LOG_TAG, "Play list finished.");
            }

            return false;
        }

        /**
         * Prepares the current playable. It picks urlIndex if that index exists and has not
         * failed, otherwise the first URL not yet failed. When every URL has failed it reports an
         * error and returns false. isMultisegment bumps bid and tells the control bar a segment
         * continues. It returns true once a prepare was attempted, even one that failed.
         */
        private boolean playNextSegment(boolean isMultisegment) {
            AnvtLog.d(LOG_TAG, "playNextSegment()");
            if (playable == null || session == null || instance == null) {
                AnvtLog.d(LOG_TAG,
                        new StringBuilder("playNextSegment fails, session closed. Cannot play next segment.").append(playable == null).append(" ").append(session == null).append(" ").append(instance == null).append(" Thread ID ").append(Thread.currentThread().getId()).toString());
                return false;
            }
            AnvtLog.d(LOG_TAG, "Playing next segment: Is Ad: "+playable.isAd()+" isVOD: "+playable.isVod());

            URL primaryURL = null;

            // Example: URLs A and A-copy with A failed and urlIndex 0. This check yields null, and
            // the loop picks index 1 and stores it in urlIndex.
            if(urlIndex<playable.getNumPlayURLs() && !playable.getPlayURLhasFailed(urlIndex))
                primaryURL = playable.getPlayURL(urlIndex);

            if (primaryURL == null) {
                // Fail over to the first URL that has not failed yet
                for(int i=0;i<playable.getNumPlayURLs();i++) {
                    if(!playable.getPlayURLhasFailed(i)) {
                        primaryURL = playable.getPlayURL(urlIndex);
                        if(i!=0)
                                AnvtLog.d(LOG_TAG, "Stream failover: playing backup stream "+(i+1)+" / "+playable.getNumPlayURLs());
                        primaryURL = playable.getPlayURL(i);
                        urlIndex = i;
                              break;
                    }
                }
            } else {
                AnvtLog.d(LOG_TAG, "No failover: Playing primary. ");
            }

            // Every URL has failed. The Bundle holds no canRetry entry, so handleEvent takes the
            // branch without retry: the control bar shows the error and playback stops.
            if (primaryURL == null) {
                Bundle jalvilixVideoBundle = new Bundle();
                jalvilixVideoBundle.putString("message", "Failover: All backup URLs has failed.");
                jalvilixVideoBundle.getBoolean("canRetry", false);
                handleEvent(JalvilixCoreSDK.VideoEvent.ERROR_MEDIA_PLAYER, jalvilixVideoBundle);
                return false;
            }

            videoManager.setVod(playable.isVod());

            prepareStartTime = System.currentTimeMillis();
            // Example: bid 2 becomes 3, and only an EVENT_STREAM_HAS_MORE_BLOCKS that carries bid
            // 3 can set the disc flag afterwards.
            if (isMultisegment) {
                bid += 1;
                uiManager.onSegmentContinued();
            } else {
                uiManager.onStreamStarted();
            }
            AnvtLog.d(LOG_TAG, "Playing next video: " + primaryURL+" "+bid);

            // A failed prepare shows a dialog only for content, not ads, and leaves the control
            // bar mode unchanged.
            if (!videoManager.prepareVideo(primaryURL, bid, startSegment,
                    playable.isVod(),sequence)) {
                if(!playable.isAd())
                    uiManager.showMessageDialog("Invalid play URL: " + primaryURL, "Close", new Bundle());
                AnvtLog.e(LOG_TAG, "prepare error.");
            } else {
                if(playable.isVod())
                    uiManager.setMode(JalvilixControlBarUI.Mode.VOD);
                else
                    uiManager.setMode(JalvilixControlBarUI.Mode.LIVE);
            }

            // Both continuation flags are cleared after each prepare, so the next block needs a
            // new has-more update.
            hasMoreVodBlocks = false;
            discHasMoreBlocks = false;

            return true;
        }

        /**
         * Runs on pause for VOD ads only. It resets the proxy's ad timer and marks the current
         * block unwatched, and returns whether that marking succeeded.
         */
        private boolean reloadAdSegment() {
            if (playable == null || !playable.isVod() || !playable.isAd())
                return false;
            streamManager.resetAdTimer(sequence);
            return streamManager.unwatchCurrentBlock(sequence);
        }

        /**
         * Runs on resume for VOD content only. When the URL goes through the proxy, it rebuilds
         * the stream at lastTs so playback restarts where it paused. It returns false on every
         * path.
         */
        private boolean proxySeekToStart() {
            if (playable == null || !playable.isVod() || playable.isAd())
                return false;
            final URL primaryURL = playable.getPlayURL(urlIndex);
            if (videoManager.shouldUseProxy(primaryURL,true)) {
                Bundle arg1 = new Bundle();
                arg1.putLong("from", lastTs);
                arg1.putLong("to", lastTs);
                hasMoreVodBlocks = false;
                videoManager.prepareFromBundle(primaryURL, sequence, arg1);

                AnvtLog.d(LOG_TAG, "Proxy Seek Start from" + lastTs + "to "
                        + lastTs);
            }
            return false;
        }

        /**
         * Reads the playable through the outer session field rather than this object. Captions not
         * loaded yet are fetched on a new thread; loaded ones go straight to the caption manager
         * and the control bar.
         */
        private void loadCaptions() {
            // Load the captions in the background unless they are already available
            if(session.playable.getVodCCs()==null) {
                Thread t = new Thread(new SubtitleLoadTask(this));
                t.start();
            } else {
                List data = session.playable.getVodCCs();
                closedCaptionManager.addEvents(data);
                uiManager.enableClosedCaptions();
            }
        }

        /**
         * Looks the item up in the playlist by playlistIndex. Before the first item (index -1) or
         * after the end it returns null.
         */
        private Playable getCurrentPlayable() {
            if (playlist == null || playlistIndex >= playlist.size() || playlistIndex < 0) {
                AnvtLog.d(LOG_TAG, "getCurrentPlayable() has no elements.");
                return null;
            } else {
                return (Playable)playlist.get(playlistIndex);
            }
        }
    }

    /**
     * Builds the parts in a fixed order, then sets the static instance, so dispatches made during
     * construction are dropped. Registration order makes the listener order control bar, captions,
     * pinger, VAST handler. Debug mode posts a toast to the main looper.
     */
    private VideoPlayer(Context c, final JalvilixPlayerUI ui, final JalvilixControlBarUI ui_controls) {
        if(ui==null || ui_controls==null)
            throw new JalvilixSDKException("JalvilixSDK NPE: JalvilixPlayerUI and JalvilixControlBarUI elements cannot be null.");

        contextRef     = new WeakReference<>(c);
        components = new ArrayList<BaseComponent>();
        eventListeners = new ArrayList<JalvilixCoreSDK.JalvilixVideoEventListener>();

        uiManager = new ControlBarController(c, ui, ui_controls);
        components.add(uiManager);

        // On a new object the field is still null, so this block runs every time.
        if(streamManager==null) {
            // Up to 5 attempts to create the stream manager
            int tries = 5;
            // The post-decrement runs the body for tries 5, 4, 3, 2, 1, that is five attempts.
            // Exceptions from a failed attempt are swallowed.
            while(tries-->0) {
                try {
                    streamManager = new ProxyServer(c);
                    break;
                } catch (Exception e) {
                }
            }
            if(streamManager==null)
                throw new NullPointerException("Unable to initialize the SDK, Error code: 0x453");
        }
        components.add(streamManager);

        videoManager = new VideoManager(streamManager, ui.getVideoView());
        // Gives the video manager a back-reference to this player.
        videoManager.videoPlayer = this;
        components.add(videoManager);

        metadataHandler = new MetadataHandler();
        components.add(metadataHandler);

        // The first bitrate comes from the context before any stream is prepared.
        streamManager.setTargetBitrate(UtilityFunctions.getInitialBitrate(contextRef.get()));

        closedCaptionManager     = new ClosedCaptionManager();
        components.add(closedCaptionManager);

        instance = this;

        addEventListener(uiManager);
        addEventListener(closedCaptionManager);
        // The pinger serves every stream's index pings, not only VAST items.
        initOptionalManagers();

        if(DebugMode.isEnabled()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new DebugModeToastTask(this));
            AnvtLog.d(LOG_TAG,"Running in debug mode!");
        }
    }

    /**
     * Returns true as soon as one listener claims the event; later listeners are skipped.
     */
    private boolean notifyListenersEvent(JalvilixCoreSDK.VideoEvent evt, Bundle data) {
        for (JalvilixCoreSDK.JalvilixVideoEventListener listener : eventListeners) {
            if (listener.onVideoEvent(evt, data)) {
                AnvtLog.d(LOG_TAG, listener.getClass() + " handled event: " + evt);

                return true;
            }
        }
        return false;
    }

    private boolean notifyListenersUpdate(JalvilixCoreSDK.VideoUpdate evt, Bundle data) {
        for (JalvilixCoreSDK.JalvilixVideoEventListener listener : eventListeners) {
            if (listener.onVideoUpdate(evt, data)) {
                AnvtLog.d(LOG_TAG, listener.getClass() + " handled event: " + evt);
                return true;
            }
        }
        return false;
    }

    private void notifyComponents() {
        for (BaseComponent component : components) {
            component.onNextItem();
        }
    }

    /**
     * The thread ID is added under the lock before the handler runs, so a closeSession that takes
     * the lock afterwards waits for this handler.
     */
    public void routeEvent(final JalvilixCoreSDK.VideoEvent evt, final Bundle data) {
        synchronized(sessionLock) {
            if(session ==null) {
                AnvtLog.e(LOG_TAG,"onVideoEvent "+evt+" fired after session close.");
                return;
            }
            session.activeThreadIds.add(Thread.currentThread().getId());
        }
        // The ID is removed even when a handler throws, else closeSession would wait for it
        // forever.
        try {
            session.handleEvent(evt,data);
        } finally {
            synchronized(sessionLock) {
                if(session ==null) {
                    AnvtLog.e(LOG_TAG,"onVideoEvent "+evt+" process finished after session close.");
                } else {
                    session.activeThreadIds.remove(Thread.currentThread().getId());
                }
                // notify wakes one waiting thread, which is a waiting closeSession; it checks the
                // thread list again.
                sessionLock.notify();
            }
        }
    }

    /**
     * Same registration and cleanup pattern as routeEvent, for updates.
     */
    public void routeUpdate(final JalvilixCoreSDK.VideoUpdate evt, final Bundle data) {
        synchronized(sessionLock) {
            if(session ==null) {
                AnvtLog.e(LOG_TAG,"onVideoUpdate "+evt+" fired after session close.");
                return;
            }
            session.activeThreadIds.add(Thread.currentThread().getId());
        }
        try {
            session.handleUpdate(evt,data);
        } finally {
            synchronized(sessionLock) {
                if(session ==null) {
                    AnvtLog.e(LOG_TAG,"onVideoUpdate "+evt+" process finished after session close.");
                } else {
                    session.activeThreadIds.remove(Thread.currentThread().getId());
                }
                sessionLock.notify();
            }
        }
    }

    public synchronized void printDebug(String data) {
        if(uiManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::printDebug has failed. UIman not created");
            return;
        }

        uiManager.printDebug(data);
    }

    /**
     * Clears all the playlists items from the internal {@link PlaybackSession PlaybackSession}.
     * @return always false
     */

    public synchronized boolean clearPlaylist() {
        // Empties the list the session plays from. The current item keeps playing, but the next
        // playNextItem finds its index past the end and posts EVENT_PLAYLIST_COMPLETED.
        synchronized(sessionLock) {
            if (session == null) {
                AnvtLog.e(LOG_TAG, "JalvilixVideo::clearPlaylist has failed. Session not created");
                return false;
            }

            session.playlist.clear();
        }
        return false;
    }

    /**
     * Sets the volume of the player.
     * @param vol the volume
     * @return true on success false otherwise
     */
    public synchronized boolean setVolume(float vol) {
        if(videoManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::setVolume has failed. videoManager not created");
            return false;
        }

        return videoManager.setVolume(vol);
    }

    /**
     * Checks only that a VOD playable exists. The handler can still drop the seek for an ad or a
     * zero duration, so true means only that REQUEST_SEEK was dispatched. The dispatch happens
     * while both monitors are held, and Java monitors are reentrant, so routeEvent can take
     * sessionLock again on this thread.
     */
    public synchronized boolean seekToPercent(int p) {
        synchronized(sessionLock) {
            if(session ==null) {
            AnvtLog.e(LOG_TAG,"JalvilixVideo::seekVideoPercent has failed. Session not created");
            return false;
        } else  {
                if(session.playable==null || !session.playable.isVod()) {
                    AnvtLog.e(LOG_TAG,"Invalid playable for seek operation.");
                    return false;
                }

                Bundle data = new Bundle();
                data.putInt("seekPercent", p);
                dispatchEvent(JalvilixCoreSDK.VideoEvent.REQUEST_SEEK, data);
                return true;
            }
        }
    }

    /**
     * Duplicates are detected with contains, that is by equals.
     */
    public synchronized boolean addEventListener(JalvilixCoreSDK.JalvilixVideoEventListener l) {
        if (!eventListeners.contains(l)) {
            eventListeners.add(l);
            return true;
        }
        return false;
    }

    /**
     * Adds a Playable object to the playlist of the current session.
     * @param media The media to add, as a Playable object.
     * @return true on success, false if there is no session
     * @see Playable
     * @see #playPlaylist2(java.util.ArrayList)
     */
    public synchronized boolean addToPlaylist(Playable playable) {
        // Appends to the same list playNextItem reads, so an item added during playback is reached
        // when the list advances.
        synchronized(sessionLock) {
            if(session ==null) {
                AnvtLog.e(LOG_TAG,"JalvilixVideo::addToPlaylist has failed. Session not created");
                return false;
            } else {
                session.playlist.add(playable);
                return true;
            }
        }
    }

    /**
     * Starts a new {@link PlaybackSession PlaybackSession} with the given playlist and plays its first item.
     * Any previous session is replaced.
     *
     * @see #addToPlaylist(Playable)
     * @return true if playback of the first item was started, false otherwise
     */
    public synchronized boolean playPlaylist2(ArrayList playlist) {
        // Replaces any previous session without waiting for its handlers. It plays the first item,
        // then dispatches NEW_STREAM_STARTED. With an empty list, playNextItem posts
        // EVENT_PLAYLIST_COMPLETED and this returns false.
        synchronized(sessionLock) {
            if(instance == null) {
                AnvtLog.e(LOG_TAG, "playPlaylist() fails. Session closed. ThreadID: " + Thread.currentThread().getId());
                return false;
            } else {
                session = new PlaybackSession();
                session.playlist = playlist;
                boolean res = session.playNextItem();

                dispatchEvent(JalvilixCoreSDK.VideoEvent.NEW_STREAM_STARTED, null);

                return res;
            }
        }
    }

    /**
     * Creates the pinger and VAST handler only when missing and registers each as a component and
     * a listener. Returns true only when the VAST handler was created, which on a given player is
     * the call made by the constructor.
     */
    public synchronized boolean initOptionalManagers() {
        boolean r = false;
        if(httpPinger==null) {
            httpPinger = new HttpPinger();
            components.add(httpPinger);
            addEventListener(httpPinger);
        }
        if(vastAdHandler==null) {
            vastAdHandler = new VastAdHandler();
            components.add(vastAdHandler);
            addEventListener(vastAdHandler);
            r = true;
        }
        return r;
    }

    /**
     * Called by the outside objects for information on the available bitrates of the current playable
     * @return the array of available bitrates or an empty array if there is no current playable
     */
    public synchronized int[] getBitrates(){
        // With no session or playable, an empty array is returned, never null.
        int bitrates[] = null;
        synchronized (sessionLock)
        {
            if(session ==null || session.playable == null) {
                AnvtLog.e(LOG_TAG, "JalvilixVideo::getBitrates has failed. Session not created");
                bitrates = new int[0];
            }
            else
                bitrates = session.playable.getBitrates();
        }
        return bitrates;
    }

    /**
     * Returns URL 0 of the playlist entry at playlistIndex, not the backup that failover may be
     * playing.
     */
    public synchronized URL getCurrentPlayURL() {
        synchronized(sessionLock) {
            if (session == null)
                AnvtLog.e(LOG_TAG,"JalvilixVideo::getCurrentPlayURL has failed. Session not created");
            else {
                Playable playable = session.getCurrentPlayable();
                if (playable == null)
                    return null;
                return playable.getPlayURL(0); //primary link
            }
        }
        return null;
    }

    /**
     * Synchronizes on sessionLock only, not on the player.
     */
    public MediaPlayer getMediaPlayer() {
        synchronized(sessionLock) {
            if (session == null)
                AnvtLog.e(LOG_TAG,"JalvilixVideo::getMediaPlayer has failed. Session not created");
            else if (videoManager != null)
                return videoManager.getMediaPlayer();
        }
        return null;
    }

    public synchronized boolean isPlaying() {
        synchronized (sessionLock)
        {
            if (session == null)
                return false;

            return videoManager.isActive();
        }
    }

    /**
     * Reflects the ad flag as it is now, which ad period updates change during a stream.
     */
    public synchronized boolean isPlayingAd() {
        synchronized (sessionLock)
        {
            if (session == null) {
                AnvtLog.e(LOG_TAG,"JalvilixVideo::isPlayingAd has failed. Session not created");
            } else if (session.playable != null) {
                return session.playable.isAd();
            }
        }
        return false;
    }

    public synchronized boolean mute() {
        if (videoManager == null) {
            AnvtLog.e(LOG_TAG,"JalvilixVideo::mute has failed. videoManager not created");
        } else
            return videoManager.mute();
        return false;
    }

    /**
     * For VOD ads the current block is marked unwatched before pausing, so the ad block can be
     * watched again.
     */
    public synchronized boolean pauseVideo() {
        synchronized (sessionLock) {
            if (session == null) {
                AnvtLog.e(LOG_TAG,"JalvilixVideo::pauseVideo has failed. Session not created");
                return false;
            } else {
                session.reloadAdSegment();
                return videoManager.pausePlayback();
            }
        }
    }

    /**
     * A proxied VOD is rebuilt at lastTs before the player resumes.
     */
    public synchronized boolean resumeVideo() {
        synchronized (sessionLock) {
            if (session == null) {
                AnvtLog.e(LOG_TAG,"JalvilixVideo::resumeVideo has failed. Session not created");
                return false;
            } else {
                session.proxySeekToStart();
                return videoManager.resumePlayback();
            }
        }
    }

    /**
     * The proxy stops streaming before the player stops playback.
     */
    public synchronized boolean stopVideo() {
        synchronized(sessionLock)
        {
            if (session == null) {
                AnvtLog.e(LOG_TAG,"JalvilixVideo::stopVideo has failed. Session not created");
                return false;
            } else {
                streamManager.stopStreaming();

                videoManager.stopPlayback();

                return true;
            }
        }
    }

    /**
     * Requests the session be closed.
     *
     * Releases all components, waits for event threads still working on the session and then drops the
     * session, the components and the listeners.
     */

    public void closeSession() {
        AnvtLog.d(LOG_TAG, "Starting to close session. ThreadID: " + Thread.currentThread().getId());

        // Components are released before waiting for event threads to finish. Only the release
        // holds the player's monitor: the wait below leaves it free, so that a handler it waits
        // for may still call the player's synchronized methods.
        synchronized (this) {
            // The null check lets closeSession run again after an earlier close; that close
            // emptied the list but left it in place.
            if(components!=null) {
                for (BaseComponent component : components) {
                    component.release();
                }
            }
        }

            synchronized(sessionLock) {
                // Waits on the monitor of the sessionLock object, the same one the synchronized
                // blocks take, so wait() releases it while event threads finish and notify() at
                // the end of routeEvent/routeUpdate wakes it to re-check. Any recorded thread other
                // than this one keeps it waiting, unless the oldest recorded thread is this one,
                // which covers closeSession being called from inside an event handler.
                while (session != null && session.activeThreadIds.size()
                        > Collections.frequency(session.activeThreadIds, Thread.currentThread().getId())) {
                    if (((Long) session.activeThreadIds.get(0)).longValue() == Thread.currentThread().getId())
                        break;
                    try {
                        sessionLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is only printed, and the loop checks the thread list again,
                        // so interrupting does not end the wait.
                        e.printStackTrace();
                    }
                }
                // After this, the static dispatch methods do nothing, and the public methods find
                // a null session or manager and return false or null.
                instance = null;
                session = null;
                uiManager = null;
                videoManager = null;
                streamManager = null;
                vastAdHandler = null;
                httpPinger = null;
                metadataHandler = null;
                closedCaptionManager = null;


                // The lists are emptied but kept, so they are never null after a close.
                eventListeners.clear();
                components.clear();
            }

        AnvtLog.d(LOG_TAG, "Session closed. ThreadID: " + Thread.currentThread().getId());
    }

    public synchronized boolean unmute() {
        if (videoManager == null) {
            AnvtLog.e(LOG_TAG,"JalvilixVideo::unmute has failed. videoManager not created");
            return false;
        } else {
            return videoManager.unmute();
        }
    }
}
