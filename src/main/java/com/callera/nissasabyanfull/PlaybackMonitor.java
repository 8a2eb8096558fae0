package com.callera.nissasabyanfull;

/**
 * Implemented by AudioCacheService; the screens hold it only as a field type.
 */
public interface PlaybackMonitor {
}
