package com.callera.nissasabyanfull;

/**
 * Formats playback times for the control bar.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", for example 83000 as "1:23".
     */
    public static String format(int ms) {
        // Truncates: 83999 ms shows "1:23". Minutes never wrap into hours, so 3600000 shows
        // "60:00".
        int seconds = ms / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
