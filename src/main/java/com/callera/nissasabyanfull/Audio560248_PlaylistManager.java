/*
 * Runs playlist loading, expanding and saving as queued jobs on an IntentService worker thread,
 * and reports each outcome as a local broadcast. LOAD reads a file through a
 * Playlist.PlaylistLoader. EXPAND adds tracks from string-array resources to the playlist held in
 * the static loadedPlaylist, and SAVE writes that playlist out, so both report an error when
 * nothing has been loaded or set. Each step records a PlaylistStatus both in a field and in shared
 * preferences, which lets other components poll progress through the static status helpers. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander instead of waiting in the queue.
 */
package com.callera.nissasabyanfull;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio560248_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
     * it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Only set by a CANCEL intent in onStartCommand and never cleared, so it stays true for the
     * rest of this instance's life. The worker thread reads it between steps.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load, or the writer built for the current save.
     * onStartCommand and onDestroy reach it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty. LOAD and EXPAND replace it, and SAVE reads it.
     */
    private static Playlist loadedPlaylist;

    public Audio560248_PlaylistManager() {
        super("Audio560248_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component without a reference
     * to the running service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.callera.nissasabyanfull.Audio560248.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getPackagePrefix() {
        return "com.callera.nissasabyanfull.Audio560248.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader field holds the writer, so it is not flagged. Only
        // an active load is marked CANCELLED.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service. A max age of 0 turns off the staleness check in
        // loadPlaylist, so a readable file is accepted whatever its timestamp.
        Intent intent = new Intent("com.callera.nissasabyanfull.Audio560248.PlaylistManager.action.LOAD", null, context, Audio560248_PlaylistManager.class);
        intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.callera.nissasabyanfull.Audio560248.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86,400,000 ms, that is 24 hours. Intents from
                // createLoadIntent carry 0 instead.
                long maxAge = intent.getLongExtra("com.callera.nissasabyanfull.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // The load counts as cancelled if the CANCEL flag, the loader or an expander
                    // left from an earlier EXPAND says so. In that case any playlist read in the
                    // meantime is dropped and not published.
                    if(!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast is sent, so receivers calling
                            // getLoadedPlaylist find the new playlist.
                            loadedPlaylist = playlist;
                            loaded.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loaded);
                        } else {
                            Intent notLoaded = new Intent();
                            notLoaded.setAction("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory("android.intent.category.DEFAULT");
                            // The status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, tells receivers why nothing was loaded.
                            notLoaded.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.STATUS", this.status.name());
                            notLoaded.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(notLoaded);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if("com.callera.nissasabyanfull.Audio560248.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the shared playlist, so a setLoadedPlaylist call from
                // elsewhere does not change the source midway through the expansion.
                Playlist current = loadedPlaylist;
                if(current != null) {
                    String playlistId = current.id;
                    int filesResId = intent.getIntExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.callera.nissasabyanfull.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.callera.nissasabyanfull.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.callera.nissasabyanfull.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    Playlist expanded = null;
                    String saveFilename = intent.getStringExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.callera.nissasabyanfull.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    // A CANCEL that arrived before this job ran stops it before any resource is
                    // read.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    } else {
                        if(current != null) {
                            Resources resources = this.getResources();
                            if(resources != null) {
                                // The expander takes the current playlist's id and title, and
                                // below it also takes its directory, album, artist, image and
                                // owner class, so the built playlist inherits these.
                                this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if(this.expander != null) {
                                    // The four extras are ids of string-array resources, and
                                    // addTracks receives the arrays side by side.
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander playlistExpander = this.expander;
                                    playlistExpander.baseDirectory = current.baseDirectory;
                                    playlistExpander.album = current.album;
                                    playlistExpander.artist = current.artist;
                                    playlistExpander.imageUrl = current.imageUrl;
                                    playlistExpander.ownerClassName = current.ownerClassName;
                                    expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel wins over a finished build: if the expander was cancelled while
                    // building, the result is discarded.
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if(expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which is stored and broadcast next.
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs inside this same job after the expanded broadcast has been
                        // sent, so receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the
                        // save error.
                        if(saveAfterExpanding) {
                            this.savePlaylist(expanded, saveFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if("com.callera.nissasabyanfull.Audio560248.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME");
                // Saves whichever playlist is shared at this moment. With none loaded,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, filename);
            } else if("com.callera.nissasabyanfull.Audio560248.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService hands intents to onHandleIntent one at a time on a worker thread, so a
        // queued CANCEL would wait behind the job it should stop. It is handled here on the main
        // thread instead.
        if(intent != null && "com.callera.nissasabyanfull.Audio560248.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // Every intent, CANCEL included, is still passed to IntentService so it can be queued.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {
                // Taken before the read, so the time spent reading does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                this.loader.read(this, filename);
                if(this.loader.isCancelled() || this.loader.hasFailed()) {
                    // A cancelled read returns null without changing the status. onHandleIntent
                    // then sees the cancelled loader and sets CANCELLED_LOADING.
                    if(this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Age is measured from the file's stored timestamp. With maxAge 86,400,000 and a
                // timestamp 90,000,000 ms before now, the age is 90,000,000, which exceeds the
                // limit, so the result is STALE. A timestamp after now gives a negative age, which
                // is also STALE, and a maxAge of 0 or less skips the test.
                long age = now - this.loader.timestamp;
                if(maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            // Setting SAVING before the loader is replaced keeps onDestroy from flagging this
            // writer as cancelled.
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is reused as the writer, replacing any loader left from an earlier
            // load.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }

            try {
                this.loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory("android.intent.category.DEFAULT");
                saved.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(saved);
                // Returning here skips the error report below, which is reached for a null
                // playlist, a null or empty filename, or a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.callera.nissasabyanfull.Audio560248.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call from another component right
                // after this sees the new value.
                editor.commit();
            }
        }

    }

    /**
     * Each error carries the current status name. The filename and playlist id are added only when
     * known, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.ERROR");
        error.addCategory("android.intent.category.DEFAULT");
        error.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            error.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            error.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(error);
    }
}
