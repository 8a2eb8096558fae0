package com.callera.nissasabyanfull;

import android.content.Context;

/**
 * The podcast settings kept in the app's preferences.
 */
public class PodcastPreferences {

    /**
     * The stored player type, PlayerType.STREAM when none has been stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.callera.nissasabyanfull.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
