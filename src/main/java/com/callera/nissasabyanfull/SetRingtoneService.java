package com.callera.nissasabyanfull;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's sound (the asset, the downloaded file in the cache, or the remote file) into the
 * shared ringtones, notifications or alarms folder, adds it to the media store as that kind of
 * sound and makes it the default of that type. Sends the local broadcast RINGTONE_SET, or ERROR
 * when it cannot.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.callera.nissasabyanfull.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.callera.nissasabyanfull.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.callera.nissasabyanfull.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.callera.nissasabyanfull.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.callera.nissasabyanfull.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Any type but notification or alarm is copied into the ringtones folder, yet is still set
        // as that type's default.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false when setSound throws, so any failure is broadcast as ERROR.
        boolean set = false;
        try {
            set = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            // e.g. no network, or the settings or media store refused the write
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        // Receivers' intent filters must list CATEGORY_DEFAULT, or this broadcast will not match
        // them.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Named after the URI's last path segment; a file of that name already in the folder is
        // overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // a live stream has no file to copy
        if (!(item.isAsset() || item.isDownloadable()) || !(dir.isDirectory() || dir.mkdirs())) {
            return false;
        }
        File file = new File(dir, name);
        InputStream in = open(item, folder);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Keeps the copy from being listed as music.
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // an earlier copy of the same file is replaced, since the store keeps one row per file
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null row means the store refused the insert; this is reported as ERROR.
        if (uri == null) {
            return false;
        }
        // Writes system settings; a refusal throws SecurityException, which onHandleIntent
        // catches.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * The asset is under the playlist's track folder; a remote file is read from the cache when it
     * was downloaded, else over HTTP.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset's uri is a path relative to the folder.
            return getAssets().open(folder + "/" + item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.getItem(item.uri).downloaded) {
            File cached = new File(cache.getPath(item.uri));
            // A downloaded flag whose file is gone falls through to the network.
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.uri).openStream();
    }
}
