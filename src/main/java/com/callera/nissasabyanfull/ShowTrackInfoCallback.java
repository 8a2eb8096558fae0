/*
 * Fills the track-info fields of an Audio560269 from an AudioItem and the looked-up TrackMetadata,
 * then removes dialog 3 and shows dialog 2. Artist, album and year fall back to empty strings when
 * no metadata arrived, and the Shoutcast field is cleared. All fields are set before
 * refreshTrackInfoViews so the views pick up the new values.
 */
package com.callera.nissasabyanfull;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio560269 audio;

    ShowTrackInfoCallback(Audio560269 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        Audio560269.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if(metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio560269.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio560269.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
