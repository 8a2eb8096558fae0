package com.callera.nissasabyanfull;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in another cache file: in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file), KEY is marked downloaded at PATH, and the file is saved. Answers
 * SAVED or ERROR, echoing the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.callera.nissasabyanfull.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.callera.nissasabyanfull.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String what;
        try {
            // A registered map is updated in place, so the running cache sees the download.
            // Otherwise the file is read, and a missing file starts an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, name);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The path is set first, without notice, so listeners notified by setFlag and setState
            // already find it.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
            // The file is written even when a map is registered, so the record is on disk whether
            // or not the service saves it later.
            map.write(this, name);
            what = "SAVED";
        } catch (Exception e) {
            what = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(BROADCAST + what, intent));
    }
}
