package com.callera.nissasabyanfull;

/**
 * One entry of an AudioCacheMap: what is known about a track uri (the key) in the cache.
 */
public class CacheItem {
    public enum ItemState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public ItemState state = ItemState.NONE;
    // True once the file at path has been downloaded completely.
    public boolean downloaded;
    // Name of the local file in the cache directory (the last segment of path).
    public String fileName = "";
    // Full path of the local file ("" when none).
    public String path = "";
    // Saved playback position in ms (0 = from the beginning).
    public int progress;

    /**
     * Returns a new item on each call, so callers may change it freely; state NONE, no file,
     * progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy, so changing the copy leaves the original as it was. The strings are
     * shared, which String's immutability allows.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
