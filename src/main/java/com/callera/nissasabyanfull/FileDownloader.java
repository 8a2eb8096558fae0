package com.callera.nissasabyanfull;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download after another. Each download is answered
 * with DOWNLOADING, PROGRESS and then one of DOWNLOADED, CANCELLED or ERROR; every broadcast
 * echoes the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT). A CANCEL intent stops the download of its FROM_URI, running or waiting.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.callera.nissasabyanfull.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.callera.nissasabyanfull.FileDownloader.broadcast.";
    private static final String EXTRA = "com.callera.nissasabyanfull.extra.";

    // Uris waiting or downloading, and those of them a CANCEL asked to stop.
    private final Set<String> queued = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. So a CANCEL can mark
        // a running download here, which onHandleIntent, busy with that download, could not do.
        String uri = intent != null ? intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI) : null;
        if (uri != null) {
            // The worker thread reads and clears both sets, so every access holds this lock.
            synchronized (this) {
                if (!ACTION_CANCEL.equals(intent.getAction())) queued.add(uri);
                else if (queued.contains(uri)) cancelled.add(uri);
                // Nothing to stop: the item's state is stale, so it is answered at once.
                else send(reply(BROADCAST + "CANCELLED", intent));
            }
        }
        // A CANCEL goes through the queue too (as a no-op), so the service stops once the queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL has done its work in onStartCommand; here it is only a step of the queue.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The body is written next to the target as path + ".part", so path only ever holds a
        // complete file.
        File part = new File(path + ".part");
        Intent result;
        try {
            // A CANCEL that came while this request waited is answered without opening a
            // connection.
            if (isCancelled(uri)) result = reply(BROADCAST + "CANCELLED", intent);
            else {
                send(reply(BROADCAST + "DOWNLOADING", intent));
                result = reply(BROADCAST + (download(intent, uri, path, part) ? "DOWNLOADED" : "CANCELLED"), intent);
            }
        } catch (Exception e) {
            result = reply(BROADCAST + "ERROR", intent);
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // The partial file goes in every outcome. After a successful rename it no longer exists,
        // and delete just returns false.
        part.delete();
        // Cleared before the final broadcast, so a CANCEL for this uri that comes later is
        // answered at once by onStartCommand.
        synchronized (this) {
            queued.remove(uri);
            cancelled.remove(uri);
        }
        send(result);
    }

    // Downloads into part, then renames it to path. Returns false when cancelled.
    private boolean download(Intent intent, String uri, String path, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // 15 s to connect and 30 s for each blocking read; a timeout throws and ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Any status but 200 ends as ERROR, including 206 and redirects the connection does
            // not follow.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + ": " + uri);
            // Refuses the unacceptable types (e.g. error or login pages sent as text/html).
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters are cut and case is folded: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". The refused list must therefore hold lower-case types without
                // parameters.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mime)) throw new IOException("Unacceptable type " + mime + ": " + uri);
            }

            // getContentLength() is -1 when the length is unknown, so a TOTAL_BYTES of 0 means
            // unknown.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long lastSent = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked once per chunk of up to 16 KB. The finally block closes both
                    // streams, and onHandleIntent deletes the partial file.
                    if (isCancelled(uri)) return false;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    // At most one PROGRESS per 500 ms. lastSent starts at 0 and uptime is far
                    // larger, so the first chunk is reported at once.
                    if (now - lastSent >= 500) {
                        lastSent = now;
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // A final PROGRESS always goes out, with the total raised to the bytes read. Unknown
            // length (0) and 1200000 bytes read report 1200000 of 1200000.
            sendProgress(intent, done, Math.max(total, done));
            // renameTo reports failure only by returning false, so that is turned into an
            // exception and an ERROR.
            if (!part.renameTo(new File(path))) throw new IOException("Unable to write " + path);
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Synchronized so the worker thread sees a cancel added on the main thread.
     */
    private synchronized boolean isCancelled(String uri) {
        return cancelled.contains(uri);
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent progress = reply(BROADCAST + "PROGRESS", request);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(progress);
    }

    /**
     * The reply of this service, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater to a
     * request: the action, the default category and the request's extras.
     */
    static Intent reply(String action, Intent request) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so every reply carries FROM_URI, TO_PATH and the
        // rest.
        result.putExtras(request);
        return result;
    }

    private void send(Intent broadcast) {
        // Local broadcasts reach only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
