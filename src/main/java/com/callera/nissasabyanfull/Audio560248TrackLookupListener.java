package com.callera.nissasabyanfull;

/***
 * LookupListener implementation for {@link Audio560248}.
 */
final class Audio560248TrackLookupListener implements LookupListener
{
    /**
     * Create a new LookupListener for this {@link Audio560248} instance.
     * 
     * @param audioItem The {@link Audio560248}'s associated 
     *        {@link AudioItem AudioItem}.
     */
    Audio560248TrackLookupListener(Audio560248 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    final AudioItem audioItem;
    final Audio560248 activity;
    
    @Override
    public final void onTrackInfo(ShoutcastInfo trackInfo) {
        this.activity.showTrackInfo(this.audioItem, trackInfo);
    }
    
    @Override
    public final void onLookupError(String lookupResponse, int errorCode) {
        // Keep the raw response for these error codes
        switch(errorCode) {
            case -3: 
            case -1: {
                // This stores the raw lookup response on the activity for later use.
                this.activity.lastBadHtml = lookupResponse;
                break;
            }
        }
    }
}
