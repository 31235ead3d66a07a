/*
 * Runs the app as a manual harness rather than as an assertion. Setup completes first, so the
 * create and start callbacks run before the SDK listener is attached. After that, a wall-clock
 * loop repeatedly advances the device media player and polls Robolectric for newly shown dialogs.
 * At the end, the debug TextView is read from the same activity. Everything is written to stdout,
 * so one console shows the app's prints, SDK logs, events, updates and dialog messages in the
 * order they occurred.
 */
package com.jalvilix.intent.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.player.LocalMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric (not part of the test run): starts IntentPlayerActivity with
 * the intent data in -Dplay.url (none when unset), runs it for -Dplay.seconds (20 by default)
 * with {@link LocalMediaPlayer} as the device's media player, and prints what the app and the
 * SDK report: stdout, the SDK's log, events and updates, dialogs shown and the debug text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() {
        // Sends Robolectric's captured android.util.Log output to stdout, so SDK log lines appear
        // between the harness's own prints.
        ShadowLog.stream = System.out;
        String url = System.getProperty("play.url", "");
        // A value that is not a whole number makes parseLong throw NumberFormatException before
        // the activity is built.
        long seconds = Long.parseLong(System.getProperty("play.seconds", "20"));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An empty property leaves the intent without data, so the activity takes its no-data path
        // instead of receiving an empty Uri.
        if (url.length() > 0) {
            intent.setData(Uri.parse(url));
        }
        IntentPlayerActivity activity =
                Robolectric.buildActivity(IntentPlayerActivity.class, intent).setup().get();
        System.out.println("[start] IntentPlayerActivity started with " + (url.length() > 0 ? url : "no data"));
        // The listener is registered only after setup(), so any event raised during the activity's
        // create, start or resume is not printed.
        activity.jalvilixSDK.registerListener(new JalvilixCoreSDK.JalvilixVideoEventListener() {
            public boolean onVideoEvent(JalvilixCoreSDK.VideoEvent event, Bundle extras) {
                System.out.println("[event] " + event + " " + extras);
                return false;
            }

            public boolean onVideoUpdate(JalvilixCoreSDK.VideoUpdate update, Bundle extras) {
                System.out.println("[update] " + update + " " + extras);
                return false;
            }
        });
        LocalMediaPlayer mediaPlayer = LocalMediaPlayer.of(activity.playerUI);
        Dialog shown = null;
        // The deadline is real elapsed time: the default of 20 gives 20000 ms, whatever the player
        // does with each run(200) call.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            mediaPlayer.run(200);
            Dialog latest = ShadowDialog.getLatestDialog();
            // Dialogs are compared by identity, so a dialog that stays the latest across many
            // passes is printed only once.
            if (latest != null && latest != shown) {
                shown = latest;
                // A dialog that is not an AlertDialog has no message to read and prints as
                // "[dialog] null".
                CharSequence message = latest instanceof AlertDialog
                        ? shadowOf((AlertDialog) latest).getMessage() : null;
                System.out.println("[dialog] " + message);
            }
        }
        CharSequence debugText = ((TextView) activity.findViewById(R.id.debugText)).getText();
        System.out.println("[debug text] " + debugText);
        System.out.println("[start] done after " + seconds + " s");
    }
}
