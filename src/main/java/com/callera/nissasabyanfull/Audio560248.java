package com.callera.nissasabyanfull;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio560248 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Listens on the local broadcast manager for the cache service's status broadcast. It is
   * registered in onStart and removed in onStop, so it only reacts while the activity is started.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      // A row's download state changed, so the rows are redrawn to show it.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Copies AudioService broadcasts into the controls. Every broadcast is dropped unless the
   * service is currently on this activity's playlist, so a service playing some other list never
   * changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

        if (isServiceOnThisPlaylist() == false) {
          return;
        }

      // The state extra must hold the name of an AudioService.State constant: Enum.valueOf throws
      // IllegalArgumentException for any other name and NullPointerException when the extra is
      // missing.
      if ("com.callera.nissasabyanfull.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.callera.nissasabyanfull.extra.STATE");
        intent.getIntExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);

        AudioService.State state = AudioService.State.valueOf(stateName);
        switch (state) {
          // While a track prepares, its length is not known yet, so the bar and the clock go back
          // to zero and the pause button is shown because playback is about to begin.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            showStatusText();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          // setupSeekBarAndControls reads the duration and position from the service and schedules
          // seekUpdater, which then moves the bar once a second for as long as the service plays.
          case Playing:
            setupSeekBarAndControls();
            updatePlayPauseButtons(true);
            showStatusText();
            break;

          // Pausing starts the blink timer, which flips the current-time view between visible and
          // invisible; showStatusText stops it again on the next Preparing, Playing or Stopped
          // state.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTask != null) {
              blinkTask.start();
            }
            break;

          case Stopped:
            // onStop clears the seekBar field, so after a restart it may need to be looked up
            // again before it can be reset to zero.
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            showStatusText();
            // A title that already reads the no-track text is kept; any other title, such as the
            // last track's name or an error message, is blanked.
            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
              setTrackTitle("");
            }
            break;
        }

        // Rows show each track's play state, so the whole list is redrawn after every state
        // change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.callera.nissasabyanfull.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position shares the units of the seek bar maximum, which setupSeekBarAndControls
          // takes from getDuration; the clock text is formatted from the same number, and a
          // missing extra counts as 0.
          int position = intent.getIntExtra("com.callera.nissasabyanfull.extra.SEEK_POSITION" ,0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      } else if ("com.callera.nissasabyanfull.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.callera.nissasabyanfull.extra.NOW_PLAYING_TEXT");
        // A missing or empty text becomes the no-track string. While the service is stopped, any
        // other text is replaced by an empty title unless the title currently reads the no-track
        // text, which keeps this in line with the Stopped case above.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.callera.nissasabyanfull.broadcast.TRACK_CHANGED".equals(action)) {
        // Track changes need no handling here.
      } else if ("com.callera.nissasabyanfull.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title; an error broadcast without a message changes
        // nothing.
        String errorMessage = intent.getStringExtra("com.callera.nissasabyanfull.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Handles the playlist manager's replies to the LOAD and EXPAND requests sent by loadPlaylist
   * and expandPlaylist. The resulting list is not in the intent; it is read from the static slot
   * Audio560248_PlaylistManager.getLoadedPlaylist().
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The flag stays true only when the service exists and its playlist is null or is the same
        // playlist as the one shown; with no service, or a service on another list, it turns
        // false. It is computed against the old list, before the field is replaced below.
        boolean needToRestartService = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          needToRestartService = false;
        }
        // The stored shuffle and repeat modes override whatever the loaded list carried, so the
        // user's last choice survives a reload.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist playlistToMerge = Audio560248_PlaylistManager.getLoadedPlaylist();
        if (playlistToMerge != null) {
          playlist = playlistToMerge;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Hands the new list to a bound service and, when the service plays the same list, moves
          // the service's current track and player state onto it.
          mergeWithServicePlaylist(playlist);

          refreshPlaylistView();
          // The new list brings new row objects, so their cache states are synced again;
          // startCacheSync does nothing until the cache service is bound.
          startCacheSync();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // Puts the list back in the manager's loaded-playlist slot and asks the manager to write
          // it to the playlist file.
          savePlaylistToService();

          // A true flag means audioService was non-null when the flag was computed, so it can be
          // used here without a check; the service gets the new list with its start position reset
          // to 0.
          if (needToRestartService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Controls are rebuilt for the new list object, and a service that is paused on this
          // list starts the blinking clock again.
          setupSeekBarAndControls();

          if (audioService != null && isServiceOnThisPlaylist()) {
            if (audioService.getState() == AudioService.State.Paused) {
              if (blinkTask != null) {
                blinkTask.start();
              }
            }
          }
        }
      } else if ("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved copy was loaded, so the list is rebuilt from the resources instead;
        // expandPlaylist also shows the refresh progress.
        expandPlaylist();
      } else if ("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same merge as for PLAYLIST_LOADED, except that nothing is saved here, because
        // expandPlaylist already asked the manager to save after expanding, and the seek bar and
        // blink state are not rebuilt.
        boolean needToRestartService = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          needToRestartService = false;
        }
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist playlistToMerge = Audio560248_PlaylistManager.getLoadedPlaylist();
        if (playlistToMerge != null) {
          playlist = playlistToMerge;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergeWithServicePlaylist(playlist);

          refreshPlaylistView();
          startCacheSync();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          if (needToRestartService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Expansion has ended whether or not a list came back, so the refresh progress is
        // collapsed.
        hideRefreshMenu();
      } else if ("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved.
      } else if ("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant. Only an expansion error changes
        // the screen, by collapsing the refresh progress; load and save errors are ignored here.
        String statusString = intent.getStringExtra("com.callera.nissasabyanfull.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshMenu();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Asynchronous task that synchronizes the cache item states with the playlist.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Set by startCacheSync before execute. Through it the background pass reads the activity's
     * playlist and both services, and onPostExecute redraws the activity's list.
     */
    Audio560248 activity;

    /**
     * Returns Boolean TRUE when any row's cache flag or state changed, so onPostExecute knows to
     * redraw. With no playlist or no bound cache service nothing is checked and the result is
     * FALSE.
     */
    @Override protected final Object doInBackground(Object... params) {
      boolean playlistChanged = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        // Network state is read once for the whole pass, so every row is judged against the same
        // two values.
        boolean networkAvailable = NetworkState.isOnline();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();

        // With no player bound only the file checks run; queued downloads and play states are left
        // as they are.
        if (activity.audioService == null) {
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount; ++i) {
            // cancel(true) from startCacheSync or onStop ends the scan between rows; rows already
            // changed keep their new state.
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              boolean isCached = activity.audioCacheService.isInCache(fromUri);
              if (isCached) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                // A downloaded item whose file is gone, or that is checked offline, loses its flag.
                // A downloaded item with its file present is left as it is.
                if (cacheItem.downloaded) {
                  if ((networkAvailable && activity.cacheFileExists(cacheItem.fileName)) == false) {
                    activity.audioCacheService.setItemFlag(fromUri, false);
                    playlistChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                  // A row marked DOWNLOADED but without the flag is settled either way: online
                  // with its file present it gets the flag, otherwise its state drops back to
                  // NONE, and the row is redrawn in both cases.
                  if (networkAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.NONE);
                  }
                  playlistChanged = true;
                }
              }
            }
          }
        } else {
          // Play states are taken from the player only when it holds the same playlist; otherwise
          // the item compared against is AudioItem.empty(), and the checks below run with
          // playerHasSamePlaylist false.
          boolean playerHasSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

          // Current audio item in service
          AudioItem serviceAudioItem = playerHasSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              boolean isServiceItem = audioItem.matches(serviceAudioItem);
              boolean isCached = activity.audioCacheService.isInCache(fromUri);
              if (isCached) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                // Same file reconciliation as in the branch without a player.
                if (cacheItem.downloaded) {
                  if ((networkAvailable && activity.cacheFileExists(cacheItem.fileName)) == false) {
                    activity.audioCacheService.setItemFlag(fromUri, false);
                    playlistChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                  if (networkAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.NONE);
                  }
                  playlistChanged = true;
                }

                CacheItem.ItemState cacheState = cacheItem.state;
                // Queued rows join the download queue only when downloading is allowed now and the
                // item is a downloadable file that is not a live stream. A row marked PLAYING or
                // STREAMING is set to STOPPED when the player is on another list or on another
                // item.
                if (downloadAllowed && cacheState == CacheItem.ItemState.QUEUED) {
                  if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                  }
                } else if ((cacheState == CacheItem.ItemState.PLAYING || cacheState == CacheItem.ItemState.STREAMING)
                    && (!playerHasSamePlaylist || !isServiceItem)) {
                  activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.STOPPED);
                  playlistChanged = true;
                }
              }

              // The player's current row takes its state from the live player: STREAMING or
              // PLAYING while playing, PAUSED while paused; a stopped player leaves the row's
              // state unchanged.
              if (playerHasSamePlaylist && isServiceItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.PLAYING);
                  }
                  playlistChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.PAUSED);
                  playlistChanged = true;
                }
              }
            }
          }
        }
      }

      // Boxed because the raw AsyncTask passes its result as Object; onPostExecute casts it back
      // to Boolean.
      return new Boolean(playlistChanged);
    }

    /**
     * Nothing is undone on cancel: changes already made to rows stay, and the list is not redrawn
     * for them.
     */
    @Override protected final void onCancelled() {
    }

    /**
     * Runs on the main thread. A cancelled task skips the redraw even when it changed rows.
     */
    @Override protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (isCancelled() == false) {
        if (changed.booleanValue()) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }

        }
      }
    }
  }

  /**
   * Broadcast receiver variables.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * Each receiver field also acts as the registered flag: onStart registers a receiver only when
   * its field is null, and onStop unregisters it and sets the field back to null.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Broadcast manager variables.
   */
  private LocalBroadcastManager localBroadcastManager;

  private Audio560248.SetRingtoneReceiver ringtoneReceiver;
  /**
   * The sync pass in flight, if any; startCacheSync cancels it before starting a new one, and
   * onStop cancels and clears it.
   */
  private Audio560248.CacheSyncTask cacheSyncTask;

  // track info
  View trackInfoView;

  /**
   * Track info dialog box variables.
   */
  int trackInfoScrollY;

  /**
   * Texts last shown in the track info dialog. onPrepareDialog binds them to the views, and
   * onSaveInstanceState and onCreate carry them across a recreation so the dialog can be filled
   * again.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * True while the track info dialog should be showing; onPrepareDialog fills the view only when
   * it is set, and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;

  /**
   * The track whose info is being fetched; set when the info menu entry opens the loading dialog,
   * and cleared when a loader finishes, fails or is cancelled.
   */
  AudioItem gettingTrackItem;
  /**
   * The running info loader, cancelled when the loading dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoLoader trackInfoTask;
  /**
   * Uri of the last live stream whose metadata came back null; isNewHtml compares against it so
   * that stream is not queried again. Being volatile, a write on any thread is seen by the next
   * read.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource track list can be expanded. It picks between the playlist manager path
   * and loadPlaylistFromResources, and decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Asks for the first track to auto-play after a fresh launch that did not come from a
   * notification; cleared once a play is started or turned down.
   */
  private boolean autoPlayPending;
  private boolean activityPaused;
  /**
   * The refresh action while it is in the menu; null before the menu exists or when the action was
   * removed.
   */
  private MenuItem refreshMenuItem;

  /**
   * Remembers a request to show progress made before the menu existed; onCreateOptionsMenu replays
   * it once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh action stays in the options menu; set for expandable playlists and kept
   * across a recreation.
   */
  private boolean needRefreshAction;

  /**
   * RecyclerView variables.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Playlist variable.
   */
  private Playlist playlist;

  /**
   * AudioService variables
   */
  private AudioService audioService;

  /**
   * AudioCacheService variables.
   */
  private AudioCacheService audioCacheService;

  private PlaybackMonitor audioCacheServiceRef;

  /**
   * Editable seekbar and control button variables.
   */
  private SeekBar seekBar;

  /**
   * Control views are looked up on first use and kept; trackTitleView is reset in playTrackAt and
   * onStop, and seekBar in onStop, so the next use looks them up again.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  /**
   * At most one of the two is visible at a time, as chosen by updatePlayPauseButtons.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Permission related variables.
   */
  private int pendingPermissionType = -1;

  /**
   * The permission request waiting for an answer: its request code and the track index, both -1
   * when nothing is pending. They outlive a trip to the system settings screen, so the request can
   * continue when the user comes back.
   */
  private int pendingPermissionTrack = -1;

  /**
   * Playback type variable.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Toast status text variables.
   */
  private Toast toast = null;

  /**
   * Both colors start from a fixed value and are replaced by applyToolbarColors, which onCreate
   * calls with -1 and onToolbarSwatchReady calls again with the fallback color.
   */
  private int normalIconColor = -536870913;
  private int activeIconColor = -536870913;

  private int toolbarColor;

  /**
   * Audio binding related variables.
   */
  private boolean audioBound = false;
  /**
   * audioBindPending is set as soon as bindService is called and stays set while bound, so onStop
   * knows to unbind; audioBound is set only once the connection has arrived.
   */
  private boolean audioBindPending = false;

  /**
   * Context menu and share action variables.
   */
  private boolean ringtoneMenuEnabled = true;
  /**
   * Each flag gates one context menu entry or the share action; all start enabled and nothing in
   * this class changes them.
   */
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * A copy of the text last put in the track title, kept so it can be compared with the no-track
   * string and restored after a recreation even when the view is missing.
   */
  private String statusText;

  /**
   * Blinking current song time variable.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity on the main thread, so runnables posted from loader listeners run on
   * the UI thread.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Device rotation
   */
  private int rotation = -1;

  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once both the
   * list and the service are there, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Resource id of the default share text, looked up once in onCreate and used when no track text
   * can be built.
   */
  int defaultTextId = -1;

  /**
   * Permission request codes for the ringtone, notification and alarm sound types.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
  private static boolean enabled = true;
  /**
   * Static, so every instance of this activity shares one checker for isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

  /**
   * Build now playing text for sharing purposes
   *
   * @param track AudioItem to format to now playing text
   * @return String containing now playing text
   */
  private String buildNowPlayingText(AudioItem track) {
    // Example: title T, artist A, no album and year 1999 give "T (A, 1999)"; with a shareable uri
    // U this becomes "T (A, 1999) U", which is then wrapped in the listening_to string.
    String trackTitle = "";
    if (track != null) {
      trackTitle = track.title;
      // A track without a title is named by its uri alone; the artist, album, year and shareable
      // uri are only added when there is a title.
      if (trackTitle == null || trackTitle.length() <= 0) {
        trackTitle = track.uri;
        if (trackTitle != null && trackTitle.length() > 0) {
          trackTitle = track.uri;
        } else {
          trackTitle = "";
        }
      } else {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          trackTitle += " (";

          if (hasArtist) {
            trackTitle += artist;
            if (hasAlbum) {
              trackTitle += ", " + album;
              if (hasYear) {
                trackTitle += ", " + year;
              }
            } else {
              if (hasYear) {
                trackTitle += ", " + year;
              }
            }
          } else {
            if (hasAlbum) {
              trackTitle += album;
              if (hasYear) {
                trackTitle += ", " + year;
              }
            } else {
              if (hasYear) {
                trackTitle += year;
              }
            }
          }

          trackTitle += ")";
        }
        // hasShareableUri decides whether the uri follows the details in brackets, separated by
        // one space.
        if (track.hasShareableUri()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += track.uri;
        }
      }
    }
    // With nothing to name the result is empty, so the callers fall back to a default text.
    return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
  }

  /**
   * Set ringtone with permission
   *
   * @param requestCode Permission code
   * @param position Position of ringtone file
   */
  private void setRingtoneWithPermission(int requestCode, int position) {
    // The request is stored first, because the permission callbacks get only the request code and
    // would not know which track to use.
    pendingPermissionType = requestCode;
    pendingPermissionTrack = position;
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, the user first sees the explanation
      // dialog; OK makes the real request with the stored code, and Cancel or dismissing forgets
      // the pending request.
      boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (showRationale) {
        String alertString = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
          @Override public final void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Audio560248.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        };
        showConfirmDialog(alertString,  okHandler, cancelListener);
      } else {
        // The request code doubles as the sound kind, so onRequestPermissionsResult can turn it
        // back into a RingtoneManager type.
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Storage permission is already granted: the request code becomes a RingtoneManager type and
      // the sound is set at once, while an unknown code sets nothing. The pending fields are
      // cleared either way.
      int ringtoneType = -1;
      switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE: {
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          setRingtoneFromItem(position, ringtoneType);
          break;
        }
        case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
          ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          setRingtoneFromItem(position, ringtoneType);
          break;
        }
        case PERMISSION_REQUEST_ALARM_SOUND: {
          ringtoneType = RingtoneManager.TYPE_ALARM;
          setRingtoneFromItem(position, ringtoneType);
          break;
        }
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Sets Parent Class names
   *
   * @return array of package/class names used for up navigation
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Set if toolbar should be enabled
   *
   * @return true if toolbar should be present, false otherwise
   *
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Determines if activity should take custom colorStatusBar color for window
   *
   * @return true if activity handles colorStatusBar, false otherwise
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Determines if activity is considered as detail activity.
   *
   * @return true if activity is detail, false otherwise
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isParentReachable(this, "material");
  }

  /**
   * Gets Activity type for analytics
   *
   * @return activity type name
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Gets Activity title for Analytics
   *
   * @return activity title string
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio560248_activity_title);
  }

  /**
   * Starts playing the clicked track
   *
   * @param position Position of the clicked track
   */
  @Override
  public final void onItemClick(int position) {
    // A negative position, as RecyclerView.NO_POSITION is, starts nothing.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Fills the context menu of a track
   *
   * @param menu Context menu to fill
   * @param position Position of the track
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Group ids carry the action and item ids carry the track position, and onContextItemSelected
    // reads both back: group 6 opens track info, 1 to 3 set the ringtone, notification and alarm
    // sounds, and 4 shares.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony; notification and alarm sounds do not.
      if (ringtoneMenuEnabled && isPhoneCapable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Used to handle track context menu commands
   *
   * @param item menu item used in context menu
   * @return true if event was consumed, false otherwise
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    // An item id of -1 carries no track position, so the item goes to the base class.
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Group 6 stores the track and opens the loading dialog, id 3; preparing that dialog starts
    // the matching info loader, which ends by showing the info dialog, id 2.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem infoItem = playlist.getItem(id);
        if (infoItem != null) {
          infoItem.type.isLiveStream();
          gettingTrackItem = infoItem;
          showDialog(3);
        }
      }
      return true;
    }

    boolean logEvent = false;
    switch (groupId) {
      // Setting a system sound first needs permission to write system settings; without it the
      // user is sent to the settings screen and the request continues in onActivityResult.
      case 1: {
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, id);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
          }
        }
        break;
      }

      case 2: {
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
          }
        }
        break;
      }

      case 3: {
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
          }
        }
        break;
      }

      // Shares the track's now-playing text, or the default text when that is empty; a missing
      // playlist or item shows an error toast instead.
      case 4: {
        if (shareMenuEnabled) {
          Intent doShareIntent = null;
          if (playlist != null) {
            String trackTitle = null;
            AudioItem track = playlist.getItem(id);
            if (track != null) {
              trackTitle = buildNowPlayingText(track);
              // buildNowPlayingText returns an empty string for a track with neither title nor uri.
              if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, ResourceLookup.getText(Audio560248.this, defaultTextId));
              }
              doShareIntent = new Intent(Intent.ACTION_SEND);
              doShareIntent.setType("text/plain");
              doShareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            } else {
              Toast.makeText(Audio560248.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio560248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (doShareIntent != null) {
            startActivity(doShareIntent);
          }
        }
        break;
      }

      // Download the track and play it afterwards
      case 11:
        if (playlist != null) {
          AudioItem downloadItem = playlist.getItem(id);
          if (downloadItem != null && downloadItem.isDownloadable() && downloadItem.type.isLiveStream() == false) {
            // The service's PLAY intent is wrapped in a PendingIntent that the cache service
            // receives for auto-play, along with a second PendingIntent that reloads the saved
            // playlist file. Each gets its own request code from IdGenerator.
            int requestCode = IdGenerator.next();

            String trackTitle = downloadItem.title;

            Intent startServiceIntent = new Intent("com.callera.nissasabyanfull.audio.action.PLAY", null, this, AudioService.class);
            startServiceIntent.putExtra("com.callera.nissasabyanfull.extra.TRACK_INDEX", id);
            startServiceIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              startServiceIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYLIST_ID", playlist.id);
            }
            startServiceIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYLIST_MANAGER_PREFIX", Audio560248_PlaylistManager.getPackagePrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              startServiceIntent.putExtra("com.callera.nissasabyanfull.extra.TITLE", trackTitle);
            }
            Intent loadPlaylistIntent = Audio560248_PlaylistManager.createLoadIntent(this, "Audio560248_playlist.json");
            startServiceIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startServiceIntent, 0);

            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound the download starts directly; otherwise the same
            // request goes to AudioCacheService as a DOWNLOAD intent, which starts that service if
            // it is not running.
            if (audioCacheService != null) {
              audioCacheService.startDownload(downloadItem.uri, false, true, pendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.callera.nissasabyanfull.AudioCache.action.DOWNLOAD", null, Audio560248.this.getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.callera.nissasabyanfull.extra.FROM_URI", downloadItem.uri);
              downloadIntent.putExtra("com.callera.nissasabyanfull.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.callera.nissasabyanfull.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            logEvent = true;
          }
        }
        break;

      // Download the track
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          // Live streams and items that cannot be downloaded are ignored; the download waits in
          // the cache service's queue.
          if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.callera.nissasabyanfull.AudioCache.action.DOWNLOAD", null, Audio560248.this.getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.callera.nissasabyanfull.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.callera.nissasabyanfull.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;

      // Cancel the download
      case 13:
        // Cancelling needs the bound cache service; without it the menu choice does nothing.
        if (playlist != null) {
          if (audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;

      // Play or stream
      case 14:
      // Playing and streaming both go through playTrackAt, which lets the service decide how to
      // play the item.
      case 15:
        playTrackAt(id);
        logEvent = true;
        break;

      // Pause
      case 16:
        // Pause acts only when the service holds this same playlist and the chosen row is its
        // current track; any other row changes nothing.
        if (audioService != null) {
          if (playlist != null) {
            boolean doAction = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              doAction = playlist.isCurrentIndex(id);
            }
            if (doAction) {
              audioService.startPosition = 0;
              audioService.setResumePosition(false);
              Intent doIntent = new Intent(audioService.getPauseAction(), null, Audio560248.this, audioService.getClass());
              startService(doIntent);
            }
          }
        }
        break;

      // Stop
      case 17:
        // Stop follows the same rule as pause: only the service's current track on this list can
        // be stopped from a row.
        if (audioService != null) {
          if (playlist != null) {
            boolean doAction = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              doAction = playlist.isCurrentIndex(id);
            }
            if (doAction) {
              audioService.startPosition = 0;
              audioService.setResumePosition(false);
              Intent doIntent = new Intent(audioService.getStopAction(), null, Audio560248.this, audioService.getClass());
              startService(doIntent);
            }
          }
        }
        break;

      // Restart from the beginning
      case 18:
        // On the current track of this list the service also seeks to 0; on any other row only the
        // progress stored in the cache is reset. Nothing happens without a bound service.
        if (audioService != null) {
          if (playlist != null) {
            boolean progressReset = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.startPosition = 0;
              audioService.setResumePosition(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
              }
              progressReset = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
              progressReset = true;
            }
            if (progressReset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

      // Delete the cached file
      case 19:
        // Deleting goes to the bound cache service, or to a DELETE intent that starts
        // AudioCacheService when it is not bound.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.callera.nissasabyanfull.AudioCache.action.DELETE", null, Audio560248.this.getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("com.callera.nissasabyanfull.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    if (logEvent) {
      getEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }

  /**
   * Asks the user to allow writing system settings
   *
   */
  private void requestWriteSettingsPermission(final int requestCode, int position) {
    // The pending request is stored before the dialog is shown, so onActivityResult can continue
    // it after the settings screen returns.
    pendingPermissionType = requestCode;
    pendingPermissionTrack = position;

    String alertString = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
      @Override public final void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Opens the write-settings screen for this app's own package; its result comes back to
            // onActivityResult under request code 50.
            intent.setData(Uri.parse("package:com.callera.nissasabyanfull"));
            Audio560248.this.startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    };
    showConfirmDialog(alertString, okHandler, cancelListener);
  }

  /**
   * Set Ringtone From File
   *
   * @param position Position in file array
   * @param type Ringtone type
   */
  private void setRingtoneFromItem(int position, int type) {
    // External storage must be mounted before a sound can be set. The checks go from storage to
    // playlist to item, and each failing step shows its own toast.
    String extState = Environment.getExternalStorageState();
    boolean extReadable = ("mounted".equals(extState));

    if (extReadable) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          // A live stream has no file to use as a sound, so it is refused with a message naming
          // the sound type.
          if (item.type.isLiveStream()) {
            Toast.makeText(Audio560248.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            boolean doRingtone = true;

            // The ringtone type is refused on a device without telephony, even though the context
            // menu already hides that entry for such devices.
            if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
              doRingtone = false;
              Toast.makeText(Audio560248.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }

            if (doRingtone) {
              // SetRingtoneService does the work, given the item, the playlist's track folder and
              // the RingtoneManager type; it broadcasts its result to SetRingtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.callera.nissasabyanfull.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.callera.nissasabyanfull.SetRingtoneService.AUDIO_FOLDER", playlist.trackFolder);
              intent.putExtra("com.callera.nissasabyanfull.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(Audio560248.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio560248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio560248.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Show Refresh Item Menu
   */
  private void showRefreshMenu()
  {
    // Expanding the refresh action view shows the progress. When the menu item does not exist yet
    // the request is kept in startProgressWhenReady for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Hide Refresh Item Menu
   */
  private void hideRefreshMenu()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Clearing the flag also drops a progress request still waiting for the menu.
    startProgressWhenReady = false;
  }

  /**
   * Updates the seek bar and current time once a second while playing
   */
  private Runnable seekUpdater = new Runnable() {
    @Override public final void run() {
      // Posts itself again after 1000 ms only while the service is playing, so it stops on its own
      // after a pause or stop; setupSeekBarAndControls starts it again.
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        } else {
          // A position of -1 means none is known: the bar gets -1, which ProgressBar clamps to its
          // minimum, and the clock reads 0:00.
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekUpdater, 1000);
        }
      }
    }
  };


  /**
   * Save playlist for later appearances.
   */
  private void savePlaylistToService() {
    Intent intent = new Intent("com.callera.nissasabyanfull.Audio560248.PlaylistManager.action.SAVE", null, this, Audio560248_PlaylistManager.class);
    intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", "Audio560248_playlist.json");
    // The list travels through the manager's static loaded-playlist slot rather than in the
    // intent; the SAVE intent only names the file.
    Audio560248_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Ringtone Service Receiver
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.callera.nissasabyanfull.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.callera.nissasabyanfull.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Stores, in this activity's own preferences, the first fully visible row, the player state name
   * and the current index; refreshPlaylistView reads listIndex back to restore the scroll.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // With no fully visible row, as in an empty list, row 0 is stored.
      if (position == -1) {
        position = 0;
      }

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the state is on disk before the calling lifecycle step
          // finishes.
          editor.commit();
        }
      }
    }
  }

  /**
   * Show Shuffle Indicator using shuffle type
   *
   * @param type Playlist shuffle type, either sequential or shuffle
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode type) {
    // SEQUENTIAL tints the icon with activeIconColor and SHUFFLE with normalIconColor; the default
    // branch covers any other value.
    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int theColor = normalIconColor;
      switch (type) {
        case SEQUENTIAL: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          theColor = activeIconColor;
          break;
        }
        case SHUFFLE: {
          theColor = normalIconColor;
          break;
        }
        default: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      shuffleIndicator.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Set Shuffle using type and display Toast with string message
   *
   * @param type Playlist shuffle type, either sequential or shuffle
   * @param shuffleString Message that will appear through the Toast
   */
  private void setShuffleMode(Playlist.ShuffleMode type, String shuffleString) {
    // Shuffle is applied to the shown list and to the service's list. The service's list is
    // shuffled on its own only when it does not share its track list with the shown one, so a
    // shared list is not shuffled twice.
    if (playlist != null) {
      playlist.shuffleMode = type;
      if (type == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = type;

      if (type == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (servicePlaylist.sharesListWith(playlist) == false) {
            servicePlaylist.shuffle();
          }
        } else {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(type);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        // The mode is stored under PLAYLIST_MODE in the shared preferences file, where
        // getSavedShuffleMode reads it back.
        editor.putString("PLAYLIST_MODE", type.name());
        editor.commit();
      }
    }
    if (shuffleString != null && shuffleString.length() > 0) {
      showToast(shuffleString);
    }
  }

  /**
   * A named preferences file, unlike getPreferences, which is tied to the activity's class; the
   * shuffle and repeat modes live here.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.callera.nissasabyanfull.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Prefers the stored value, with SEQUENTIAL when nothing is stored; the playlist, then the
   * service, then SEQUENTIAL are asked only when no preferences object is available.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode type = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      String typeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      // throws IllegalArgumentException if the stored value is not valid
      type = Playlist.ShuffleMode.valueOf(typeString);
    }
    if (type == null) {
      if (playlist != null) {
        type = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          // Query the service directly
          type = audioService.getShuffleMode();
        } else {
          // Nothing else is available
          type = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return type;
  }

  /**
   * Get Saved Repeat Mode Value from preferences
   *
   * @return Repeat mode type as an enum
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    // Same lookup order as getSavedShuffleMode, with OFF as the default under REPEAT_MODE.
    Playlist.RepeatMode type = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      String typeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // throws IllegalArgumentException if the stored value is not valid
      type = Playlist.RepeatMode.valueOf(typeString);
    }
    if (type == null) {
      if (playlist != null) {
        type = playlist.repeatMode;
      } else {
        if (audioService != null) {
          // Query the service directly
          type = audioService.getRepeatMode();
        } else {
          // Nothing else is available
          type = Playlist.RepeatMode.OFF;
        }
      }
    }
    return type;
  }

  /**
   * Update repeat button ui value
   *
   * @param repeatMode Repeat mode type parameter as enum
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    // OFF shows the plain repeat icon tinted with activeIconColor; ONE_TRACK switches to the
    // repeat-one icon in normalIconColor.
    ImageView repeatModeIndicator = findViewById(R.id.indicator_repeat);
    if (repeatModeIndicator != null) {
      int theColor = normalIconColor;
      switch (repeatMode) {
        case OFF: {
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          theColor = activeIconColor;
          break;
        }
        case ONE_TRACK: {
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          break;
        }
        case ALL_TRACKS: {
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
          break;
        }
        default: {
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      repeatModeIndicator.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Set repeat mode for current field of playlist along with update ui and save to preferences
   *
   * @param type Playlist repeat mode 
   * @param repeatString Message to be displayed through toast
   */
  private void setRepeatMode(Playlist.RepeatMode type, String repeatString) {
    // Unlike shuffle, the service gets the mode through setRepeatMode rather than a field on its
    // playlist; the mode is stored under REPEAT_MODE.
    if (audioService != null) {
      audioService.setRepeatMode(type);
    }
    if (playlist != null) {
      playlist.repeatMode = type;
    }
    updateRepeatIndicator(type);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", type.name());
        editor.commit();
      }
    }
    if (repeatString != null && repeatString.length() > 0) {
      showToast(repeatString);
    }
  }

  /**
   * Apply icon and text colors to the player controls
   *
   * @param theToolbarColor The base color, or -1 to take it from the toolbar theme
   */
  private void applyToolbarColors(int theToolbarColor)
  {
    // When -1 is received, take the normal color from the toolbar theme, if there is one.
    if (theToolbarColor == -1) {
      // With a toolbar theme, its text color becomes the normal color; without one normalIconColor
      // keeps its previous value.
      int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        theToolbarColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, toolbarTheme));
        normalIconColor = theToolbarColor;
      }
    } else {
      normalIconColor = theToolbarColor;
    }

    // Make the active color, using the toolbar theme's colors
    activeIconColor = normalIconColor;
    int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      activeIconColor = ThemeAttrs.getIndicatorColor(ThemeAttrs.themedContext(this, toolbarTheme), normalIconColor);
    }

    // apply the colors to the player controls
    ImageView controlIcon = findViewById(R.id.play);
    if (controlIcon != null) {
      controlIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    controlIcon = findViewById(R.id.pause);
    if (controlIcon != null) {
      controlIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(normalIconColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(normalIconColor);
    }
    controlIcon = findViewById(R.id.prev);
    if (controlIcon != null) {
      controlIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    controlIcon = findViewById(R.id.next);
    if (controlIcon != null) {
      controlIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    controlIcon = findViewById(R.id.indicator_shuffle);
    if (controlIcon != null) {
      controlIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    controlIcon = findViewById(R.id.indicator_repeat);
    if (controlIcon != null) {
      controlIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(normalIconColor);
    }
  }

  /**
   * Stop blinking and show the current time view.
   */
  private void showStatusText() {
    // The time view is made visible after the timer stops, because the blink may have left it
    // invisible.
    if (blinkTask == null) {
      return;
    }

    if (currentTimeView != null) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Set Current Time Value in view field
   *
   * @param timeString Time string of current track
   */
  private void setCurrentTime(String timeString) {
    // Looked up on first use; until the controls stub is inflated the lookup finds nothing and the
    // text is dropped.
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  /**
   * Set Total Time of Current track
   *
   * @param totalString String formatted to minutes and seconds
   */
  private void setTotalTime(String totalString) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalString);
    }
  }

  /**
   * Each tick flips the current-time view between visible and invisible; blinkOn holds the
   * visibility the next tick will set.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Check if current service is on this playlist
   *
   * @return true if service is on this playlist, false otherwise
   */
  private boolean isServiceOnThisPlaylist() {
    // isSamePlaylist compares with the service's playlist, which may be null when the service has not
    // been handed one.
    return audioService != null
           && playlist != null
           && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Check if the app may write system settings
   *
   * @return true if writing is allowed
   */
  private boolean canWriteSettings() {
    // Writing system settings needs a separate grant only from Android 6.0 (API 23); earlier
    // versions allow it without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Check if a cached file is present
   *
   * @param fileName Name of the cached file
   * @return true if the file exists
   */
  private boolean cacheFileExists(String fileName) {
    // The cache service maps a stored file name to a full path; a missing service or an empty name
    // counts as no file.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * Hands the given playlist to the service, keeping the service's current track when it plays the same list
   *
   * @param newPlaylist Playlist that replaces the current one
   */
  private void mergeWithServicePlaylist(Playlist newPlaylist) {
    // Example: the service plays X, but its list's index 4 now holds another item; X is found at
    // index 2 of the new list, first as an equal item and then by uri, so the new list's current
    // index becomes 2.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.getDefault();
        if (servicePlaylist.contentEquals(playlist) == false) {
          if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
            // When the service is on some other playlist it is left alone and receives nothing.
            return;
          }
          // The service's index is kept when it still points at the item being played, and is then
          // applied to the new list as it is.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              index = newPlaylist.indexOf(audioItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves the new list's current index
          // unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied even when the contents already match, so rows can show
        // whether the track plays or pauses.
        newPlaylist.playerState = audioService.getState();
      }
      // The service always receives the new playlist here unless the early return above was taken.
      // Resetting startPosition to 0 follows every setPlaylist call in this class.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Start playing a track
   *
   * @param position Position in playlist to start playing the track
   */
  private void playTrackAt(int position) {
    // The playlist's current index moves even without a service, so the row highlight follows the
    // choice; the item itself is read from the adapter at the same position.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePosition(false);

      // The PLAY intent carries the track index; startService delivers it whether or not the
      // service was already running.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.callera.nissasabyanfull.extra.TRACK_INDEX", position);
      startService(intent);

      // Clearing the cached view makes the next setTrackTitle look it up again.
      trackTitleView = null;

      // When the connection has not arrived yet, the activity binds with the same intent and
      // connection and onServiceConnected rebuilds the controls; when bound, they are rebuilt at
      // once.
      if (audioBound == false) {
        audioBindPending = true;
        bindService(intent, audioConnection, Service.BIND_AUTO_CREATE);
        // continued in audioConnection.onServiceConnected()
      } else {
        setupSeekBarAndControls();
      }
    }
  }

  /**
   * Show confirm dialog box with OK and Cancel options
   *
   * @param message Message string to appear in dialog box
   * @param handler onClick method of button options (Cancel and OK)
   * @param cancelListener Called when the dialog is cancelled
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one click handler, which tells them apart by the button constant; back
    // or an outside touch goes to the cancel listener instead.
    AlertDialog alertDialog = new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, handler)
      .setNegativeButton(android.R.string.cancel, handler)
      .setOnCancelListener(cancelListener)
      .create();
    alertDialog.show();
  }

  /**
   * Get the event name for analytics
   *
   * @return string representing name of event ( type + "_event" )
   */
  private static String getEventName() {
    // Lowercases the type name before adding the suffix, giving audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Return Ringtone type name as string value
   *
   * @param ringtoneType Ringtone type as integer
   * @return ringtone type name as string
   */
  private String getRingtoneTypeName(int ringtoneType) {
    // Only the three RingtoneManager types used in this class have names; any other value throws.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        return getString(R.string.ringtone);
      }

      case RingtoneManager.TYPE_NOTIFICATION: {
        return getString(R.string.notification_sound);
      }

      case RingtoneManager.TYPE_ALARM: {
        return getString(R.string.alarm_sound);
      }

      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
  }

  /**
   * Set title of selected track
   *
   * @param title String name of title to be displayed to current view
   */
  private void setTrackTitle(String title) {
    // statusText is written even when the view is missing, so comparisons with the no-track string
    // still work before the controls exist.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Bind player controls to the service state
   */
  private void setupSeekBarAndControls() {
    // The seek bar is looked up again on every call, since onStop clears the field. Without a
    // service on this list the controls go idle: a disabled bar, zero times, the no-track title
    // and the play button.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isServiceOnThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        showStatusText();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      seekBar.setEnabled(true);

      // Duration, position and title are only read from a prepared player; before that the bar
      // stays enabled at 0.
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());

        // The service's title only replaces the shown one when none is shown yet or it reads the
        // no-track text, so an error message stays visible.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int pos = audioService.getCurrentPosition();
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormat.format(pos));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int total = audioService.getDuration();
        if (total != -1) {
          setTotalTime(TimeFormat.format(total));
        } else {
          setTotalTime("0:00");
        }
        // The updater is posted only while playing; from there seekUpdater schedules itself.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      // A new listener is set on each call. It seeks only for user drags while the service is on
      // this list, but updates the clock text for any user drag while a service is bound.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
          if (fromUser) {
            if (audioService != null) {
              if (isServiceOnThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
        }

        @Override public final void onStartTrackingTouch(SeekBar sb) {
        }

        @Override public final void onStopTrackingTouch(SeekBar sb) {
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Update play/pause button ui based on playing state
   *
   * @param isPlaying Playing state, true if playing and false if paused
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Only show the pause button when the service plays this playlist
    if (isPlaying) {
      if (isServiceOnThisPlaylist() == false) {
        isPlaying = false;
      }
    }

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Audio Service Connection Object
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The service is read from the binder's serviceRef; later steps check it for null before
      // using it.
      audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
      audioBound = true;

      setupSeekBarAndControls();

      // Highlight paused state
      if (audioService != null) {
        if (isServiceOnThisPlaylist()) {
          if (audioService.getState() == AudioService.State.Paused) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      }

      // A service holding no list or an empty one is given this list now. A service holding the
      // same playlist keeps its own list object, which replaces the local one and the adapter's,
      // so both share one current index. A different non-empty list in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean mergeLists = false;
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            mergeLists = true;
          }
        } else {
          // need to store it now, so we can auto-play or auto-download instantly
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePosition(false);
        }
        if (mergeLists) {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setResumePosition(false);

          PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }

        // A track asked for by the launching intent wins over the fresh-launch auto-play of track
        // 0. Whichever of this method and refreshPlaylistView first finds both the list and the
        // service uses up the request.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else {
          if (autoPlayPending) {
            playTrackAt(0);
            autoPlayPending = false;
          }
        }
      }

      // The indicators are redrawn from the stored modes now that the controls are set up.
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    // Only audioBound is cleared; audioService and audioBindPending keep their values until onStop
    // or onDestroy.
    @Override public final void onServiceDisconnected(ComponentName className) {
      audioBound = false;
    }
  };

  /**
   * Audio Cache Service Connection Object
   */
  private boolean cacheBound;

  /**
   * Syncs the rows' cache states with the files and the player. It runs when the cache connects
   * and again when a loaded or expanded list replaces the rows, which may come after.
   */
  private void startCacheSync() {
    if (audioCacheService != null) {
      if (cacheSyncTask != null) {
        // cancel(true) marks the old pass, which checks isCancelled between rows, and may
        // interrupt its thread.
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio560248.this;
      // execute runs the pass on AsyncTask's default serial executor, one pass after another.
      cacheSyncTask.execute();
    }
  }

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
      // Cast the IBinder and get AudioCacheService instance
      audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
      cacheBound = true;

      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio560248_cache.dat");
      startCacheSync();
    }

    @Override public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      audioCacheServiceRef = null;
    }
  };


  /**
   * Show Toast text message
   * @param s message to be displayed
   */
  private void showToast(String s) {
    // One Toast is reused, so a new message replaces the one on screen rather than waiting behind
    // it.
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  /**
   * Handle the player control buttons
   * @param v clicked view
   */
  @Override public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        // Play hands the shown list to the service and starts it at the list's current index, or
        // at 0 without a list; the service answers through its state broadcasts.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.callera.nissasabyanfull.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // With the service on this list, skipping is left to the service; otherwise only the shown
        // list's current index moves and the rows are redrawn, without any playback.
        if (isServiceOnThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio560248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isServiceOnThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceType.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio560248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between the two modes, starting from the stored one.
        Playlist.ShuffleMode currentMode = getSavedShuffleMode();
        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
        // step with a toast.
        Playlist.RepeatMode currentMode = getSavedRepeatMode();
        switch (currentMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /**
   * Initial Creation Phase for Audio Activity
   *
   * @param savedInstanceState Previous state, if available
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio560248_activity_title);

    // The player controls sit in a ViewStub that is inflated here, before any control view is
    // looked up; with NO_ID as the inflated id the inflated root keeps the id from its own layout.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);

      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton controlButton = findViewById(R.id.prev);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }
    controlButton = findViewById(R.id.next);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }
    controlButton = findViewById(R.id.indicator_shuffle);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }
    controlButton = findViewById(R.id.indicator_repeat);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }

    // The list view is required here, as it is used at once with no null check.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultTextId == -1) {
      defaultTextId = ResourceLookup.getDefaultId(this);
    }

    boolean gettingTrackInfo = false;
    boolean fromNotification = false;

    // After a recreation the track info dialog state, the title text and the refresh flags are
    // restored; a saved fetch item counts as a track info request in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackItem != null) {
        gettingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Restoring these keeps the refresh action and its progress as they were before the
      // recreation.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play of the first track is set up only for a fresh launch that did not come from a
    // notification.
    autoPlayPending = (savedInstanceState == null && fromNotification == false);

    // When the manager is idle, this screen starts the work itself: expandable lists ask for a
    // saved copy first, fixed ones are built from resources at once. When the manager is busy, the
    // list is left to that job, whose reply PlaylistManagerReceiver handles.
    if (Audio560248_PlaylistManager.isLoadingOrExpanding(this) == false) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio560248_track_types, R.array.Audio560248_track_files);
      if (playlistExpandable) {
        // Try quickly to load a saved playlist
        needRefreshAction = true;
        // The maximum age is 86400000 ms, one day, on a normal start, and 0 while the track info
        // dialog is showing or its data is being fetched.
        long maxAgeMillisecs = ((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
        loadPlaylist(maxAgeMillisecs);
      } else {
        loadPlaylistFromResources();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio560248_track_types, R.array.Audio560248_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio560248_PlaylistManager.isExpanding(this)) {
        showRefreshMenu();
      }
    }

    // The volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes applyToolbarColors take the color from the toolbar theme until onToolbarSwatchReady
    // supplies one.
    applyToolbarColors(-1);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the return from the write-settings screen. If the grant is now in place,
    // the stored request continues with the storage permission step; otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   *  Binds the audio service and registers the broadcast receivers.
   */
  @Override protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The audio bind is guarded by both flags, so a bind already started in playTrackAt or on an
    // earlier start is not repeated; the cache service is bound on every start.
    if (audioBound == false && audioBindPending == false) {
      audioBindPending = true;
      // bindService does not pass this intent to onStartCommand; onServiceConnected finishes the
      // setup once the service connects.
      Intent startIntent = new Intent("com.callera.nissasabyanfull.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Service.BIND_AUTO_CREATE);
      // continued in audioConnection.onServiceConnected()
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Service.BIND_AUTO_CREATE);

    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.callera.nissasabyanfull.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.callera.nissasabyanfull.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.callera.nissasabyanfull.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.callera.nissasabyanfull.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.callera.nissasabyanfull.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.callera.nissasabyanfull.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.callera.nissasabyanfull.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.callera.nissasabyanfull.Audio560248.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
    }

    // The controls start in the idle state until the service connects and is found on this list.
    setupSeekBarAndControls();
  }

  /**
   * Set icon and media controls colors based on the toolbar swatch
   *
   * @param swatchColor Background color for the controls, or -1
   * @param fallBackColor Color for icons and text
   */
  @Override protected void onToolbarSwatchReady(int swatchColor, int fallBackColor)
  {
    // -1 means there is no swatch: the controls' background is left as it is and only the fallback
    // color is applied.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(fallBackColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // An info loader still running is cancelled and the item being fetched is forgotten.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Returning to an expandable list refreshes the ad and picks up the manager's work done while
    // stopped: an EXPANDED status expands again, and a SAVED one reloads the saved copy with the
    // same one-day age limit as onCreate.
    if (playlistExpandable) {
      AdLoader.refresh();

      PlaylistStatus status = Audio560248_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED ) {
          long maxAgeMillis = 86400000L;
          loadPlaylist(maxAgeMillis);
        }
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override protected void onPause() {
    super.onPause();

    // The scroll position and player state are saved on every pause, also before a configuration
    // change.
    savePlaylistState();

    activityPaused = false;
  }

  @Override protected void onStop() {
    super.onStop();

    // An expandable list is saved unless the manager is already saving or expanding, in which case
    // the running job's result is kept.
    if (playlistExpandable) {
      if (Audio560248_PlaylistManager.isSavingOrExpanding(this) == false) {
        savePlaylistToService();
      }
    }
    // cancel the current sync
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // The bind flags are reset together, so onStart binds again next time, also after a bind that
    // never connected.
    if (audioBindPending) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindPending = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Cached views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;

    hideRefreshMenu();
    // the next start's bind blinks again while paused
    blinkTask.stop();
  }

  /**
   * Build the playlist from the track resources and show it
   */
  private void loadPlaylistFromResources() {
    // Builds the fixed list synchronously from the four resource arrays, with the same id string
    // expandPlaylist gives its list and the stored shuffle and repeat modes.
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio560248/playlist_1002231_591227_560248";
    playlistExpander = playlistExpander.fromResources(this, R.array.Audio560248_track_files, R.array.Audio560248_track_titles, R.array.Audio560248_track_descriptions, R.array.Audio560248_track_types);
    playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
    playlistExpander.shuffleMode = getSavedShuffleMode();
    playlistExpander.repeatMode = getSavedRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    playlist = playlistExpander.build();

    refreshPlaylistView();
  }

  /**
   * Refresh the playlist in current view and start a pending auto-play
   */
  private void refreshPlaylistView() {
    // The adapter is created on the first call and afterwards just given the new list; the stored
    // scroll row is restored on every call.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio560248));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int position = settings.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }

    // A pending auto-play starts only when the service is stopped, or paused on another playlist,
    // so a track playing or paused on this list is not interrupted. Once a list and a service are
    // both there, either request is used up whether or not it played.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isServiceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isServiceOnThisPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (autoPlayPending) {
          boolean isServiceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isServiceOnThisPlaylist)) {
            playTrackAt(0);
          }
        } else {
          return;
        }
      }
      autoPlayPending = false;
    }
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    activityPaused = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override protected void onUserLeaveHint() {
  }

  /**
   * Check if device has phone capabilities
   * @return true if device is capable and false if device doesn't have phone service
   */
  private boolean isPhoneCapable() {
    // Phone capability is assumed unless a TelephonyManager reports PHONE_TYPE_NONE, so a device
    // without that system service counts as capable.
    boolean toReturn = true;

    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        toReturn = false;
      }
    }
    return toReturn;
  }

  /**
   * Save current state to the bundle
   *
   * @param savedInstanceState Bundle that stores the state
   */
  @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The item being fetched is saved, so onCreate can treat the fetch as still under way.
    if (gettingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is captured only while it shows; otherwise no offset is written
    // and onCreate restores 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Creates the options menu
   *
   * @param menu Menu to fill
   * @return true if the menu will be displayed
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share action is pinned to the toolbar with its icon, or removed when sharing is
    // disabled.
    if (shareActionEnabled) {
      MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null) {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareAction != null) {
          shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareAction.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set, and a progress request made
    // before the menu existed is applied now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Determines what should happen when each option is selected from menu
   *
   * @param item Menu item that was selected
   * @return true if the selection was handled, false otherwise
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean consumed = false;

    // Share prefers the service's now-playing text plus a shareable uri while a track is prepared;
    // otherwise it builds text from the shown list's current item, and it falls back to the
    // default text when the result is empty.
    if (id == R.id.share) {
      consumed = true;
      String shareText = "";
      if (audioService != null && audioService.isPrepared()) {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false) {
          shareText = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.hasShareableUri()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += audioItem.uri;
        }
      } else {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
      }

      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, ResourceLookup.getText(this, defaultTextId));
      }

      Intent doIntent = new Intent(Intent.ACTION_SEND);
      doIntent.setType("text/plain");
      doIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(doIntent);
    } else if (id == R.id.refresh) {
      consumed = true;

      // The scroll is saved before expanding so the rebuilt list reopens at the same row.
      savePlaylistState();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();
    } else if (id == R.id.goto_current_track) {
      consumed = true;

      if (playlist != null && playlist.getCurrentIndex() != -1) {
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.stop) {
      consumed = true;

      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.repeat_mode_off) {
      // Repeat choices need a playlist; without one the item goes unchanged to the base class.
      if (playlist != null) {
        consumed = true;
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        consumed = true;
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        consumed = true;
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
    }

    if (consumed == false) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Creates the track info dialog (2) and the loading dialog (3)
   *
   * @param id Dialog id
   * @return the created dialog
   */
  @Override protected Dialog onCreateDialog(int id)  {
    switch(id) {
      // Each creation of dialog 2 inflates a fresh track info view, kept in trackInfoView for
      // onPrepareDialog and onSaveInstanceState.
      case 2: {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public final void onClick(DialogInterface dialog, int id) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }

      // Dialog 3 is an indeterminate progress dialog. Cancelling it while a loader runs stops the
      // loader and removes the dialog, so the next show creates it anew.
      case 3: {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return pd;
      }
    }

    return super.onCreateDialog(id);
  }

  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch(id) {
      case 2: {
        // Each of the five sections, artist, album, year, stream info and description, shows its
        // heading, line and text only when its value is not empty; the title always shows, with a
        // fallback string.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
              titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                  ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = trackInfoView.findViewById(R.id.artist_text);
            boolean visible = ((trackInfoArtist != null && trackInfoArtist.length() > 0));
            if (visible) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            visible = ((trackInfoAlbum != null && trackInfoAlbum.length() > 0));
            if (visible) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            visible = ((trackInfoYear != null && trackInfoYear.length() > 0));
            if (visible) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            visible = ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0));
            if (visible) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            visible = ((trackInfoDescription != null && trackInfoDescription.length() > 0));
            if (visible) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            // visible and textView now refer to the description section, the last one set; the
            // saved scroll offset is applied after layout by posting to the scroll view.
            if (visible && textView != null) {
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
      }
      break;

      // Preparing the loading dialog starts the fetch for gettingTrackItem: live streams query
      // stream metadata unless that uri last failed, asset tracks read the asset file and other
      // tracks read their stream. On success each path removes this dialog and shows dialog 2.
      case 3: {
        final AudioItem item = gettingTrackItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              TrackMetadataLoader.Listener listener = new TrackMetadataLoader.Listener() {
                @Override public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                  // A null result marks the uri as failed, so the next request skips the query;
                  // the dialog still opens with the item's own details.
                  if (info == null) {
                    lastBadHtml = item.uri;
                  }
                  showTrackInfo(item, info);
                }
              };
              gettingTrackItem = item;
              TrackMetadataLoader metadataLoader = new TrackMetadataLoader(listener);
              trackInfoTask = metadataLoader;
              metadataLoader.execute(new String[]{item.uri});
              // continued in listener
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            gettingTrackItem = item;
            TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
              @Override public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                // The listener clears the task fields at once but only touches dialogs and fields
                // used by the views through mainHandler, on the UI thread.
                trackInfoTask = null;
                gettingTrackItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override public final void run() {
                      removeDialog(3);
                      // An empty loaded title falls back to the playlist item's title; the stream
                      // info section stays blank for files.
                      trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                      trackInfoArtist = artist;
                      trackInfoAlbum = album;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            };

            if (item.isAsset()) {
              TrackAssetLoader assetLoader = new TrackAssetLoader(listener);
              trackInfoTask = assetLoader;
              try {
                String assetPath = item.uri;
                String prefix = playlist != null ? playlist.trackFolder : null;
                // Asset tracks live under the playlist's track folder when one is set. A dialog
                // restored before the list is loaded again has no folder, and its asset fails.
                if (prefix != null && !"".equals(prefix)) {
                  assetPath = prefix + "/" + assetPath;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                assetLoader.execute(new AssetFileDescriptor[]{afd});
                // continued in listener
              } catch (IOException e) {
                // If the asset cannot be opened, the progress dialog is removed and no info dialog
                // appears.
                e.printStackTrace();
                trackInfoTask = null;

                gettingTrackItem = null;

                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override public final void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            } else {
              TrackStreamLoader streamLoader = new TrackStreamLoader(listener);
              trackInfoTask = streamLoader;
              streamLoader.execute(new String[]{item.uri});
              // continued in listener
            }
          }
        } else {
          // With no item to fetch, the loading dialog is simply removed.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override public final void run() {
                removeDialog(3);
              }
            });
          }
        }
      }
      break;
    }
  }

  /**
   * Check the current shuffle and repeat modes in the options menu
   *
   * @param menu Menu object that will be displayed
   * @return true if the menu is prepared to be displayed, false otherwise
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // The radio items of the shuffle and repeat submenus are checked from the stored modes each
    // time the menu opens.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu modeMenu = menuItem.getSubMenu();
      if (modeMenu != null) {
        int newItemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeItem = modeMenu.findItem(newItemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu modeMenu = menuItem.getSubMenu();
      if (modeMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int newItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF: {
            newItemId = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            newItemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            newItemId = R.id.repeat_mode_all;
            break;
          }
        }
        MenuItem modeItem = modeMenu.findItem(newItemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles results to check permission results
   *
   * @param requestCode Request code for destination action
   * @param permissions Permission state permission string
   * @param grantResults Integer value of granted state
   */
  @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The request code picks the sound type and pendingPermissionTrack the row; a refusal or an
    // empty result sets nothing. The pending fields are cleared for every code, also for codes
    // handed to the base class.
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_REQUEST_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:  {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Show Track Information of selected audio item
   *
   * @param item AudioItem whose info is shown
   * @param info Shoutcast info of the stream, if any
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Clears the task fields at once and changes dialogs and view fields on the UI thread through
    // mainHandler, so it can be called from a loader's listener.
    trackInfoTask = null;
    gettingTrackItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(3);
          String shoutcastText;
          // Without stream info the title is the item's own. With it, the current song title
          // follows after a blank line, and the stream section lists status, listeners, peak,
          // maximum and bitrate on separate lines.
          if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            shoutcastText = "";
          } else {
            String line = System.getProperty("line.separator");
            if (info.getSongTitle().length() <= 0) {
              trackInfoTitle = item.title;
            } else {
              trackInfoTitle = item.title + line + line + info.getSongTitle();
            }
            shoutcastText = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line) + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line + getString(R.string.metadata_peak_listeners, info.peakListeners) + line + getString(R.string.metadata_max_listeners, info.maxListeners) + line + getString(R.string.metadata_bitrate, info.bitrate);
          }
          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          final String url = item.uri;
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(url);
        }
      });
    }
  }

  /**
   * Hides the "getting track info" progress: no loader runs and no item is being fetched any more.
   */
  static void hideTrackInfoProgress(Audio560248 activity) {
    activity.trackInfoTask = null;
    activity.gettingTrackItem = null;
  }

  /**
   * Starts the track info panel at the top for new info; onPrepareDialog restores this scroll.
   */
  static void updateTrackInfoPanel(Audio560248 activity) {
    activity.trackInfoScrollY = 0;
  }

  /**
   * Fills the track info view from the trackInfo fields: showing dialog 2 again runs onPrepareDialog,
   * which binds them. Does nothing while the dialog is not showing.
   */
  static void bindTrackInfoViews(Audio560248 activity) {
    if (activity.showingTrackInfo) activity.showDialog(2);
  }

  /**
   * Determine if the url differs from the last one that failed
   *
   * @param url Url link string
   * @return true if url is new, false otherwise
   */
  private boolean isNewHtml(String url) {
    // A null url is never new, so no query starts for it; any url other than the last failed one
    // is new.
    return (url != null && !url.equals(lastBadHtml));
  }

  /**
   * Load the saved playlist file
   *
   * @param delayIfPlaylistChecked Maximum age of the saved playlist in milliseconds
   */
  private void loadPlaylist(long delayIfPlaylistChecked) {
    // Replies arrive as the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that
    // PlaylistManagerReceiver listens for; the file name is the one savePlaylistToService writes.
    Intent intent = new Intent("com.callera.nissasabyanfull.Audio560248.PlaylistManager.action.LOAD", null, this, Audio560248_PlaylistManager.class);
    intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", "Audio560248_playlist.json");
    // The age limit is passed on as given: onCreate uses 86400000 ms or 0 and onRestart 86400000
    // ms.
    intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.MAX_AGE_MILLISECS", delayIfPlaylistChecked);
    startService(intent);
  }

  /**
   * Expand the playlist from the track resources
   */
  private void expandPlaylist() {
    Context context = getApplicationContext();
    Intent intent = new Intent("com.callera.nissasabyanfull.Audio560248.PlaylistManager.action.EXPAND", null, context, Audio560248_PlaylistManager.class);
    // A list with this screen's id and stored modes, built without the resource tracks, goes into
    // the manager's loaded-playlist slot before the EXPAND request, which names the four resource
    // arrays and asks for a save after expanding.
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio560248/playlist_1002231_591227_560248";
    playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
    playlistExpander.shuffleMode = getSavedShuffleMode();
    playlistExpander.repeatMode = getSavedRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    Audio560248_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
    intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILES_RES_ID", R.array.Audio560248_track_files);
    intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio560248_track_titles);
    intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio560248_track_descriptions);
    intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio560248_track_types);
    intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", "Audio560248_playlist.json");
    intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The refresh progress stays until PLAYLIST_EXPANDED or an expansion error collapses it.
    showRefreshMenu();
  }
}
