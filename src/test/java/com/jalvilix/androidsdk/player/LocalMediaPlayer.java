/*
 * Simulates the device's player over Robolectric's video view by polling the view's shadow from
 * the main thread. run() alternates between idling the main looper and calling step(), sleeping in
 * between so the loader thread's HTTP requests can finish. step() notices a new Uri object and
 * hands the fetch to a single background thread. When that Future is done, step() calls the view's
 * prepared or error listener. After that, each step moves the view's position forward by the
 * wall-clock time since the previous step. The fields uri, loading, prepared, completed and
 * lastStep carry state between steps and are touched only by step().
 */
package com.jalvilix.androidsdk.player;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for the device's media player, which Robolectric lacks. It watches the video view:
 * for each new URL handed to it, it requests that playlist and the segments it lists, reports
 * "prepared" through the view's own listener, advances the view's position as time passes
 * while the view plays, and reports "completion" at the end of the listed segments. A failed
 * request is reported through the view's error listener as an IO error.
 */
public class LocalMediaPlayer {

    /**
     * Used both as the slice of looper time idled per iteration and as the real sleep, so
     * scheduled main-thread work and wall-clock playback advance at roughly the same pace.
     */
    private static final int STEP_MILLIS = 50;

    private final JalvilixVideoView view;
    /**
     * One thread, so loads run one at a time in submission order; a new URL's load waits behind
     * one that is still running.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Handed to every listener so callbacks that query the player see the loaded duration and the
     * view's current position.
     */
    private final MediaPlayer device = new MediaPlayer() {
        @Override
        public int getDuration() {
            return (int) durationMillis;
        }

        @Override
        public int getCurrentPosition() {
            return view == null ? 0 : view.getCurrentPosition(); // null while MediaPlayer's constructor asks
        }
    };
    /**
     * The Uri object last seen on the shadow, compared by identity rather than by text.
     */
    private Uri uri;
    /**
     * The pending or finished load for uri; set back to null after a failure so the error is
     * reported once and not on every later step.
     */
    private Future<Long> loading;
    private long durationMillis;
    private boolean prepared;
    private boolean completed;
    /**
     * Wall time of the previous step, updated on every call, so time spent loading or paused is
     * never added to the position.
     */
    private long lastStep;

    public LocalMediaPlayer(JalvilixVideoView view) {
        this.view = view;
    }

    public static LocalMediaPlayer of(JalvilixPlayerUI playerUi) {
        return new LocalMediaPlayer(playerUi.getVideoView());
    }

    /** Runs the main looper and this player for the given time. */
    public void run(long millis) {
        // Wall-clock deadline; for example run(100) makes about two passes of idle, step and 50 ms
        // sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            step();
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the run early; the caller's loop decides whether to keep
                // going.
                return;
            }
        }
    }

    /** Looks at the view once; call it on the main thread. */
    public void step() {
        ShadowVideoView shadow = shadowOf(view);
        // Each URL handed over is a new Uri, even when its text is the same as before.
        Uri current = ReflectionHelpers.getField(shadow, "uri");
        long now = System.currentTimeMillis();
        // Identity check: a URL handed over again with the same text still restarts the load, and
        // the prepared and completed flags are cleared for it.
        if (current != null && current != uri) {
            uri = current;
            prepared = false;
            completed = false;
            // Copied to a local so the background task does not read a field that later steps may
            // replace.
            final String url = current.toString();
            loading = loader.submit(() -> load(url));
        }
        // Checked only once the Future is done, so get() never blocks the main thread; a failed
        // load throws ExecutionException, whose cause is the IOException from load().
        if (loading != null && !prepared && loading.isDone()) {
            try {
                durationMillis = loading.get();
                prepared = true;
                shadow.setDuration((int) durationMillis);
                // The position is reset before the prepared listener runs, so the listener sees
                // playback starting at 0.
                view.seekTo(0);
                report("prepared " + uri + " (" + durationMillis + " ms)");
                if (shadow.getOnPreparedListener() != null) {
                    shadow.getOnPreparedListener().onPrepared(device);
                }
            } catch (Exception e) {
                loading = null;
                report("error " + uri + ": " + e.getCause());
                if (shadow.getOnErrorListener() != null) {
                    // Reported with MEDIA_ERROR_UNKNOWN as the "what" value and MEDIA_ERROR_IO as
                    // the "extra" value; prepared stays false, so nothing advances until the view
                    // gets a new Uri.
                    shadow.getOnErrorListener().onError(device, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            }
        } else if (prepared && !completed && view.isPlaying()) {
            // For example, at position 2950 with 60 ms since the last step and a duration of 3000,
            // the result is 3010, which completes and is clamped to 3000.
            long position = view.getCurrentPosition() + (now - lastStep);
            if (position >= durationMillis) {
                completed = true;
                view.seekTo((int) durationMillis);
                report("completion " + uri);
                if (shadow.getOnCompletionListener() != null) {
                    shadow.getOnCompletionListener().onCompletion(device);
                }
            } else {
                view.seekTo((int) position);
            }
        }
        lastStep = now;
    }

    /** Requests the playlist and its segments; returns the listed duration in ms. */
    private long load(String url) throws IOException {
        // Fetches the playlist, sums the EXTINF durations, resolves each non-comment line against
        // the playlist URL, and then fetches every segment in turn; any failed request throws out
        // of the Future.
        String playlist = new String(get(url), "UTF-8");
        report("fetched playlist " + url);
        double seconds = 0;
        List<String> segments = new ArrayList<String>();
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                // substring(8) drops the 8-character "#EXTINF:" prefix, so "#EXTINF:2.0," adds
                // 2.0.
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // Relative names resolve against the playlist's URL, so "c0.ts" under
                // ".../v/hi/index.m3u8" becomes ".../v/hi/c0.ts".
                segments.add(new URL(new URL(url), line).toString());
            }
        }
        for (String segment : segments) {
            // The segment body is only counted, but its request must succeed or the whole load
            // fails.
            report("fetched segment " + segment + " (" + get(segment).length + " bytes)");
        }
        // Truncates to whole milliseconds; three 1.0 s segments give 3000.
        return (long) (seconds * 1000);
    }

    /**
     * Any status other than 200 becomes an IOException carrying the status, which step() turns
     * into an error callback; the body is read to end of stream into memory.
     */
    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void report(String message) {
        System.out.println("[media player] " + message);
    }
}
