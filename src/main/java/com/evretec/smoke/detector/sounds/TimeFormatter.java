package com.evretec.smoke.detector.sounds;

import java.util.Locale;

/**
 * Formats a playback position for display as minutes and seconds ("m:ss").
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
