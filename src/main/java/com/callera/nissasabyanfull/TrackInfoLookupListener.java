/*
 * Passes a successful Shoutcast lookup for an AudioItem on to showTrackInfo. For error codes -3
 * and -1 it keeps the returned HTML in lastBadHtml, and any other code falls into an empty default
 * and is ignored.
 */
package com.callera.nissasabyanfull;

final class TrackInfoLookupListener implements LookupListener {
    final AudioItem item;
    final Audio560269 audio;

    TrackInfoLookupListener(Audio560269 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onLookupError(String html, int code) {
        switch(code) {
            case -3: case -1:
                this.audio.lastBadHtml = html;
            default:
        }
    }
}
