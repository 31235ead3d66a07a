/*
 * Drives captions end to end through a VideoPlayer built on real views. start places the player UI
 * and the control bar in a RelativeLayout, creates the player, gives it a session whose Playable
 * is never played, and records the manager's text print and clear requests. Updates go through the
 * static dispatchUpdate, and the main looper is then idled so that posted UI work runs before the
 * asserts. Position reports decide which captions are due. The tests cover 608 byte data, sidecar
 * TTML served by a local HttpServer, live text captions, styling from CaptioningManager or from
 * the player's setters, dragging, and visibility.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.JalvilixCoreSDK.VideoUpdate;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.EnhancedTextView;
import com.jalvilix.androidsdkcore.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPaint;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The caption jobs through the player as it joins its parts: updates go through
 * VideoPlayer.dispatchUpdate to the ClosedCaptionManager and the ControlBarController, which
 * print into the player UI's caption text and 608 grid.
 */
@RunWith(RobolectricTestRunner.class)
public class ClosedCaptionsTest {

    private Activity activity;
    private JalvilixPlayerUI ui;
    private JalvilixControlBarUI bar;
    private VideoPlayer player;
    /** The caption requests the manager sent, as PRINT:text or CLEAR. */
    private final List<String> requests = new ArrayList<String>();
    private HttpServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (player != null) {
            // This closes the session opened by start; player stays null when a test fails before
            // start.
            player.closeSession();
        }
        if (server != null) {
            // stop(0) stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** The player with its views, and a session on a VOD or live item that is not played. */
    private void start(boolean vod) {
        ui = new JalvilixPlayerUI(activity);
        bar = new JalvilixControlBarUI(activity);
        RelativeLayout root = new RelativeLayout(activity);
        root.addView(ui);
        root.addView(bar);
        activity.setContentView(root);
        player = VideoPlayer.create(activity, ui, bar);
        // The session is built directly rather than through play, so no media is loaded but
        // updates still reach a live session.
        player.session = player.new PlaybackSession();
        // The address is never served, so the item exists only as session state.
        player.session.playable = Playable.createNew("http://127.0.0.1:1/none.m3u8", vod);
        player.addEventListener(new JalvilixCoreSDK.JalvilixVideoEventListener() {
            public boolean onVideoEvent(JalvilixCoreSDK.VideoEvent event, Bundle extra) {
                return false;
            }

            public boolean onVideoUpdate(VideoUpdate update, Bundle extra) {
                // 608 prints carry is608 set to true and are skipped, so requests holds only
                // text-caption prints and clears.
                if (update == VideoUpdate.REQUEST_CC_PRINT_TO_TEXTBOX && !extra.getBoolean("is608")) {
                    requests.add("PRINT:" + extra.getString("caption"));
                } else if (update == VideoUpdate.REQUEST_CC_CLEAR_FROM_TEXTBOX) {
                    requests.add("CLEAR");
                }
                return false;
            }
        });
    }

    private static void update(VideoUpdate update, Bundle extra) {
        VideoPlayer.dispatchUpdate(update, extra);
        // Idling runs the UI work that the dispatch posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A playback position report, as PlaybackMonitor sends it. */
    private static void playAt(long ms) {
        Bundle b = new Bundle();
        b.putLong("ts", ms);
        update(VideoUpdate.EVENT_MEDIA_PLAYER_TS, b);
    }

    /** Reports positions every 200 ms, as playback does, from one position to another. */
    private static void play(long from, long to) {
        // The end point is included; for example, play(200, 1200) reports 200, 400, up to 1200,
        // which is six positions.
        for (long t = from; t <= to; t += 200) {
            playAt(t);
        }
    }

    private String captionText() {
        return ((TextView) ui.findViewById(R.id.ccRawText)).getText().toString();
    }

    private JalvilixCC608UI grid() {
        return (JalvilixCC608UI) ui.findViewById(R.id.cc608Holder);
    }

    /** Odd-parity 608 triplets on channel 1; each pair given as two bytes. */
    private static byte[] cc(int... bytes) {
        // Each pair of input bytes becomes one three-byte triplet, so ten bytes give fifteen.
        byte[] out = new byte[bytes.length / 2 * 3];
        for (int i = 0; i < bytes.length; i += 2) {
            out[i / 2 * 3] = (byte) 0xfc;
            for (int j = 0; j < 2; j++) {
                int b = bytes[i + j];
                // The high bit is set when a byte has an even count of one bits, which gives every
                // byte odd parity. For example, 0x14 has two bits set and becomes 0x94, while 'I'
                // (0x49) has three and stays unchanged.
                out[i / 2 * 3 + 1 + j] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 0x80 : b);
            }
        }
        return out;
    }

    private static void metadata608(long timestamp, byte[] data) {
        Bundle b = new Bundle();
        b.putByteArray("metadata", data);
        b.putLong("timestamp", timestamp);
        update(VideoUpdate.EVENT_NEW_METADATA_608, b);
    }

    @Test
    public void job1_608CaptionsShowInTheGridAtTheirTimes() {
        start(false);
        // Pop-on: load "HI" for row 15, then end-of-caption a little later.
        metadata608(1000, cc(0x14, 0x20, 0x14, 0x20, 0x14, 0x60, 0x14, 0x60, 'H', 'I'));
        metadata608(1500, cc(0x14, 0x2f, 0x14, 0x2f));
        // The caption only shows at end of caption at 1500, so both 900 and 1300 still find the
        // row empty.
        playAt(900);
        // Rows are zero-based, so row 15 is index 14.
        assertEquals("", grid().getRows()[14].getText().toString());
        playAt(1300);
        assertEquals("", grid().getRows()[14].getText().toString());
        playAt(1700);
        assertEquals("HI", grid().getRows()[14].getText().toString());
        assertEquals(View.VISIBLE, grid().getLayouts()[14].getVisibility());
    }

    /** Serves three SMPTE-TT cues and returns their address. */
    private String captionLink() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Three cues leave a gap from 3 to 5 seconds that the seek test uses.
        final byte[] tt = ("<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>"
                + "<p begin=\"00:00:01.000\" end=\"00:00:02.000\">First</p>"
                + "<p begin=\"00:00:02.000\" end=\"00:00:03.000\">Second</p>"
                + "<p begin=\"00:00:05.000\" end=\"00:00:06.000\">Third</p>"
                + "</div></body></tt>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/cc.xml", exchange -> {
            exchange.sendResponseHeaders(200, tt.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(tt);
            }
        });
        server.start();
        // Port 0 lets the system choose a free port, which is read back here to build the link.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cc.xml";
    }

    @Test
    public void job2_sidecarCaptionsOfAVodItemShowAtTheirTimesAndAfterASeek() throws Exception {
        String link = captionLink();
        start(true);
        player.session.playable.setSubtitleLink(link);
        // The task runs on the test thread, and idling afterwards delivers whatever it posted to
        // the main thread.
        new SubtitleLoadTask(player.session).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The caption button appears once sidecar captions have loaded.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.closedCaptionButton).getVisibility());

        play(200, 1200);
        assertEquals("First", captionText());
        play(1400, 2200);
        assertEquals("Second", captionText());
        play(2400, 3200);
        // No cue covers 3200, so the text is cleared.
        assertEquals("", captionText());
        // Seek forward past the gap, then back into the middle of the first two cues.
        play(4600, 5200);
        assertEquals("Third", captionText());
        // Jumping back to 2200 must find Second again, so the lookup follows the position rather
        // than only moving forward.
        play(1800, 2200);
        assertEquals("Second", captionText());
    }

    /** Finds 9 and 24: a download that ends after its item was left, or its session closed. */
    @Test
    public void job2_captionsLoadedAfterTheItemWasLeftAreNotShown() throws Exception {
        String link = captionLink();
        start(true);
        player.session.playable.setSubtitleLink(link);
        SubtitleLoadTask task = new SubtitleLoadTask(player.session);
        Playable next = Playable.createNew("http://127.0.0.1:1/next.m3u8", true);
        next.setSubtitleLink(link + "?next");
        // The session's item is switched before the task runs, so the download belongs to an item
        // that was left.
        player.session.playable = next;
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        // The captions are stored on neither item, and nothing shows at cue time.
        assertNull(next.getVodCCs());
        play(200, 1200);
        assertEquals("", captionText());

        task = new SubtitleLoadTask(player.session);
        player.closeSession();
        // This task was made while the session was open but runs after closeSession.
        task.run();
        assertNull(next.getVodCCs());
    }

    /** Find 4: a live caption that falls due during an ad is kept and shown after it. */
    @Test
    public void job3_aLiveCaptionDueDuringAnAdShowsAfterIt() {
        start(false);
        Bundle hello = new Bundle();
        hello.putString("caption", "Hello");
        Bundle b = new Bundle();
        b.putLong("ts", 1000L);
        b.putBundle("bundle", hello);
        update(VideoUpdate.EVENT_INCOMING_CC_TEXT, b);
        // While the item is marked as an ad, the due caption is held back instead of shown.
        player.session.playable.setAd(true);
        playAt(1200);
        assertEquals("", captionText());
        player.session.playable.setAd(false);
        playAt(1400);
        assertEquals("Hello", captionText());
    }

    @Test
    public void job3_liveTextCaptionsShowAtTheirTimeAndClearAfterThreeSeconds() throws Exception {
        start(false);
        Bundle hello = new Bundle();
        hello.putString("caption", "Hello");
        Bundle world = new Bundle();
        world.putString("caption", "World");
        for (Object[] c : new Object[][]{{1000L, hello}, {1400L, world}}) {
            Bundle b = new Bundle();
            b.putLong("ts", (Long) c[0]);
            b.putBundle("bundle", (Bundle) c[1]);
            update(VideoUpdate.EVENT_INCOMING_CC_TEXT, b);
        }
        playAt(900);
        assertEquals("", captionText());
        playAt(1200);
        assertEquals("Hello", captionText());
        // The three-second clear is measured in real time, not playback time, so the test sleeps.
        Thread.sleep(3100);
        playAt(1600);
        assertEquals("World", captionText());
        List<String> expected = new ArrayList<String>();
        expected.add("PRINT:Hello");
        expected.add("CLEAR");
        expected.add("PRINT:World");
        // The sublist starts at the first Hello print, because earlier requests such as clears may
        // come first.
        assertEquals(expected, requests.subList(requests.indexOf("PRINT:Hello"), requests.size()));
    }

    /**
     * Draws the view with text "W" and returns its text passes, each as style:colour (hex) with
     * ":shadow=colour" when the pass casts a shadow.
     */
    private static TreeSet<String> passes(final TextView view) {
        final TreeSet<String> passes = new TreeSet<String>();
        // This Canvas records each text draw instead of painting it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            // The layout draws with a copy of the view's paint, which Robolectric's paint does not
            // fill in, so the view's own paint is read.
            private void pass(Paint copy) {
                Paint p = view.getPaint();
                ShadowPaint shadow = shadowOf(p);
                // Each pass is recorded as style:colour, for example FILL:ffffff00 for yellow.
                passes.add(p.getStyle() + ":" + Integer.toHexString(p.getColor())
                        + (shadow.getShadowRadius() > 0 ? ":shadow=" + Integer.toHexString(shadow.getShadowColor()) : ""));
            }

            @Override
            public void drawText(char[] t, int i, int n, float x, float y, Paint p) {
                pass(p);
            }

            @Override
            public void drawText(String t, float x, float y, Paint p) {
                pass(p);
            }

            @Override
            public void drawText(String t, int s, int e, float x, float y, Paint p) {
                pass(p);
            }

            @Override
            public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) {
                pass(p);
            }

            @Override
            public void drawTextRun(char[] t, int i, int n, int ci, int cn, float x, float y, boolean rtl, Paint p) {
                pass(p);
            }

            @Override
            public void drawTextRun(CharSequence t, int s, int e, int cs, int ce, float x, float y, boolean rtl, Paint p) {
                pass(p);
            }
        };
        view.setText("W");
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        view.draw(canvas);
        // The TreeSet sorts passes and drops duplicates, so the string compared below has a fixed
        // order.
        return passes;
    }

    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void job4_stylingFromTheSystemOrThePlayerReachesBothCaptionViews() {
        CaptioningManager captioning = (CaptioningManager) activity.getSystemService(Context.CAPTIONING_SERVICE);
        // System style: captioning on, font scale 2, yellow text on half-transparent black, with a
        // blue outline edge.
        shadowOf(captioning).setEnabled(true);
        shadowOf(captioning).setFontScale(2f);
        shadowOf(captioning).setUserStyle(Color.YELLOW, 0x80000000,
                CaptioningManager.CaptionStyle.EDGE_TYPE_OUTLINE, Color.BLUE, 0, null);
        start(false);
        EnhancedTextView text = (EnhancedTextView) ui.findViewById(R.id.ccRawText);
        TextView row = grid().getRows()[3];
        // The expected size is 22 sp under the system font scale of 2; an outline edge draws as a
        // fill pass in the text colour plus a stroke pass in the edge colour.
        float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                activity.getResources().getDisplayMetrics());
        for (TextView view : new TextView[]{text, row}) {
            assertEquals(Color.YELLOW, view.getCurrentTextColor());
            assertEquals(large, view.getTextSize(), 0.01f);
            assertEquals("[FILL:ffffff00, STROKE:ff0000ff]", passes(view).toString());
        }
        // The system background colour reaches both the text box and the 608 grid.
        assertEquals(0x80000000, color(ui.findViewById(R.id.ccText)));
        assertEquals(0x80000000, color(grid()));

        ui.setClosedCaptionTextColor("#FF0000");
        ui.setClosedCaptionTextSize(30);
        ui.setClosedCaptionHighlightColor("#0000FF");
        ui.setClosedCaptionBackgroundColor("#00FF00");
        ui.setClosedCaptionEdgeStyle(JalvilixPlayerUI.ClosedCaptionEdgeType.DROP_SHADOW, "#333333");
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30,
                activity.getResources().getDisplayMetrics());
        for (TextView view : new TextView[]{text, row}) {
            assertEquals(Color.RED, view.getCurrentTextColor());
            assertEquals(size, view.getTextSize(), 0.01f);
            // The highlight colour becomes each text view's background, while the background
            // colour goes to the box and the grid.
            assertEquals(Color.BLUE, color(view));
            assertTrue(passes(view).contains("FILL:ffff0000:shadow=ff333333"));
        }
        assertEquals(Color.GREEN, color(ui.findViewById(R.id.ccText)));
        assertEquals(Color.GREEN, color(grid()));

        ui.setClosedCaptionEdgeStyle(JalvilixPlayerUI.ClosedCaptionEdgeType.NONE, null);
        // NONE removes both the shadow and the stroke, leaving a single fill pass.
        assertEquals("[FILL:ffff0000]", passes(text).toString());
        assertEquals("[FILL:ffff0000]", passes(row).toString());
    }

    /** Find 5: a dragged caption box moves as far as the finger does. */
    @Test
    public void job5_theCaptionBoxFollowsADrag() {
        start(false);
        View box = ui.findViewById(R.id.ccText);
        float x = box.getX();
        float y = box.getY();
        // The finger moves from (40, 30) to (60, 25), so the box should move by +20 and -5.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 30, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 25, 0));
        assertEquals(x + 20, box.getX(), 0.01f);
        assertEquals(y - 5, box.getY(), 0.01f);
    }

    @Test
    public void job5_captionsGoOffAndOnWithTheButtonAndTheApi() {
        start(false);
        View box = ui.findViewById(R.id.ccText);
        View button = bar.findViewById(R.id.closedCaptionButton);
        assertEquals(View.VISIBLE, box.getVisibility());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertEquals(View.INVISIBLE, grid().getVisibility());
        // The API call keeps captions hidden when the button has already hidden them.
        ui.setClosedCaptionVisibitility(View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, box.getVisibility());

        // Showing through the API brings back both the text box and the grid.
        ui.setClosedCaptionVisibitility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.VISIBLE, grid().getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, box.getVisibility());
        // A second click after the first turns captions back on, so the button toggles.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, grid().getVisibility());
    }
}
