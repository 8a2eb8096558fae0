package com.callera.nissasabyanfull;

/**
 * Told by an AudioCacheMap whenever one of its items changes.
 */
public interface ItemStateListener {
    /**
     * key is the track uri of the changed item; state is its new state.
     */
    void onItemStateChanged(String key, CacheItem.ItemState state);
}
