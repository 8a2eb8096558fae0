package com.callera.nissasabyanfull;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService IntentService} subclass for loading,
 * expanding, and saving {@link Playlist Playlist} data in the background. When
 * a {@link Playlist Playlist} has been loaded, expanded or saved, or an
 * operation fails, local broadcasts are sent out so activities can respond.
 * Helper methods are provided for checking <code>PlaylistManager</code>'s
 * persisted status via a static call.
 *
 */
public class Audio560237_PlaylistManager extends IntentService {
    
    // Our broadcast intent actions and various extra keys
    private static final String ACTION_PREFIX = 
        "com.callera.nissasabyanfull.Audio560237.PlaylistManager.";
    /**
     * Broadcast actions share ACTION_PREFIX, so receivers can filter on getActionPrefix().
     */
    private static final String BROADCAST_PREFIX = 
        ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_LOAD_FAILED = 
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = 
        BROADCAST_PREFIX + "ERROR";
    
    public static String getActionPrefix() {
        
        return ACTION_PREFIX;
    }
    
    // Extra keys use a prefix of their own
    private static final String EXTRA_PREFIX =
        "com.callera.nissasabyanfull.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID = 
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID = 
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = 
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_FILENAME = 
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = 
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    /**
     * The max age is read as a long; other extra types fall back to the default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MS = 
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";    
    private static final String EXTRA_SAVE_EXPANSION = 
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    // Preferences file and key holding the persisted status
    private static final String PREFS_NAME =
        "com.callera.nissasabyanfull.Audio560237.PlaylistManager";
    /**
     * The status is persisted so that other components can query it through getStatus() without
     * binding to the service.
     */
    private static final String PREF_STATUS = "STATUS";
    
    // Our primary Playlist representation, static data
    private static Playlist loadedPlaylist;
    
    // The current status of the currently-running operation, if any
    // re: modifying our Playlist data
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Object for broadcasting events on the local broadcast bus
    private LocalBroadcastManager broadcastManager;
    
    // Playlist data objects
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, so it must be
     * volatile.
     */
    private volatile boolean cancelled; 
   
    public Audio560237_PlaylistManager() {
        super("Audio560237_PlaylistManager");
    }
    
    /********************************************************************
     * Creates an intent that loads the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        
        Intent intent = new Intent(ACTION_LOAD, 
            null,
            context,
            Audio560237_PlaylistManager.class);
        
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        
        // A max. age of 0 disables the age check
        // of pre-cached playlist data.
        //
        intent.putExtra(EXTRA_MAX_AGE_MS,
    		0L);
        
        return intent;
    }
    
    /**********************************************
     * Returns playlist load status.
     * @param activity The activity invoking this call.
     * @return The playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper activity) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = 
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(PREF_STATUS)) {
                        
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(
                PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
        
    }
    
    /****************************************************
     * Method to support external re-setting of the
     * loaded {@link Playlist Playlist}.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio560237_PlaylistManager.loadedPlaylist = playlist;
        return;
    }
    
    /*****************************************************
     * Loads the specified playlist. Returns null if it is
     * missing, fails to load, or is older than the given
     * maximum age (a maximum age of 0 disables this check).
     */
    private Playlist loadPlaylist(
        String playlistFileName,
        long checkCacheMaxAgeMillis) {
        
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        
        try {
            
            if (this.playlistLoader != null) {
                
                // The time is taken before reading, so a slow read does not add to the computed
                // cache age.
                long currentTimeMillis = System.currentTimeMillis();
                
                this.playlistLoader.read(this,
                    playlistFileName);
                
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                
                    long playlistCacheAgeMillis = currentTimeMillis - 
                        this.playlistLoader.timestamp;
                    
                    // A negative age means the file's timestamp is in the future. When the check
                    // is enabled that is treated as stale too. Example: with a max age of 86400000
                    // and an age of 90000000, the status is STALE and null is returned.
                    if (checkCacheMaxAgeMillis > 0 
                        && (playlistCacheAgeMillis < 0 
                        || playlistCacheAgeMillis > checkCacheMaxAgeMillis)) {
                        
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        
                        playlist = this.playlistLoader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH); 
                        // The playlist is handed to AudioService here, before the loaded broadcast
                        // goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.playlistLoader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            
        } catch (FileNotFoundException x) {
            
            this.setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
                
        } catch (IOException x) {
            
            x.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }
        
        return playlist;
    }
    
    /***************************************************
     * Writes the specified {@link Playlist Playlist} to
     * the specified file and broadcasts the result.
     */
    private void savePlaylist(
        Playlist playlist,
        String playlistFileName) {
        
        if (playlist != null
        	&& playlistFileName != null 
            && !"".equals(playlistFileName)) {
            
            this.setStatus(PlaylistStatus.SAVING);
            // playlistLoader is reused for writing, so onDestroy and cancel affect a save as well.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            
            if (this.playlistLoader == null) {
                return;
            }
            
            try {
                
                this.playlistLoader.write(this,
                    playlistFileName);
                this.setStatus(PlaylistStatus.SAVED);

                // Announce to relevant activities that we've saved
                // the data in question
                //
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, 
                    playlistFileName);
                
                // The saved broadcast is sent only after the write completes and SAVED has been
                // persisted.
                broadcastManager.sendBroadcast(savedIntent);
                return;

            } catch (IOException e) {

                e.printStackTrace();

            }
        }

        // This is reached on a null playlist, an empty file name or a write failure, and all of
        // them produce ERROR_SAVING.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(playlistFileName, null);
    }

    /*****************************************
     * Helper method to update and persist
     * the status.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // Persist the status so it can be read via getStatus()

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(PREF_STATUS, status.name());
                // commit() is synchronous, so the status is on disk before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }
    
    /*************************************************
     * Helper to broadcast all error messages.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the failure reason from EXTRA_STATUS, so setStatus must run before this
        // call.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /*********************************************
     * Returns the primary, static instance of the
     * currently loaded {@link Playlist Playlist}.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /****************************************************
     * Returns whether or not an asynchronous thread
     * is presently expanding a loaded {@link Playlist
     * Playlist}.
     */
    static boolean isExpanding(ContextWrapper activity) {
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    /****************************************************
     * Returns whether or not an asynchronous thread
     * is presently loading or expanding a loaded {@link 
     * Playlist Playlist}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
    }

    /****************************************************
     * Returns whether or not an asynchronous thread
     * is presently saving or expanding a loaded {@link 
     * Playlist Playlist}.
     */
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.SAVING 
        || status == PlaylistStatus.EXPANDING;
    }
    
    /********************************************************************
     * Invoked upon creation of this {@link IntentService} subclass.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /********************************************************************
     * Invoked upon the destruction of this {@link IntentService} subclass.
     */
    @Override
    public void onDestroy() {
        
        // Cancel a running loader unless a save is in progress
        if (this.status != PlaylistStatus.SAVING 
        && this.playlistLoader != null 
        && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            
            this.playlistLoader.state = 
                Playlist.PlaylistLoader.LoaderState.CANCELLED; 
        }
        
        if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) )
        {
        	this.playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    /********************************************************************
     * Handle each intent as it is delivered to the {@link IntentService} 
     * subclass.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Get the file name (required)
                
            	this.setStatus(PlaylistStatus.LOADING);
            	
                final String fileName = intent
                    .getStringExtra(EXTRA_PLAYLIST_FILENAME);
                
                // The maximum age of the cached playlist data
                // defaults to one day when the extra is missing.
                long checkCacheMaxAge = intent
                    .getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                
                if (fileName == null || "".equals(fileName)) {
                	
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                
                Playlist playlist = this
                    .loadPlaylist(fileName, checkCacheMaxAge);
                
                // Once the service is cancelled, a successfully loaded playlist is still reported
                // as CANCELLED_LOADING.
                if (!this.cancelled 
                    && (this.playlistLoader == null 
                    || !this.playlistLoader.isCancelled())
                    && (this.playlistExpander == null
                    || !this.playlistExpander.isCancelled())) {
                    
                    if (playlist != null) { 

                        // Announce to relevant activities that we've succeeded
                        // in loading a playlist
                        //
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The static playlist is replaced only on a successful, uncancelled load.
                        loadedPlaylist = playlist;
                        
                        loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else {
                        
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_LOAD_FAILED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                        
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    
                }
                else {
                	
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                }
   
            }
            else if (ACTION_EXPAND.equals(action)) {
                
            	this.setStatus(PlaylistStatus.EXPANDING);
            	// Expansion always starts from the current static playlist, not from any intent
            	// extra.
            	final Playlist sourcePlaylist = loadedPlaylist;
                
                if (sourcePlaylist == null) {
                	
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                
            	final String playlistId = sourcePlaylist.id;
                Playlist expandedPlaylist = null;
                
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent
                    .getIntExtra(EXTRA_DESCS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                final String outputFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                
                // Determine if we should save our playlist expansion
                // to the given file on the same call iteration.
                final boolean saveExpansion = !"".equals(outputFileName)
                	&& intent.getBooleanExtra(EXTRA_SAVE_EXPANSION, false);
            
                if (this.cancelled) {
                	
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else {
					Resources resources = this.getResources();
					
					if (resources != null) {
						
						this.playlistExpander = new Playlist.PlaylistExpander(
							sourcePlaylist.id,
							sourcePlaylist.title);
						
						if (this.playlistExpander != null) {
							
							// A resource id of 0 (the default for a missing extra) makes
							// getStringArray throw Resources.NotFoundException.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);

							Playlist.PlaylistExpander expander = this.playlistExpander;
							expander.description = sourcePlaylist.description;
							expander.url = sourcePlaylist.url;
							expander.author = sourcePlaylist.author;
							expander.ownerClassName = sourcePlaylist.ownerClassName;
							expander.imageUrl = sourcePlaylist.imageUrl;
							
							expandedPlaylist = expander
							.addTracks(files, titles, descriptions, types)
							.build();
						}
					}
                }
                
                // A cancellation checked here wins over a built playlist, so a cancelled expansion
                // is never broadcast as EXPANDED.
                if (this.playlistExpander != null
                	&& this.playlistExpander.isCancelled()) {
                    
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);

                }
                else if (expandedPlaylist != null) {
                	
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if (expandedPlaylist != null) { 
                        
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    
                    // If requested, save the expanded playlist now (while in
                    // this same background thread)
                    if (saveExpansion) {
                    	
                    	// The save runs after the EXPANDED broadcast, and it saves the playlist
                    	// that is now the static one.
                    	this.savePlaylist(expandedPlaylist, outputFileName);
                    }

                }
                else {
                	
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                
            	// savePlaylist sets SAVING again itself. A null static playlist ends in
            	// ERROR_SAVING.
            	this.setStatus(PlaylistStatus.SAVING);
                
                this.savePlaylist(
                    loadedPlaylist,
                    intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));

            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
                ;
            }
        }
    }
    

    /*****************************************
     * Invoked when {@link Context#startService(Intent)
     * Context.startService(Intent)} is called. A cancel
     * request stops running operations and the service
     * right away instead of being queued.
     */
    @Override
    public int onStartCommand(
        Intent intent, 
        int flags, 
        int startId) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
            
            // Cancel takes effect immediately on the main thread instead of waiting in the
            // IntentService queue behind the running work.
            if (ACTION_CANCEL.equals(action)) {
            	
            	this.cancelled = true;
            	
                if (this.playlistLoader != null) {
                    
                    this.playlistLoader.state = 
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (this.playlistExpander != null) {
                	
                    this.playlistExpander.cancel();
                }
                
                this.stopSelf();
            }
        }
        
        // Cancel intents are still passed on and queued, where onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
