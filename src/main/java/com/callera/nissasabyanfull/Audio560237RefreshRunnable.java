/*
 * Shows track info built only from the audio item's title and description. It clears the wait
 * dialog and progress, fills the activity's track-info fields, binds them to the views and opens
 * the track-info dialog.
 */
package com.callera.nissasabyanfull;

final class Audio560237RefreshRunnable implements Runnable
{
    Audio560237RefreshRunnable(Audio560237 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;
    final Audio560237 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(Audio560237.WAIT_FOR_TRACK_INFO_DIALOG);
        Audio560237.hideTrackInfoProgress(this.activity);
        // Artist, album, year and Shoutcast are blanked so values from an earlier lookup are not
        // shown with this item.
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio560237.bindTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio560237.updateTrackInfoPanel(this.activity);
        this.activity.showDialog(Audio560237.TRACK_INFO_DIALOG);
    }
}
