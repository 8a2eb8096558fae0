/*
 * Runs a started and bound Android service that keeps a map of cached audio items, keyed by source
 * URI, for one cache file at a time, and drives downloads, loads and saves through helper services
 * that reply by local broadcast. Public methods such as startDownload, deleteItem and switchCache
 * change the current map and start those helpers. Four inner receivers catch the replies, update
 * item states and re-broadcast them under this service's own actions. A counter of active
 * downloads and a set of pending keys decide when a batch of downloads ends; at that point the map
 * is saved if it changed and the foreground notification is removed. The saving and loading name
 * fields stop a second save or load of the same file, and a static name-to-map registry shares
 * maps across instances.
 */
package com.callera.nissasabyanfull;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.callera.nissasabyanfull.CacheItem.ItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements PlaybackMonitor {
    /**
     * Assigned in onCreate, so every broadcast helper and receiver below must run after it;
     * broadcasts stay inside this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that cacheMap belongs to. Downloads are tagged with it, so the
     * downloader receiver can tell this file's replies from another file's. It stays empty until
     * switchCache sets a file.
     */
    private String currentFileName = "";
    /**
     * A non-empty value is loaded as soon as the running save ends; loadFile clears it when it
     * starts that same file.
     */
    private String nextFileName = "";
    /**
     * File whose save is in flight. startSaver will not start a second save of this name, and the
     * saver receiver acts only on replies for it, resetting it to empty when one arrives.
     */
    private String savingFileName;
    /**
     * File whose plain load is in flight; loadFile will not start that file twice, and it is
     * cleared when a matching loader reply arrives.
     */
    private String loadingFileName;
    /**
     * Optional extra listener; itemListener forwards each change to it after broadcasting, and
     * skips it when null.
     */
    private ItemStateListener listener;

    /**
     * Static registry from cache file name to map, shared by every instance in the process.
     * registerMap creates it lazily, so it stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Mapa do cache atual.
    AudioCacheMap cacheMap;

    // Recebe mudanças de estado dos itens.
    private ItemStateListener itemListener = new ItemStateListener() {
        @Override
        public void onItemStateChanged(String itemKey, ItemState state) {
            // Stamping the change time makes hasChanged true, so saveCurrent writes the map when
            // the batch ends.
            lastChangeTime = System.currentTimeMillis();

            // Informa atualização de status.
            Intent intent = new Intent();
            // Relayed as STATUS_CHANGE, carrying the state's enum name and the item key.
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, itemKey);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) listener.onItemStateChanged(itemKey, state);
        }
    };
    /**
     * The builder is built lazily by getNotificationBuilder and reused, so each progress update
     * rewrites the same notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * hasChanged compares these two times. lastChangeTime is set on item changes and merges, and
     * lastSaveTime only when the saver confirms the file being saved. Both start at 0, so a new
     * service reports no change until the first item change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Turns the downloader's broadcasts into item states on cacheMap. A reply belongs to this file
     * when its cache-file extra equals currentFileName. A reply tagged for another file is still
     * applied when the current map reports the key as available, and a finished one is also
     * forwarded to AudioCacheUpdater with its path. Finished, cancelled and failed replies that
     * count as complete each lower the active count once, and the last one saves the map and
     * leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.callera.nissasabyanfull.extra.AUDIO_CACHE_FILENAME");
            // A missing file extra never matches, so such replies rely only on the isAvailable
            // check.
            boolean forThisFile = fileName != null && fileName.equals(currentFileName);

            if ("com.callera.nissasabyanfull.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Empty keys are ignored. Marking the key pending lets its end broadcast count as
                // complete even when it names another file; the set ignores a key that is already
                // there.
                if (key != null && key.length() > 0 && (forThisFile || cacheMap.isAvailable(key))) {
                    // Arquivo baixando.
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setState(key, ItemState.DOWNLOADING);
                    addPending(key);

                    // Retransmite mensagem de downloading.
                    Intent result = new Intent();
                    result.setAction(BROADCAST_DOWNLOADING);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FROM_URI, key);
                    result.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(result);
                }
            }

            if ("com.callera.nissasabyanfull.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Download completo.
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0) {
                    if (forThisFile || cacheMap.isAvailable(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Only the current map is touched here; another file's map is reached
                        // through the AudioCacheUpdater intent further down.
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, ItemState.DOWNLOADED);

                        // Autoplay fires only when the reply echoes both the flag and the pending
                        // intent; a cancelled pending intent is ignored.
                        if(intent.getBooleanExtra("com.callera.nissasabyanfull.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.callera.nissasabyanfull.extra.AUTOPLAY_INTENT");
                            if(autoplay != null) try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException cancel) {}
                        }

                        // Read before the key leaves the pending set below; after removal, a reply
                        // for another file could no longer count as complete.
                        boolean complete = forThisFile || isPending(key);

                        // Remove item pendente.
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped once empty, and isPending treats null as nothing
                            // pending.
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Retransmite mensagem de downloaded.
                        broadcastDownloaded(key, path);

                        if(complete) {
                            // Clamped at zero, so an extra end broadcast cannot push the count
                            // below zero. For example, with two downloads started the count is 2;
                            // the first end leaves 1 and does nothing, and the second reaches 0,
                            // saves if changed and removes the notification.
                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();// Salva o mapa no final de uma lista de downloads.
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the key was not applied to this map above, as long as the
                    // reply names a file other than the current one.
                    if(!forThisFile) {
                        // Atualiza cache (de outra playlist).
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // File, key and path must all be non-empty, so a reply with no file extra
                        // is never forwarded.
                        if (fileName != null && fileName.length() > 0 && (key != null && key.length() > 0) && (path!=null && path.length()>0)) {
                            Intent updateIntent = new Intent("com.callera.nissasabyanfull.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copying the downloader's extras first carries the autoplay flag and
                            // pending intent along; the three puts after it then set file, key and
                            // path.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.callera.nissasabyanfull.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.callera.nissasabyanfull.extra.KEY", key);
                            updateIntent.putExtra("com.callera.nissasabyanfull.extra.PATH", path);
                            // ContextCompat calls startForegroundService on Android O and later,
                            // and startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification; the item state is not changed.
            if ("com.callera.nissasabyanfull.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key!=null && key.length()>0 && (forThisFile || cacheMap.isAvailable(key))) {
                    long done = intent.getLongExtra("com.callera.nissasabyanfull.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.callera.nissasabyanfull.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    if(path!=null) {
                        // Keeps only the last path segment, trying '/' before '\\'. For example, a
                        // path ending in /cache/song.mp3 is shown as song.mp3, and a path with
                        // neither separator is shown whole.
                        int pos = path.lastIndexOf('/');
                        if(pos<0) pos = path.lastIndexOf('\\');
                        if(pos>=0) path = path.substring(pos+1);
                    }
                    else path = "";

                    // Reuses the shared builder, so the new text and progress replace the earlier
                    // values.
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) done, false)
                            .build();

                    // Same id as startForeground uses, so the foreground notification is updated
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.callera.nissasabyanfull.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (forThisFile || cacheMap.isAvailable(key))) {
                    // Download cancelado.
                    cacheMap.setState(key, ItemState.CANCELLED);
                    // As with DOWNLOADED, completeness is read before the key is removed.
                    boolean complete = forThisFile || isPending(key);

                    // Remove item pendente.
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Here the pending key is removed whether or not the reply is complete; the
                    // ERROR branch removes it only when complete.
                    if(complete) {
                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();// Salva o mapa no final de uma lista de downloads.
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.callera.nissasabyanfull.FileDownloader.broadcast.ERROR".equals(action)) {
                // Erro no download.
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (forThisFile || cacheMap.isAvailable(key))) {
                    cacheMap.setState(key, ItemState.ERROR);
                    boolean complete = forThisFile || isPending(key);

                    // A message from the downloader is relayed as is; without one, a generic error
                    // with an empty file extra is sent.
                    String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if(msg != null && msg.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, msg);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else broadcastError();

                    // Remove item pendente.
                    if (complete) {
                        // Only a complete reply clears the pending key here; an incomplete one
                        // leaves it pending.
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();// Salva o mapa no final de uma lista de downloads.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies whose file name equals savingFileName, so replies for an earlier or
     * different save are dropped. Each handled outcome clears savingFileName, which lets
     * startSaver save that file again, and then starts the load waiting in nextFileName, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callera.nissasabyanfull.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save marks the map clean. A cancelled or failed save leaves
                    // hasChanged true, so the next saveCurrent tries again. For example, a change
                    // at 100 ms and a confirmation at 150 ms give false; a further change at 200
                    // ms gives true.
                    lastSaveTime = System.currentTimeMillis();

                    // Retransmite broadcast.
                    Intent result = new Intent();
                    result.setAction(AudioCacheService.BROADCAST_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(result);

                    savingFileName = "";

                    // Carrega o próximo arquivo pendente, se houver.
                    if(nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        // loadFile clears nextFileName only when it actually starts the load. This
                        // reset also covers the case where the file was already loading and
                        // loadFile skipped it.
                        nextFileName = "";
                    }
                }
            }
            else if("com.callera.nissasabyanfull.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Retransmite broadcast.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // Carrega o próximo arquivo pendente, se houver.
                    if(nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if("com.callera.nissasabyanfull.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Retransmite broadcast.
                    broadcastError();
                    savingFileName = "";

                    // Carrega o próximo arquivo pendente, se houver.
                    if(nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load reply. A plain LOADED for currentFileName is finished by
     * setCurrentFile with merge, which picks up the map registered under that name. A
     * MERGE_AND_DELETE load, requested by loadAndMerge, moves the current map's items into the
     * loaded map and makes that map current under currentFileName. It then deletes the loaded file
     * and marks its name not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callera.nissasabyanfull.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.length() > 0) {
                    if (intent.getBooleanExtra("com.callera.nissasabyanfull.extra.MERGE_AND_DELETE", false)) {
                        // Arquivo sendo merged e deletado.
                        if (name.length() > 0 && !name.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(name);
                            if(map != null) {
                                // Agrega ao atual.
                                map.mapListener = mapListener;
                                map.itemListener = itemListener;
                                // The loaded map receives the current map's items and then
                                // replaces it as cacheMap, which is why both listeners were
                                // attached to it first.
                                if (map != cacheMap && cacheMap != null) map.mergeFrom(cacheMap);
                                cacheMap = map;
                                // Re-registered under the current name, so a later save, or a
                                // switch back to this file, uses the merged map.
                                registerMap(currentFileName, cacheMap);

                                // Deleta arquivo.
                                File file = getFileStreamPath(name);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean result) {
                                    }
                                }).execute(path);

                                // Marked not found and removed from the registry without waiting
                                // for the delete, so loadAndMerge skips this name from now on.
                                markNotFound(AudioCacheService.this, name);
                                if (name.length() > 0 && cacheMaps != null) cacheMaps.remove(name);

                                // Counts as a change, so the merged map is written at the next
                                // saveCurrent.
                                lastChangeTime = System.currentTimeMillis();

                                // Retransmite mensagem.
                                broadcastLoaded(name);
                            }
                        }
                    }
                    else if (name.equals(currentFileName)) {
                        // Carrega dados recém-carregados.
                        setCurrentFile(name, true);

                        // A waiting load of the same file is dropped, since that file has just
                        // been loaded.
                        if (name.equals(nextFileName)) nextFileName = "";

                        // Retransmite mensagem.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        // Cleared only after setCurrentFile. If no map was registered,
                        // setCurrentFile calls loadFile, which still sees this name as loading and
                        // does not start a second load.
                        loadingFileName = "";
                    }
                }
            }
            else if("com.callera.nissasabyanfull.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight matters here; replies for other names are dropped.
                if (name != null && name.equals(loadingFileName)) {
                    // Retransmite broadcast.
                    broadcastCancelled(name);
                    loadingFileName = "";
                }
            }
            else if("com.callera.nissasabyanfull.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load, a missing file is recorded so loadAndMerge will not ask for it
                // again; no error is broadcast.
                if (intent.getBooleanExtra("com.callera.nissasabyanfull.extra.MERGE_AND_DELETE", false)) {
                    // Nome do arquivo merged and deleted.
                    markNotFound(AudioCacheService.this, name);
                }
                else if(name != null && name.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if("com.callera.nissasabyanfull.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-load errors are dropped, and loadingFileName is left alone because
                // loadAndMerge never sets it.
                if (!intent.getBooleanExtra("com.callera.nissasabyanfull.extra.MERGE_AND_DELETE", false)) {
                    if (name != null && name.equals(loadingFileName)) {
                        // Retransmite broadcast.
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which the downloader receiver starts when a download
     * finishes for another file. A key still pending is removed and ends its part of the batch the
     * same way a local download would. SAVED broadcasts the download either way, while CANCELLED
     * and ERROR for keys that are not pending are ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callera.nissasabyanfull.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Arquivo atualizado em outra lista.
                String key = intent.getStringExtra("com.callera.nissasabyanfull.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.callera.nissasabyanfull.extra.PATH");

                    // Autoplay is honoured here from the flag and pending intent carried on the
                    // updater's reply.
                    if (intent.getBooleanExtra("com.callera.nissasabyanfull.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.callera.nissasabyanfull.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) try {
                            autoplay.send();
                        } catch (PendingIntent.CanceledException cancel) {
                        }
                    }

                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // Same clamp as in the downloader receiver: the count never goes below
                        // zero, and reaching zero saves and leaves the foreground.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();// Salva o mapa no final de uma lista de downloads.
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key, path);
                }
            }
            else if("com.callera.nissasabyanfull.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Atualização cancelada em outra lista.
                String key = intent.getStringExtra("com.callera.nissasabyanfull.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();// Salva o mapa no final de uma lista de downloads.
                        stopForeground(true);
                    }
                }
            }
            else if("com.callera.nissasabyanfull.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Erro na atualização de outra lista.
                String key = intent.getStringExtra("com.callera.nissasabyanfull.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();// Salva o mapa no final de uma lista de downloads.
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service creates or adopts; it reports a map's file deletion as
     * DELETED, or as an error whose message includes the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onItemDeleted(String name, String path, boolean result) {
            if(result) broadcastDeleted(name, path);
            else broadcastErrorFor(name, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Stores map under name in the shared registry and creates the registry on first use. A null
     * map removes the entry instead, since ConcurrentHashMap rejects null values. A null or empty
     * name is ignored.
     */
    public static void registerMap(String name, AudioCacheMap map) {
        if(name != null && name.length()>0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null) cacheMaps.put(name, map);
            else cacheMaps.remove(name);
        }
    }

    /**
     * Null for a null or empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String name) {
        return name != null && name.length()>0 && cacheMaps != null ? cacheMaps.get(name) : null;
    }

    /**
     * Broadcasts this service sends. Each is sent with CATEGORY_DEFAULT, so a receiver's filter
     * must list that category to match.
     */
    public static final String BROADCAST_SAVED = "com.callera.nissasabyanfull.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.callera.nissasabyanfull.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.callera.nissasabyanfull.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.callera.nissasabyanfull.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.callera.nissasabyanfull.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.callera.nissasabyanfull.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.callera.nissasabyanfull.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.callera.nissasabyanfull.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extras on those broadcasts; FROM_URI carries the item key and TO_PATH its local file path.
     */
    public static final String EXTRA_STATUS = "com.callera.nissasabyanfull.extra.STATUS";
    public static final String EXTRA_FILE = "com.callera.nissasabyanfull.extra.FILE";
    public static final String EXTRA_FILENAME = "com.callera.nissasabyanfull.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.callera.nissasabyanfull.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.callera.nissasabyanfull.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.callera.nissasabyanfull.extra.TO_PATH";

    /**
     * Actions accepted by onStartCommand; START and SET_ITEM do nothing beyond starting the
     * service.
     */
    public static final String ACTION_START = "com.callera.nissasabyanfull.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.callera.nissasabyanfull.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.callera.nissasabyanfull.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.callera.nissasabyanfull.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.callera.nissasabyanfull.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.callera.nissasabyanfull.AudioCache.action.DELETE";

    /**
     * Saves only while there are unconfirmed changes, and startSaver skips it if the same file is
     * already being saved.
     */
    private void saveCurrent() {
        if(hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Records in private preferences, under a notfound_ key for the name, that the name should not
     * be merge-loaded again. apply writes in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String name) {
        if(name != null && name.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    // Marca como não encontrado.
                    edit.putBoolean("notfound_" + name, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is put in the registry first. A save
     * already running for the same name makes this a no-op. A save of a different name replaces
     * savingFileName, so the saver receiver then ignores replies for the earlier file.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0 && map != null) {
            if(!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Cria mapeamento para o arquivo.
                AudioCacheService.registerMap(fileName, map);

                // Chama o service AudioCacheSaver para salvar.
                intent.putExtra(EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                // ContextCompat uses startForegroundService on Android O and later, and
                // startService before that.
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * If no map is registered for fileName, a fresh map (on merge, the current one) is set and a load is
     * requested. The LOADED reply then calls this again with merge=true and picks up the
     * registered map. In that case currentFileName must already equal fileName, or the reply is
     * dropped.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        // Carrega dados do arquivo.
        AudioCacheMap newMap = getCacheMap(fileName);
        // No registered map. A plain switch starts a fresh map; a merge keeps the current items,
        // which are then registered under the new name before the load is requested.
        if(newMap == null) {
            // Atribui um novo cacheMap.
            if(!merge || cacheMap == null) cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            AudioCacheService.registerMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
            // Usa o mapa carregado.
            newMap.mapListener = mapListener;
            newMap.itemListener = itemListener;
            // On merge, the previous map's items are copied into the registered map before it
            // becomes current.
            if(merge && cacheMap != null && newMap != cacheMap) newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }

        // Set last in both branches; the loader receiver compares incoming names with this value.
        currentFileName = fileName;
    }

    /**
     * True when an item change or merge happened after the last confirmed save; for example, a
     * change at 5000 ms and a save at 4000 ms give true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the builder once on the audio_cache channel created in onCreate: ongoing, alerting
     * only once and showing no time. Callers set text and progress on this shared builder before
     * each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveCurrent, this saves whether or not anything changed, writing the current map
     * under fileName.
     */
    private void saveMap(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Creates the set on first use; the receivers null it again once it empties.
     */
    private void addPending(String key) {
        if(pendingDownloads==null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Generic error with an empty file extra and no message.
     */
    final void broadcastError() {
        // Informa sobre o erro.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for fileName unless a load of that same file is in flight.
     * loadingFileName stays set until a matching loader reply clears it. Loading does not change
     * currentFileName, so a LOADED reply is applied only if the name is current by then.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if(!fileName.equals(loadingFileName)) {
                // Solicita carga do arquivo.
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(loader);
                // Reseta nextFileName.
                if (fileName.equals(nextFileName)) nextFileName = "";
            }
        }
    }

    /**
     * Sends a cancel only while the item is QUEUED or DOWNLOADING; the batch count is adjusted
     * when the CANCELLED reply comes back.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            ItemState state = cacheMap.getState(key);
            if(state == ItemState.QUEUED || state == ItemState.DOWNLOADING) {
                // Para o download.
                Intent intent = new Intent("com.callera.nissasabyanfull.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.callera.nissasabyanfull.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.callera.nissasabyanfull.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for per-item failures, with the item key as the file extra and a readable message.
     */
    final void broadcastErrorFor(String name, String message) {
        // Informa sobre o erro.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, name);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to merge another cache file into the current one, unless the name was marked
     * not found or is the current file. This request bypasses loadingFileName, so it can run
     * beside a plain load.
     */
    public final void loadAndMerge(String name) {
        if (name.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) notFound = prefs.getBoolean("notfound_" + name, false);
            if (!notFound && !name.equals(currentFileName)) {
                // Nome do arquivo merged antes de ser deletado.
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra(EXTRA_FILENAME, name);
                loader.putExtra("com.callera.nissasabyanfull.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    /**
     * Makes name the current cache file, and does nothing if it already is. With a current name
     * set, the old map is re-registered and saved unconditionally, and the new file is then loaded
     * without merging. With a map but no current name, as on the first switch, the existing items
     * are merged into the new file's map.
     */
    public final void switchCache(String name) {
        // Troca de cache e recarrega.
        if (name.length() > 0) {
            if (cacheMap != null) {
                if (name.equals(currentFileName)) return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerMap(currentFileName, cacheMap);

                    // Solicita salvar o cache atual.
                    saveMap(currentFileName);

                    setCurrentFile(name, false);
                } else setCurrentFile(name, true);
            } else setCurrentFile(name, false);
        }
    }

    /**
     * Removes the cached file for key and resets the item to READY with its flag cleared. Returns
     * false with no map, an empty or unknown key, or when offline; otherwise it returns true, even
     * when the item has no path and is left unchanged. If the file exists, the reset happens in
     * the callback and only on success. A missing file is reset at once, with no broadcast.
     */
    public final boolean deleteItem(String key) {
        if(cacheMap != null && key!=null && key.length()>0 && NetworkState.isOnline() && cacheMap.contains(key)) {
            // Deleta item.
            final String path = cacheMap.getPath(key);
            if(path != null && path.length()>0) {
                File file = new File(path);
                if (file.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setState(key, ItemState.READY);
                                broadcastDeleted(key, path);
                            } else
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                cacheMap.setFlag(key, false);
                cacheMap.setState(key, ItemState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * These queries fall back to false, an empty item or an empty path once onDestroy has released
     * the map.
     */
    public final boolean isAvailable(String key) {
        return cacheMap != null ? cacheMap.isAvailable(key) : false;
    }

    public final boolean isInCache(String key) {
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    /**
     * The setters are silently skipped when there is no map.
     */
    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) cacheMap.setFlag(key, value);
    }

    public final void setItemState(String key, ItemState state) {
        if (cacheMap != null) cacheMap.setState(key, state);
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    /**
     * Download with no overwrite, no autoplay and no pending intent.
     */
    public final boolean enqueueDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * An already pending key returns true without counting it again. The counter is raised and
     * the service enters the foreground only when the downloader is started, so every raise is
     * matched by the end broadcast of that download.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pending) {
        if(isPending(key)) return true;

        if(cacheMap != null && key != null && key.length() > 0) {
            // Without overwrite, an item whose file still exists is set READY and reported as
            // already in cache, with no download and no change to the count.
            if (!overwrite && cacheMap.contains(key)) {
                String cachedPath = cacheMap.getPath(key);
                if(new File(cachedPath).exists()) {
                    // Downloads feitos.
                    cacheMap.setState(key, ItemState.READY);
                    Intent inCache = new Intent();
                    inCache.setAction(BROADCAST_ALREADY_IN_CACHE);
                    inCache.addCategory(Intent.CATEGORY_DEFAULT);
                    inCache.putExtra(EXTRA_FROM_URI, key);
                    inCache.putExtra(EXTRA_TO_PATH, cachedPath);
                    broadcastManager.sendBroadcast(inCache);
                    return true;
                }
            }

            // Ainda não baixado ou sem permissão, baixa em segundo plano nessa fila.
            if(NetworkState.isOnline()) {
                // When offline this block is skipped, the item is left as it was and false is
                // returned.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each increment is paired with the key added to the pending set at the end, so
                // the matching end reply lowers the count again.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setState(key, ItemState.QUEUED);

                // Baixa o item.
                final String accept = "audio/*";

                // Cria diretório se necessário.
                File dir = new File(cacheMap.getDirectory());
                // The mkdirs result is ignored; a directory that already exists is fine.
                dir.mkdirs();

                // A fresh path is generated and stored even when overwriting, replacing any
                // earlier path for the key.
                String path = cacheMap.generatePath(key);
                cacheMap.setPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
                intent.putExtra("com.callera.nissasabyanfull.extra.ACCEPT_HEADER", accept);
                intent.putExtra("com.callera.nissasabyanfull.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.callera.nissasabyanfull.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.callera.nissasabyanfull.extra.TIMESTAMP", System.currentTimeMillis());
                if (pending != null) intent.putExtra("com.callera.nissasabyanfull.extra.AUTOPLAY_INTENT", pending);
                // overwrite only controls the in-cache check above; the downloader is always sent
                // OVERWRITE false.
                intent.putExtra("com.callera.nissasabyanfull.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.callera.nissasabyanfull.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);

                addPending(key);
                return true;
            }
        }
        return false;
    }

    public final static String BROADCAST_ALREADY_IN_CACHE = "com.callera.nissasabyanfull.AudioCache.broadcast.ALREADY_IN_CACHE";
    // Usado pela fila de downloader.
    private int activeDownloads;
    private Set<String> pendingDownloads;

    /**
     * A map exists from construction, so the public queries work before switchCache; onCreate
     * attaches itemListener.
     */
    public AudioCacheService() {
        // Inicia a lógica do cache.
        cacheMap = new AudioCacheMap(mapListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new AudioBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receiver registrations below use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Cria canal de notificação.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with no lights, vibration, badge or lockscreen content, on the same
            // audio_cache id the builder uses.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Cria cache map se necessário.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapListener);
        cacheMap.itemListener = itemListener;

        // The null checks keep a second onCreate from registering receivers twice; the saver and
        // loader registrations also reset their in-flight names to empty.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callera.nissasabyanfull.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.callera.nissasabyanfull.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.callera.nissasabyanfull.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.callera.nissasabyanfull.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.callera.nissasabyanfull.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callera.nissasabyanfull.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.callera.nissasabyanfull.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.callera.nissasabyanfull.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callera.nissasabyanfull.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.callera.nissasabyanfull.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.callera.nissasabyanfull.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.callera.nissasabyanfull.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callera.nissasabyanfull.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.callera.nissasabyanfull.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.callera.nissasabyanfull.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply handled after this point touches the map
        // released below.
        if(downloaderReceiver !=  null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver !=  null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver !=  null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was just cleared, so this final save is not skipped as a duplicate, and
        // startSaver registers the map before cacheMap is nulled.
        saveCurrent();

        // Descarrega o mapa.
        if(cacheMap != null) {
            // Listeners are detached so a map still held in the registry no longer calls into this
            // destroyed service.
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals(ACTION_START)) {}
        else if(action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to the current file when no name is given; a name that is still empty
            // makes saveMap a no-op.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the map is saved only when hasChanged; without it, the current
            // map is saved under that name regardless.
            if(intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false)) {
                if(hasChanged()) saveMap(fileName);
            }
            else saveMap(fileName);
        }
        else if(action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length()>0) {
                fileName = currentFileName;
            }

            // loadFile skips an empty name and a file that is already loading.
            loadFile(fileName);
        }
        else if(action.equals(ACTION_SET_ITEM)) {}
        else if(action.equals(ACTION_DOWNLOAD)) {
            // Download de arquivo manual.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.callera.nissasabyanfull.extra.OVERWRITE", false);
            startDownload(fromUri, overwrite, intent.getBooleanExtra("com.callera.nissasabyanfull.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.callera.nissasabyanfull.extra.AUTOPLAY_INTENT"));
        }
        else if(action.equals(ACTION_DELETE)) {
            // Deleta item do cache.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(key);
        }

        // START_NOT_STICKY keeps the system from recreating the service after killing it, unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Boolean extra read by ACTION_SAVE_CACHE.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.callera.nissasabyanfull.extra.ONLY_IF_CHANGED";
}
