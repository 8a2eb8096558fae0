/*
 * Fallback display for Audio560248 that fills its track-info fields from the audio item's title
 * and description only. It binds them to the views, marks the panel as showing and opens dialog 2.
 */
package com.callera.nissasabyanfull;

final class Audio560248RefreshRunnable implements Runnable
{
    Audio560248RefreshRunnable(Audio560248 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;
    final Audio560248 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio560248.hideTrackInfoProgress(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // Metadata fields are reset to empty strings so an earlier lookup's values are not shown.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio560248.bindTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio560248.updateTrackInfoPanel(this.activity);
        this.activity.showDialog(2);
    }
}
