package com.callera.nissasabyanfull;

import android.app.IntentService;
import android.app.Service;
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
        // Foreground is entered before super queues the intent, and on every start, within the
        // short time startForegroundService allows.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts this service or AudioCacheUpdater in the foreground at once, as their start with
     * startForegroundService requires.
     */
    static void enterForeground(Service service) {
        // Both services use the same notification id, so one notification stands for whichever
        // runs. The "audio_cache" channel has to exist on Android 8 and later.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String what;
        // CANCELLED leaves the file as it was.
        if (map == null) what = "CANCELLED";
        else try {
            map.write(this, name);
            what = "SAVED";
        } catch (Exception e) {
            what = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(BROADCAST + what, intent));
    }
}
