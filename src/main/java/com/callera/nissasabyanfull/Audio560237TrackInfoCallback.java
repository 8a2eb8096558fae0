package com.callera.nissasabyanfull;

/***
 * TrackInfoCallback implementation for {@link Audio560237}.
 */
final class Audio560237TrackInfoCallback implements TrackInfoCallback
{
    /**
     * Create a new TrackInfoCallback for the specified
     * {@link Audio560237}.
     * 
     * @param activity The {@link Audio560237}.
     * @param audioItem The {@link AudioItem AudioItem} to update.
     */
    Audio560237TrackInfoCallback(Audio560237 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    final AudioItem audioItem;
    final Audio560237 activity;
    
    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {

        // The wait dialog is removed and the progress hidden before the track info dialog is shown.
        this.activity.removeDialog(Audio560237.WAIT_FOR_TRACK_INFO_DIALOG);
        Audio560237.hideTrackInfoProgress(this.activity);

        // The title and description always come from the AudioItem. Only the artist, album and
        // year come from the metadata.
        this.activity.trackInfoTitle = this.audioItem.title;
        
        if (metadata != null) {
            
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;

        } else {
            
            // With null metadata these fields are blanked, so values from an earlier track are not
            // shown.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";

        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;

        // The views are bound before the flag is set and the panel updated, so the panel reflects
        // the new fields.
        Audio560237.bindTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio560237.updateTrackInfoPanel(this.activity);
        this.activity.showDialog(Audio560237.TRACK_INFO_DIALOG);
    }
}
