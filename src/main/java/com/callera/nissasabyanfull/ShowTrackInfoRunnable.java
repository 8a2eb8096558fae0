/*
 * Shows the track info of an AudioItem with only its title and description, leaving artist, album,
 * year and Shoutcast empty. It removes dialog 3 first and, unlike ShowTrackInfoCallback, prepares
 * the dialog before filling the fields. The views are refreshed once the fields are set, and then
 * dialog 2 is shown.
 */
package com.callera.nissasabyanfull;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio560269 audio;

    ShowTrackInfoRunnable(Audio560269 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio560269.clearTrackInfo(this.audio);
        Audio560269.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio560269.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
