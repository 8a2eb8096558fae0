/*
 * Reports a failed track-info fetch by clearing the wait dialog, then showing a long error toast.
 */
package com.callera.nissasabyanfull;

import android.widget.Toast;

final class Audio560237ErrorRunnable implements Runnable
{
    Audio560237ErrorRunnable(Audio560237 activity) {
        this.activity = activity;
    }

    final Audio560237 activity;

    @Override
    public final void run() {
        // removeDialog also drops the managed dialog instance, so it is built again the next time
        // it is shown.
        this.activity.removeDialog(Audio560237.WAIT_FOR_TRACK_INFO_DIALOG);

        Toast.makeText(this.activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
