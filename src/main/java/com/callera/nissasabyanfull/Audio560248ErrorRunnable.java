/*
 * Handles a failed track-info fetch for Audio560248 by removing dialog 3 and showing a long toast
 * saying the track info could not be fetched.
 */
package com.callera.nissasabyanfull;

import android.widget.Toast;

final class Audio560248ErrorRunnable implements Runnable
{
    Audio560248ErrorRunnable(Audio560248 activity) {
        this.activity = activity;
    }

    final Audio560248 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        Toast.makeText(this.activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
