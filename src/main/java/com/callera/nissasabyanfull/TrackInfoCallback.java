/*
 * Declares a single callback through which an implementer receives one TrackMetadata object.
 */
package com.callera.nissasabyanfull;

public interface TrackInfoCallback {
    void onTrackMetadata(TrackMetadata metadata);
}
