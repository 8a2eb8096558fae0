package com.callera.nissasabyanfull;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map of one cache file: the items by key (the track uri) with their downloaded flag,
 * state, local path and saved playback position. It is read and written as JSON in the app's
 * files (see read and write) and may be read by the saver while the service changes it.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onItemDeleted(String name, String path, boolean result);
    }

    // Stands for "no map yet".
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapListener mapListener;
    // Told of every change of an item.
    ItemStateListener itemListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    // True when the key is known to this map.
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Same as contains: a key counts as available as soon as it is known, downloaded or not.
     */
    public boolean isAvailable(String key) {
        return contains(key);
    }

    // A copy of the key's item, or an empty one.
    public synchronized CacheItem getItem(String key) {
        // Returns a copy, so a caller's changes never reach the map or its listener.
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.ItemState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.ItemState.NONE;
    }

    public synchronized void setState(String key, CacheItem.ItemState state) {
        CacheItem item = obtain(key);
        // Setting the value an item already has notifies no one; the same holds for the flag and
        // the progress.
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        // Unlike the setters above, this notifies no listener.
        item.path = path;
        item.fileName = new File(item.path).getName();
    }

    /**
     * For a key, its stored path ("" when none). For a bare file name, that file in the cache
     * directory. Never null.
     */
    public synchronized String getPath(String name) {
        CacheItem item = items.get(name);
        if (item != null) return item.path;
        // Example: "a.mp3" gives <files>/audio_cache/a.mp3, while "x/a.mp3", not being a key,
        // gives "".
        if (name.indexOf('/') >= 0) return "";
        return new File(getDirectory(), name).getPath();
    }

    // Directory of the downloaded files: "audio_cache" in the app's files.
    public String getDirectory() {
        return new File(NetworkState.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    // A path in the cache directory for a new download of key, named after the uri's last segment.
    public String generatePath(String key) {
        // For a uri ending in /My Song.mp3, the segment becomes "My_Song.mp3". The key's hash in
        // hex (up to 8 digits) keeps apart two uris with the same file name. A uri with no segment
        // gives a name ending in "_".
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Copies the entries of other into this map; other's entries win, but keep this map's file
     * (flag and path) when they have none.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other's items are copied under other's lock before this map's lock is taken. No thread
        // holds both locks, so two maps merging into each other cannot deadlock, and the maps
        // share no CacheItem.
        Map<String, CacheItem> entries = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                // Without this, an entry with an empty path would drop this map's download record.
                // Keys found only in this map stay.
                if (mine != null && item.path.length() == 0) {
                    item.downloaded = mine.downloaded;
                    item.path = mine.path;
                    item.fileName = mine.fileName;
                }
                // No listener is told of merged items.
                items.put(entry.getKey(), item);
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    /**
     * Callers hold the lock, except read(), whose new map is not shared yet.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // The field is read once, so a listener cleared by another thread in between is never
        // called as null.
        ItemStateListener listener = itemListener;
        if (listener != null) listener.onItemStateChanged(key, item.state);
    }

    /**
     * Reads the cache file name from the app's files. Throws FileNotFoundException when it is
     * absent.
     */
    static AudioCacheMap read(Context context, String name) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(name);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8")).getJSONObject("items");
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.obtain(key);
            // An unknown state name throws IllegalArgumentException. Absent fields become NONE,
            // false, "" and 0.
            item.state = CacheItem.ItemState.valueOf(entry.optString("state", "NONE"));
            item.downloaded = entry.optBoolean("downloaded");
            item.path = entry.optString("path", "");
            item.fileName = new File(item.path).getName();
            item.progress = entry.optInt("progress");
        }
        return map;
    }

    // Writes this map to the file name in the app's files.
    void write(Context context, String name) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The lock is held only while copying, so the file is written without blocking the map's
        // users.
        for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("state", item.state.name());
            value.put("downloaded", item.downloaded);
            value.put("path", item.path);
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        // MODE_PRIVATE replaces the whole file.
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(new JSONObject().put("items", json).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
