package com.callera.nissasabyanfull;

import android.content.Context;

/**
 * How the app plays podcasts.
 */
public class PodcastPreferences {

    /**
     * The podcast tracks are streamed: PlayerType.STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
