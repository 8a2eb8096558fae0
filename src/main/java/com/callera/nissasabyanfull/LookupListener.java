/*
 * Receives a lookup's outcome: either the track info or an error's html and code.
 */
package com.callera.nissasabyanfull;

public interface LookupListener {
    void onTrackInfo(ShoutcastInfo info);

    void onLookupError(String html, int code);
}
