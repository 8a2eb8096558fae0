/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. Every step writes a status
 * name to SharedPreferences, so other components can poll progress through the static readers
 * without binding to the service. The static currentPlaylist is the shared hand-off: a load or
 * setCurrentPlaylist sets it, an expand reads it and replaces it with the expanded result, and a
 * save writes it out. A cancel intent is caught in onStartCommand on the main thread, where it
 * sets a flag and cancels any active loader or expander while the worker may still be busy.
 */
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

import static com.callera.nissasabyanfull.PlaylistStatus.*;

public class Audio560269_PlaylistManager extends IntentService {
	 private static final String ACTION_PREFIX = "com.callera.nissasabyanfull.Audio560269." + "PlaylistManager." ;
		/**
		 * Kept in memory as well as in preferences, so that broadcastError and the not-loaded
		 * broadcast can attach the latest status name without reading storage.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	 private LocalBroadcastManager broadcastManager;
	 /**
	  * These are volatile because the worker thread creates the loader and expander, while
	  * onStartCommand and onDestroy cancel them from the main thread.
	  */
	 private volatile Playlist.PlaylistLoader loader;
	 /**
	  * Static, so it outlives each service instance and is shared with the static accessors.
	  */
	 private static Playlist currentPlaylist;
	 private volatile boolean cancelRequested;
	 private volatile Playlist.PlaylistExpander expander;
	 public Audio560269_PlaylistManager() {
	        super("Audio560269_PlaylistManager");
	    }
	 /**
	  * A max age of 0 turns off the staleness check in loadPlaylist. A load intent built here
	  * therefore accepts a playlist of any age, where an intent without the extra falls back to
	  * one day.
	  */
	 static Intent createLoadIntent(Context context, String fileName) {
	    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio560269_PlaylistManager.class);
	    	intent.putExtra(EXTRA_FILENAME, fileName);
	    	intent.putExtra(EXTRA_MAX_AGE, 0L);
	    	return intent;
	    }
	 /**
	  * Returns null on every failure path, with the cause left in status: NOT_FOUND, ERROR_LOADING
	  * or STALE. After a cancellation that is not a failure, status is left unchanged and
	  * onHandleIntent inspects the loader to report it.
	  */
	 private Playlist loadPlaylist(String fileName, long maxAge) {
	    	Playlist result = null;
	    	loader = new Playlist.PlaylistLoader();
	        if (loader != null)
	        {
	        	try {
	        		// The time is taken before the read, so a slow read does not add to the
	        		// measured age.
	        		long now = System.currentTimeMillis();
	        		loader.read(this, fileName);
	        		if (loader.isCancelled() || loader.hasFailed()) {
	        			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        		else {
	        			// For example, with the default maxAge of 86,400,000 ms, a playlist
	        			// stamped 25 hours ago has an age of 90,000,000 ms and is rejected as
	        			// STALE.
	        			long playlistAge = now - loader.timestamp;
	        			// A positive max age rejects playlists that are too old or dated in the future
	        			if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
	        				setStatus(PlaylistStatus.STALE);
	        			else {
	        				result = loader.toPlaylist(this);
	        				setStatus(PlaylistStatus.FRESH);
							// AudioService gets the playlist here, before onHandleIntent stores it
							// in currentPlaylist and sends the loaded broadcast.
							AudioService.onPlaylistLoaded(result);
	        			}
	        		}
	        		
	        	}
	        	catch(FileNotFoundException exception) {
	        		setStatus(PlaylistStatus.NOT_FOUND);
	        	}
	        	catch(IOException exception) {
	        		exception.printStackTrace();
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        }
	    	return result;
	    }
	 /**
	  * Returns UNKNOWN when no status has been written yet, for instance before the service has
	  * handled any intent.
	  */
	 static PlaylistStatus readStatus(ContextWrapper cw) {
	    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = cw.getSharedPreferences("com.callera.nissasabyanfull.Audio560269.PlaylistManager", Context.MODE_PRIVATE);
			if (prefs != null && prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS", UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				result = PlaylistStatus.valueOf(statusString);
			}
			return result;
		}
	 @Override
	    public void onCreate() {
	        super.onCreate();
	     // Every broadcast goes through this instance, so none can be sent before onCreate has
	     // run.
	     broadcastManager = LocalBroadcastManager.getInstance(this);
	    }
	 /**
	  * Returns the same text as ACTION_PREFIX, which lets callers build or match action names.
	  */
	 public static String getActionPrefix() { return "com.callera.nissasabyanfull.Audio560269.PlaylistManager."; }
	 private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";	
		public static final String EXTRA_FILENAME = "com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME";

	 public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	 private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	 private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	 private static final String EXTRA_PLAYLIST_ID = "com.callera.nissasabyanfull.PlaylistManager.extra.PLAYLIST_ID";
	 private static final String EXTRA_STATUS = "com.callera.nissasabyanfull.PlaylistManager.extra.STATUS";
	 static void setCurrentPlaylist(Playlist playlist) {  currentPlaylist = playlist;  }
	 /**
	  * An empty or null file name, or a null playlist, skips writing and goes straight to
	  * ERROR_SAVING plus an error broadcast carrying the file name. On success, the status becomes
	  * SAVED and BROADCAST_SAVED names the file.
	  */
	 private void savePlaylist(Playlist playlist, String fileName) {
		 boolean error = false;
		 
		 if (playlist == null || fileName == null || "".equals(fileName))
			 error = true;
		 else
		 {
			 setStatus(PlaylistStatus.SAVING);
			 if (playlist != null) {
				 // The save reuses the shared loader field. This is why onDestroy leaves the
				 // loader alone while status is SAVING.
				 loader = new Playlist.PlaylistLoader(playlist);
				 if (loader == null)
					 return;
				 else {
					 
					 try {
						 loader.write(this, fileName);
						 setStatus(PlaylistStatus.SAVED);
						 Intent intent = new Intent();
						 intent.setAction(BROADCAST_SAVED);
						 intent.addCategory(Intent.CATEGORY_DEFAULT);
						 intent.putExtra(EXTRA_FILENAME, fileName);
						 broadcastManager.sendBroadcast(intent);
					 }
					 catch(IOException exception) {
						 exception.printStackTrace();
						 error = true;
					 }
				 }
			 }
		 }
		 if (error) {
			 setStatus(PlaylistStatus.ERROR_SAVING);
			 broadcastError(fileName, null);
		 }
	 }
	 /**
	  * These readers see whatever the service last committed, which may belong to an earlier run.
	  */
	 static boolean isSavingOrExpanding(ContextWrapper cw) {
	    	PlaylistStatus status = readStatus(cw);
	        return status == SAVING || status == EXPANDING;
	    }
	 @Override
	    public void onDestroy() {

	        // A load that is still pending or running is marked cancelled. A save is left to
	        // finish, so the file is not cut off mid-write.
	        if (status != SAVING && loader != null &&
	            (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if (expander != null && (expander.isPending() || expander.isRunning()))
	        	expander.cancel();
	        
	        super.onDestroy();
	    }
	 /**
	  * commit() writes synchronously, so a readStatus call made right after this returns sees the
	  * new value.
	  */
	 private void setStatus(PlaylistStatus value) {

	        status = value;
	        SharedPreferences prefs = getSharedPreferences("com.callera.nissasabyanfull.Audio560269.PlaylistManager", Context.MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor prefsEditor = prefs.edit();
	            if (prefsEditor != null) {
	                prefsEditor.putString("STATUS", value.name());
	                prefsEditor.commit();
	            }
	        }
	    }
	 /**
	  * The status extra holds the status set just before this call, so listeners can tell, for
	  * example, ERROR_LOADING from CANCELLED_LOADING.
	  */
	 private void broadcastError(String fileName, String playlistId) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_ERROR);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_STATUS, status.name());
	        if (fileName != null)
	            intent.putExtra(EXTRA_FILENAME, fileName);
	        if (playlistId != null)
	            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        broadcastManager.sendBroadcast(intent);
	    }
	    static Playlist getCurrentPlaylist() {
	        return currentPlaylist;
	    }
	    static boolean isLoadingOrExpanding(ContextWrapper cw) {
	    	PlaylistStatus status = readStatus(cw);

	        return  status == LOADING || status == EXPANDING;
	    }
	    @Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// Status goes to LOADING before the file name is checked, so pollers see the
				// request as in progress at once.
				if (ACTION_LOAD.equals(action)) {
					setStatus(LOADING);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// The default of one day applies only when the intent has no max-age extra.
					long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
					
					if (fileName == null || "".equals(fileName)) {
	                    setStatus(ERROR_LOADING);
	                    broadcastError(fileName, null);
	                } else {
	                    Playlist playlist = loadPlaylist(fileName, maxAge);
	                    // An explicit cancel takes priority over any playlist that was loaded. In
	                    // that case the loaded playlist is dropped and currentPlaylist is not
	                    // changed.
	                    if (cancelRequested) {
	                        setStatus(CANCELLED_LOADING);
	                        broadcastError(fileName, null);
	                    } else if ((loader != null && loader.isCancelled()) ||
	                    		(expander != null && expander.isCancelled())) {
	                        setStatus(PlaylistStatus.CANCELLED_LOADING);
	                        broadcastError(fileName, null);
	                    } else {
	                    	if (playlist != null) {
	                    		if (playlist != null) {
									Intent localIntent = new Intent();
									localIntent.setAction(BROADCAST_LOADED);
	                    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = playlist;
	    		                    
	    		                    localIntent.putExtra(EXTRA_FILENAME, fileName);
	    		                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    		                    broadcastManager.sendBroadcast(localIntent);
	    		                 } 

							}
							else {
								// Reached for a stale, missing or unreadable file, and the status
								// extra names which of these happened.
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_NOT_LOADED);
	                			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                			
	                			localIntent.putExtra(EXTRA_STATUS, status.name()); 
	    		                localIntent.putExtra(EXTRA_FILENAME, fileName);
	                			broadcastManager.sendBroadcast(localIntent);
							}

	                    } 
	                }
	            } else if (ACTION_EXPAND.equals(action)) {
		        	setStatus(EXPANDING);
		        	// Expansion needs a playlist already in currentPlaylist, from an earlier load
		        	// or from setCurrentPlaylist.
		        	Playlist sourcePlaylist = currentPlaylist;
		        	if (sourcePlaylist == null) {
		        		setStatus(ERROR_EXPANDING);
		        		broadcastError(null, null);
		        	} else {
		        		String sourcePlaylistId = sourcePlaylist.id;
		        		// All four array resource IDs must be supplied by the caller, because the
		        		// fallback of 0 is passed straight to getStringArray.
		        		int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        		int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        		int descArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        		int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        		
		        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        		// A file name that is exactly empty forces save off. A missing file name
		        		// with the save flag set instead reaches savePlaylist and ends in
		        		// ERROR_SAVING.
		        		boolean save = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
		        				false);
		        		Playlist expandedPlaylist = null;
		                // A cancel that arrived before this point stops the expansion before any
		                // resources are read.
		                if (cancelRequested) {
		                    setStatus(CANCELLED_EXPANDING);
		                    broadcastError(null, sourcePlaylist.id);
		                    return;
		                }
		                else if (sourcePlaylist != null) {
		            		
		            		Resources resources = getResources();
		            		if (resources != null) {
		            			expander = new Playlist.PlaylistExpander(
		            					sourcePlaylist.id,
		            					sourcePlaylist.title);
		            			if (expander != null) {
		                			String[] files = resources.getStringArray(filesArrayID);
		                			String[] titles = resources.getStringArray(titlesArrayID);
		                			String[] descriptions = resources.getStringArray(descArrayID);
		                			String[] trackTypes = resources.getStringArray(trackTypesArrayID);
		                			// The expanded playlist keeps the metadata of the source, and
		                			// only its tracks come from the resource arrays.
		                			expander.author = sourcePlaylist.author;
		                			expander.imageUrl = sourcePlaylist.imageUrl;
		                			expander.description = sourcePlaylist.description;
		                			expander.category = sourcePlaylist.category;
		                			expander.ownerClassName = sourcePlaylist.ownerClassName;
		    
		                			expandedPlaylist = expander.addTracks(files, titles, descriptions, 
		                					trackTypes)
		                					.build();
		            			}
		            		}
		            	}
		                // The expander may have been cancelled from onStartCommand during
		                // addTracks or build, so this check comes after they return.
		                if (expander != null && expander.isCancelled()) {
		                    setStatus(CANCELLED_EXPANDING);
		                    broadcastError(null, sourcePlaylist.id);
		                } else {
		                	if (expandedPlaylist != null) {
		                		setStatus(EXPANDED);
								// AudioService is given the expanded playlist here, before
								// currentPlaylist is replaced by it.
								AudioService.onPlaylistExpanded(expandedPlaylist);
								if (expandedPlaylist != null) {
		    	                    Intent localIntent = new Intent();
		    	                    localIntent.setAction(BROADCAST_EXPANDED);
		    	                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = expandedPlaylist;

		    	                    localIntent.putExtra(EXTRA_PLAYLIST_ID, 
		    	                					expandedPlaylist.id);
		    	                    broadcastManager.sendBroadcast(localIntent);
		    	                 } 
								// Saving after the expanded broadcast moves status on from
								// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
								if (save) {
									savePlaylist(expandedPlaylist, fileName);
								}
		                	}
		                	else {
		                		setStatus(ERROR_EXPANDING);
		                		broadcastError(null, sourcePlaylistId);

		                	}
		                }
		        	} //end sourcePlaylist not null

		        }
		        
		        else if (ACTION_SAVE.equals(action)) {

		            // This saves whatever currentPlaylist holds when the intent is handled, which
		            // may be the result of an earlier expansion.
		            setStatus(SAVING);
		            savePlaylist(currentPlaylist, 
		            		intent.getStringExtra(EXTRA_FILENAME));
		        }
		        // Cancellation is handled in onStartCommand
		        else if (ACTION_CANCEL.equals(action)) {  }
			}
	    }
	 static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	 private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	 private static final String EXTRA_FILES_RES_ID = "com.callera.nissasabyanfull.PlaylistManager.extra.FILES_RES_ID";
	 private static final String EXTRA_TITLES_RES_ID = "com.callera.nissasabyanfull.PlaylistManager.extra.TITLES_RES_ID";
	 private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callera.nissasabyanfull.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	 private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callera.nissasabyanfull.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	 private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;
	 static boolean isExpanding(ContextWrapper cw) {
	    	return readStatus(cw) == EXPANDING;
	    }
	 private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callera.nissasabyanfull.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	 private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	 private static final String EXTRA_MAX_AGE = "com.callera.nissasabyanfull.PlaylistManager.extra.MAX_AGE_MILLISECS";
	 private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	 /**
	  * This runs on the main thread before the intent is queued, so a cancel can reach a loader or
	  * expander that the worker is still using.
	  */
	 @Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null) {
				String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {
					// The flag lives for the whole service instance and is checked by
					// onHandleIntent after each load and before each expansion.
					cancelRequested = true;
					if (loader != null)
	                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	                if (expander != null)
	                   	expander.cancel();
	                stopSelf();
				}
			}
			// The cancel intent is still passed to super and queued, and onHandleIntent ignores it
			// when it is handled.
			return super.onStartCommand(intent, flags, startId);
		}
}
