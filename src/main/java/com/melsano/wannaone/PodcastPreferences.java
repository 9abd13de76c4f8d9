/*
 * Reads the stored playback mode as a constant name and maps it back to a PlaybackMode, with
 * STREAM as the fallback.
 */
package com.melsano.wannaone;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's playback settings, kept in their own preferences file.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.melsano.wannaone.PodcastPreferences";
    private static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {}

    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields STREAM's name.
        String name = prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // Matching names by hand instead of valueOf means a stored name no longer in the enum
        // returns STREAM rather than throwing.
        for (PlaybackMode mode : PlaybackMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return PlaybackMode.STREAM;
    }
}
