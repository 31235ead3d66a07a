/*
 * Formats a playback position or a duration for display.
 */
package com.jalvilix.androidsdk.util;

import java.util.Locale;

public class UtilityDateFunctions {

    /**
     * Elapsed time as text: "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String getTimeString(long millis) {
        // Negative input clamps to 0 and gives "0:00"; 3725000 ms is 3725 s, which is 1 h, 2 min
        // and 5 s, giving "1:02:05".
        long total = Math.max(0, millis) / 1000;
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long seconds = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
