/*
 * Removes dialog 3 of the given Audio560269 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.callera.nissasabyanfull;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio560269 audio;

    TrackInfoErrorRunnable(Audio560269 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
