package com.callera.nissasabyanfull;

/***
 * LookupListener implementation for {@link Audio560237}.
 */
final class Audio560237TrackLookupListener implements LookupListener
{
    /**
     * Create a new LookupListener for this {@link Audio560237} instance.
     * 
     * @param audioItem The {@link Audio560237}'s associated 
     *        {@link AudioItem AudioItem}.
     */
    Audio560237TrackLookupListener(Audio560237 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    final AudioItem audioItem;
    final Audio560237 activity;
    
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
                this.activity.lastFetchedHtml = lookupResponse;
                break;
            }
        }
    }
}
