package com.callera.nissasabyanfull;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files. Always answers SAVED, CANCELLED (no map registered) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.callera.nissasabyanfull.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.app_name))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String what;
        if (map == null) what = "CANCELLED";
        else try {
            map.write(this, name);
            what = "SAVED";
        } catch (Exception e) {
            what = "ERROR";
        }
        Intent result = new Intent(BROADCAST + what);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
