/*
 * Splits whole seconds into hours, minutes and seconds.
 */
package com.melsano.wannaone;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {
    private TimeFormat() {}

    public static String format(int millis) {
        // Zero or negative input shows "0:00". Part seconds are dropped: 59999 gives "0:59", and
        // 3723000 gives "1:02:03".
        int seconds = millis > 0 ? millis / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
