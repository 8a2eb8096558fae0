package com.callera.nissasabyanfull;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with
 * AudioCacheService.registerMap before answering LOADED; a missing file is answered with
 * FILE_NOT_FOUND, any other failure with ERROR. The replies echo the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.callera.nissasabyanfull.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String what;
        try {
            // The map is registered before the reply goes out, so a receiver of LOADED finds it
            // registered. A file naming an unknown state fails in valueOf and is answered with
            // ERROR.
            AudioCacheService.registerMap(name, AudioCacheMap.read(this, name));
            what = "LOADED";
        } catch (FileNotFoundException e) {
            what = "FILE_NOT_FOUND";
        } catch (Exception e) {
            what = "ERROR";
        }
        // Every request gets exactly one reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(BROADCAST + what, intent));
    }
}
