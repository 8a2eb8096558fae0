/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService, while an
 * AudioCacheService keeps download state for the same rows. The playlist is either built straight
 * from resource arrays or loaded and expanded by Audio560269_PlaylistManager. The manager's
 * results arrive as local broadcasts and replace the playlist field before it is handed to the
 * service. onStart binds both services and registers the receivers, and onStop undoes both, so the
 * service fields stay null until the first connection arrives. Row context menus can set a track
 * as ringtone, notification or alarm after a write-settings then storage-permission chain, share
 * it, show a track info dialog filled by background loaders, or manage its download.
 */
package com.callera.nissasabyanfull;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.text.format.DateUtils;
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

/**
 * Acts as the click listener for every transport button and as both row listeners of
 * PlaylistAdapter, so taps and long-presses on rows land in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio560269 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when a swatch colour arrives, and painted onto the music
     * controls bar there.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing.
     * updateServiceUi and the receivers compare it with the no_track string to decide whether a
     * new now-playing text may overwrite it. It is saved and restored across recreation.
     */
    private String statusText;

    // Player
    private AudioService audioService;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;

    /**
     * Null until cacheServiceConnection connects. Menu actions that need it fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Started once per cache connection and cancelled in onStop.
     */
    private PlaybackCacheTask cacheTask;

    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset. It stays null until dialog 2 has been created once.
     */
    private View trackInfoView;

    // Scroll
    int trackInfoScrollY;

    /**
     * The title, album, artist, year, ShoutcastInfo text and description fields hold the content
     * of the info dialog. They are written before showDialog(2) and read in onPrepareDialog(2).
     * They round-trip through onSaveInstanceState and onCreate so a recreated activity can show
     * the same dialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    // Loaders
    AudioItem pendingTrackItem;

    /**
     * The loader that is filling the info dialog, or null. Cancelling the progress dialog and
     * onDestroy both cancel it, and the loader callbacks clear it before showing results.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Uri of the last live stream whose metadata lookup returned null or the empty ShoutcastInfo.
     * isNewStatusHtml compares against it so the same stream is not fetched again. It is written
     * from a loader callback, and volatile makes that write visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resources describe a list that the playlist manager must expand. It
     * decides between loading through the manager and building the list in place, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate for a fresh launch not opened from a notification. The first place that can
     * play, the service connection or refreshAdapter, plays track 0 and clears it.
     */
    private boolean autoPlayOnStart;

    private boolean activityRetained;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item from the options menu, or null when the menu has not been built or has no
     * refresh action. showRefreshOption and hideRefreshOption expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that the refresh action should be expanded once the menu exists, because
     * expandPlaylist can run before onCreateOptionsMenu. It is saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely. It becomes true only for
     * an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel clears it. It is
     * saved so that onCreate can tell that fresh list data is needed.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It can be swapped for the service's own instance when both are
     * the same playlist, so index and state changes made by the service are then seen here too.
     */
    private Playlist playlist;

    private PlaybackMonitor playbackMonitor;

    /**
     * The seekbar and the text and button views below are looked up lazily and cached; onStop
     * drops the title view and seekbar so the next start finds them again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 means not looked up yet; onCreate fills it from ResourceLookup once, and the share paths
     * use it for their fallback text.
     */
    int defaultTextId = -1;

    /**
     * Pending sound kind carried across the write-settings screen and the permission dialog, -1
     * when nothing waits. onActivityResult reads it to resume the chain.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Playlist index of the track waiting to be set as a sound, -1 when none. It only has meaning
     * while pendingPermissionRequest is not -1.
     */
    private int pendingTrackIndex = -1;

    // Configuration
    private PlayerType playerType = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Theme
    private int controlColor = -536870913;

    /**
     * Starts with the same value as controlColor; applyToolbarTheme replaces both before the
     * indicators are tinted.
     */
    private int dimmedColor = -536870913;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before any connection exists. onStart uses it to avoid
     * binding twice, playTrackAt sets it when it binds again, and onStop unbinds whenever it is
     * set.
     */
    private boolean serviceBindRequested = false;

    /**
     * These four menu flags and shareActionEnabled start true and are not changed in this class.
     * Each one gates its context menu entry or toolbar action and the matching branch in the
     * selection handlers.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    // UI - Blinking
    private boolean progressVisible = false;

    /**
     * Created when the activity is constructed, so its posts run on the main thread's looper.
     * Loader results and dialog removals go through it.
     */
    private final Handler mainHandler = new Handler();

    // Display
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes priority over
     * autoPlayOnStart and is consumed the first time playback can start.
     */
    private int autoPlayTrackIndex = -1;

    // Service Connection
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs after bindService from onStart or playTrackAt. The service instance comes from the
        // binder's reference and can be null, so the steps below check for it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;
            updateServiceUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty list that isSamePlaylist matches, the
            // service's instance replaces ours so both refer to one object. Otherwise our list is
            // handed to the service. Either way the start position and resume flag are reset so
            // playback begins from the top.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePosition(false);
                }
                // Auto-play fires at most once. An explicit index from the intent wins, otherwise
                // autoPlayOnStart plays track 0, and both are cleared so refreshAdapter will not
                // repeat it.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
            // Indicators are refreshed last, after the list and the service agree on which list is
            // used.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Cache Service Connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache is switched to the shared file and then merged with this screen's own file
            // before the reconcile task starts, so the task reads item states that include both.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio560269_cache.dat");
            // The task reaches the activity through a field set before execute; onStop cancels it.
            cacheTask = new PlaybackCacheTask();
            cacheTask.activity = Audio560269.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playbackMonitor = null;
        }
    };

    // Blink Helper
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        // Each tick shows the current-time text if progressVisible is true and hides it otherwise,
        // then flips the flag. Starting from false, ticks go hidden, shown, hidden, so the text
        // blinks while paused. showProgress stops the timer and forces the text visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (progressVisible) {
                    visibility = View.VISIBLE;
                    currentTimeView.setVisibility(visibility);
                } else {
                    currentTimeView.setVisibility(visibility);
                }
                // Toggle visibility state
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Refreshes the seekbar and current-time text from the service and reschedules itself every
     * 1000 ms only while the service is playing, so it stops by itself on pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String current = TimeFormat.format(currentPosition);
                        setCurrentTimeText(current);
                    } else {
                        seekBar.setProgress(currentPosition);
                        String init = "0:00";
                        setCurrentTimeText(init);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns an empty string when the item is null or has neither a title nor a uri; callers test
     * for that to use a fallback text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Metadata goes into one parenthesised group in the order artist, album, year,
                // skipping empty parts. For title Song, artist Band and year 1999 with no album,
                // the result is Song (Band, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    t += " (";
                    if (hasArtist) {
                        t += artist;
                        if (hasAlbum) {
                            t += ", " + album;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasAlbum) {
                        t += album;
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasYear) {
                        t += year;
                    }
                    t += ")";
                }
                // A shareable uri is appended after a space, so shared text carries the link as
                // well as the title.
                if (item.hasShareableUri()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.uri;
                }
                title = t;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format string.
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    /**
     * permissionRequestCode picks the sound kind (1 ringtone, 2 notification, 3 alarm), and
     * trackIndex is the playlist index of the track. Both are kept in fields, because the
     * grant comes back later in onRequestPermissionsResult and they must survive until then. They
     * are reset to -1 on every path that finishes or gives up.
     */
    private void requestPermissionAndSetSound(int permissionRequestCode, final int trackIndex) {
        this.pendingPermissionRequest = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission, either a rationale is shown first or the system request is
        // made directly. Nothing is set as a sound until the grant comes back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button asks for the permission. Every other way
                            // out clears the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio560269.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code is the sound kind itself, which lets onRequestPermissionsResult map
            // the answer back to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            return;
        }
        // Reached only when storage permission is already held. The switch reads the field set at
        // the top, which equals permissionRequestCode here, and both fields are cleared right
        // after since nothing waits any more.
        switch (pendingPermissionRequest) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list if it is no older than maxAge
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        final Intent intent = new Intent("com.callera.nissasabyanfull.Audio560269.PlaylistManager.action.LOAD", null, this, Audio560269_PlaylistManager.class);
        intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", "Audio560269_playlist.json");
        intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. Artist, album and year are cleared so
     * onPrepareDialog hides those sections, and the description comes from the item.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        String shoutcast;
        // Only real metadata adds a second title line and the status block; null or the empty()
        // instance leaves just the item title and no ShoutcastInfo text.
        if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                // With item title Radio and song title Tune, the dialog title becomes Radio, a
                // blank line, then Tune.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The status block is five lines: online or offline from a non-zero status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            String serverStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
            String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
            shoutcast = serverStatus + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitRate;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata loader callback and for a stream already known to give no data. The
     * work is posted to mainHandler so the dialog changes run on the main thread whichever thread
     * calls; the progress dialog (3) is removed before the info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    fillShoutcastTrackInfo(item, trackInfo);
                    // A new track starts at the top, and showingTrackInfo must be true before
                    // showDialog(2), or onPrepareDialog leaves the views unfilled.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the running lookup and its pending item, as the loader callbacks do before the info
     * dialog is shown.
     */
    static void clearTrackInfo(Audio560269 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    /**
     * The info views are filled from the trackInfo fields in onPrepareDialog(2). Dropping dialog 2
     * makes the next showDialog(2) build and fill them anew from the current fields.
     */
    static void refreshTrackInfoViews(Audio560269 activity) {
        activity.removeDialog(2);
    }

    /**
     * A newly shown track starts at the top of the info dialog.
     */
    static void prepareTrackInfoDialog(Audio560269 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and unknown modes redraw the shuffle icon in the dimmed colour; SHUFFLE only
     * changes the tint to controlColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to our list and to the service's list, persists it under PLAYLIST_MODE and
     * shows the toast if one is given. getShuffleMode reads the stored value back, so the stored
     * mode is what later menus and new lists use.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // If the service's list shares its underlying list with ours, our shuffle above
            // already reordered it, so shuffling again is skipped.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesListWith(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF dims the plain repeat icon, ONE_TRACK switches to the repeat-one icon in controlColor,
     * and ALL_TRACKS shows the plain icon in controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Same order as setShuffleMode: the service first, then our list, the indicator, REPEAT_MODE
     * in the preferences and finally the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        alertDialog.show();
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds our list; in every
     * other case the play button shows. The two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = false;
        if (isPlaying && isPlayingPlaylist()) {
            isPlayingPlaylist = true;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, a file name is given, and the file at the
     * service's path for that name exists on disk.
     */
    private boolean isCachedFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. With lastBadHtml set to stream
     * A, a request for A returns false and one for B returns true; a null uri always returns
     * false.
     */
    private boolean isNewStatusHtml(String uri) {
        boolean isNew = false;
        if (this.lastBadHtml == null) {
            if (uri != null) {
                isNew = true;
            }
        } else if (uri != null && !uri.equals(this.lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * First step of the chain on devices that lack write-settings access. The positive button
     * opens the system write-settings screen for this package with request code 50;
     * onActivityResult then continues with the storage permission step using the saved pending
     * fields.
     */
    private void requestWriteSettingsAndSetSound(int permissionRequestCode, int trackIndex) {
        this.pendingPermissionRequest = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.callera.nissasabyanfull"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the audio service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing when the service or the new list is missing. When the service has no list
        // yet, the new list is simply handed over.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefault();
                // If the service's list already has the same content as ours, the current index is
                // left as it is. Otherwise a list that isSamePlaylist does not match means the
                // service is busy with another list, so it is left alone.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service list's index is trusted only if its item equals the one the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri. For example, index 3 in the old list
                    // becomes index 5 if two tracks were inserted before it.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's player state, which savePlaylistPosition later
                // stores.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast instance is created lazily and reused, its text replaced on each call; null or
     * empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means "take it from the toolbar theme". controlColor becomes the main
     * control colour. dimmedColor starts as the same value and is then dimmed to the theme's
     * secondary text colour, which is used for the off-state indicators.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, themeId));
                this.controlColor = textColor;
            }
        } else {
            this.controlColor = textColor;
        }
        this.dimmedColor = this.controlColor;
        // The theme is looked up again because the first branch reads it only when no text colour
        // was given. The dimmed colour is derived from the theme either way, and stays equal to
        // controlColor when the theme attribute is missing.
        int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.dimmedColor = ThemeAttrs.getIndicatorColor(ThemeAttrs.themedContext(this, themeId), this.controlColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackLabel = findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(this.controlColor);
        }
        TextView timeLabel = findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(this.controlColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        // Both mode indicators get the dimmed colour here; updateShuffleIndicator and
        // updateRepeatIndicator repaint them in controlColor when their mode is on.
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and for ringtones a phone-capable device. Each failure shows a long
     * toast and stops. Only when all pass are the item, its folder and the sound type handed to
     * SetRingtoneService, whose results come back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int position, final int soundType) {
        // Check if external storage is available
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                // An invalid position gives a null item, which leads to the could-not-get-item
                // toast below.
                final AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    // Confirm that we are not going to set a streaming item
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    // A ringtone needs telephony
                    if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.callera.nissasabyanfull.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.callera.nissasabyanfull.SetRingtoneService.AUDIO_FOLDER", playlist.trackFolder);
                    intent.putExtra("com.callera.nissasabyanfull.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // External storage is not mounted
        String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Looks the view up only while the cached field is null.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Our list's current index is set first, even when playback cannot start, so the row highlight
     * follows the tap. Playback needs both an adapter item at the index and a service reference.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePosition(false);
            // The service gets our list before it is started with the index as an extra, so it
            // plays from our list at that position.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callera.nissasabyanfull.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateServiceUi write the new now-playing text,
            // since it overwrites the title whenever that field is null.
            trackTitleView = null;
            // If the binding was lost, the same intent is used to bind again; the connection
            // callback then runs updateServiceUi, so it is not called here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateServiceUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws; setAsSound's
     * callers pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    /**
     * statusText is stored even if the view cannot be found, so the text still survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitleText(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Registers an empty list carrying the stored shuffle and repeat modes as the manager's
     * current playlist, then asks the manager to expand it from the four resource arrays and save
     * the result to the same JSON file. The refresh action is expanded while this runs, and the
     * PLAYLIST_EXPANDED broadcast hands back the list and collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callera.nissasabyanfull.Audio560269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio560269_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio560269/playlist_1002231_591227_560269";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The list itself travels through the static setter, since the intent carries only
        // resource ids, the file name and flags.
        Audio560269_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILES_RES_ID", R.array.Audio560269_track_files);
        intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio560269_track_titles);
        intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio560269_track_descriptions);
        intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio560269_track_types);
        intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", "Audio560269_playlist.json");
        intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshOption();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then scrolls to
     * the row saved under listIndex by savePlaylistPosition.
     */
    void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio560269));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        // Auto-play here never interrupts: it starts only if the service is stopped, or paused on
        // a different list. An index from the intent is consumed even when it does not play, and
        // autoPlayOnStart is cleared after its branch. If the list or the service is still missing
        // nothing is consumed, and onServiceConnected takes over later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayOnStart) {
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Modes live in this named file, separate from the activity-private preferences that hold the
     * list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.callera.nissasabyanfull.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws for a stored name that is not a
     * constant. The list, service and OFF fallbacks are reached only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state and current index. It runs from onPause and before a refresh, so refreshAdapter can
     * restore the scroll position.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service is bound and its list isSamePlaylist ours, whether it is playing,
     * paused or stopped. Most UI updates are gated on it so another list's playback is not drawn
     * on this screen.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (this.audioService != null && this.playlist != null) {
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Below Android M the write-settings access needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Without a TelephonyManager the device counts as capable; otherwise it is capable unless its
     * phone type is NONE. This hides and refuses the ringtone option on devices with no phone
     * radio.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = false;
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        }
        return result;
    }

    /**
     * If the menu item exists its action view is expanded now; otherwise progressWhenReady records
     * the request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshOption() {
        boolean progress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progress = false;
        }
        this.progressWhenReady = progress;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the pending request, so a later menu rebuild does not expand the action again.
     */
    private void hideRefreshOption() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Refreshes the whole control bar from the service. When the service holds our list the
     * seekbar is enabled and, once the player is prepared, set to the duration and position, with
     * the 1000 ms updater scheduled while playing. Otherwise everything resets to 0:00 and the
     * no_track title, and the rows are redrawn.
     */
    private void updateServiceUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the view was not
                    // cached yet, no text is known, or the shown text is no_track, so an error
                    // message set by the receiver is kept. For example, after playTrackAt nulls
                    // the view, the new track's text is written here.
                    if (this.trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    } else if (this.statusText == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    } else if (this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String position = "0:00";
                    // -1 from the service means no position yet and shows 0 and 0:00; a duration
                    // of -1 likewise shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        position = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(position);
                    int totalTime = audioService.getDuration();
                    String total = "0:00";
                    if (totalTime != -1) {
                        total = TimeFormat.format(totalTime);
                    }
                    setTotalTimeText(total);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service still holds our list; the time text follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String position = TimeFormat.format(progress);
                            setCurrentTimeText(position);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            // showProgress stops any pause blinking so the reset 0:00 stays visible.
            showProgress();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list is passed through the manager's static setter, since the intent names only the
     * target file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callera.nissasabyanfull.Audio560269.PlaylistManager.action.SAVE", null, this, Audio560269_PlaylistManager.class);
        intent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", "Audio560269_playlist.json");
        Audio560269_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Does nothing until the current-time view has been cached.
     */
    private void showProgress() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView's no-position value, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action code and its item id as the track position, which
     * onContextItemSelected decodes. The info entry appears only for a non-null item and the
     * ringtone entry only on phone-capable devices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio560269_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSetSound. With
     * access granted and a request still pending, the chain continues into the storage permission
     * step; without access the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSetSound(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands our list to the service and starts it at our list's current index, or at
            // 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playTrackIndex = 0;
                    if (playlist != null) {
                        playTrackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.callera.nissasabyanfull.extra.TRACK_INDEX", playTrackIndex);
                    intent.putExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds our list, prev and next are sent to it. Otherwise only
                // our list moves and the rows are redrawn, without starting playback; with no list
                // a toast reports it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for
                // each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For
                // example, a tap while ONE_TRACK is stored sets ALL_TRACKS and shows the
                // repeating-all toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. Groups 1 to 3 start the sound
     * chain, taking the write-settings step first when that access is missing; 4 shares and 6
     * opens track info, while 11 to 19 act on the download and playback of that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // trackEvent marks the actions that start playback; it only triggers the analytics
            // name lookups after the switch.
            boolean trackEvent = false;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetSound(1, trackIndex);
                        } else {
                            requestWriteSettingsAndSetSound(1, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetSound(2, trackIndex);
                        } else {
                            requestWriteSettingsAndSetSound(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetSound(3, trackIndex);
                        } else {
                            requestWriteSettingsAndSetSound(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    // When no text could be built, a default resource text, looked
                                    // up by defaultTextId, is shared instead.
                                    shareText = getString(R.string.listening_to, ResourceLookup.getText(this, defaultTextId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        // The item is parked in pendingTrackItem and the progress dialog is shown;
                        // onPrepareDialog(3) picks it up and starts the matching loader.
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        // Download-then-play: a PLAY intent for this track, carrying the playlist
                        // id, the manager prefix and a PendingIntent that reloads the saved list,
                        // is wrapped in a PendingIntent and handed to the cache service as the
                        // autoplay action.
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            String title = cacheItem.title;
                            Intent playIntent = new Intent("com.callera.nissasabyanfull.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.callera.nissasabyanfull.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYLIST_MANAGER_PREFIX", Audio560269_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.callera.nissasabyanfull.extra.TITLE", title);
                            }
                            Intent pmIntent = Audio560269_PlaylistManager.createLoadIntent(this, "Audio560269_playlist.json");
                            playIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pmIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // When the cache service is bound the download starts directly;
                                // otherwise a DOWNLOAD intent with the same uri, the autoplay flag
                                // and the PendingIntent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(cacheItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent autoPlayIntent = new Intent("com.callera.nissasabyanfull.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    autoPlayIntent.putExtra("com.callera.nissasabyanfull.extra.FROM_URI", cacheItem.uri);
                                    autoPlayIntent.putExtra("com.callera.nissasabyanfull.extra.AUTOPLAY", true);
                                    autoPlayIntent.putExtra("com.callera.nissasabyanfull.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(autoPlayIntent);
                                }
                                trackEvent = true;
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Caches the item selected
                    if (playlist != null) {
                        AudioItem saveItem = playlist.getItem(trackIndex);
                        // Save-only download: same checks as above, but the item is only queued,
                        // with autoplay false when it goes through an intent.
                        if (saveItem != null && saveItem.isDownloadable() && !saveItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(saveItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.callera.nissasabyanfull.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.callera.nissasabyanfull.extra.FROM_URI", saveItem.uri);
                                cacheIntent.putExtra("com.callera.nissasabyanfull.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the case falls through to
                // the generic handled result.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(trackIndex);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    trackEvent = true;
                    break;
                case 16:
                    // Pause Playback
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the track is the current one of the list
                        // the service holds; a long-press on any other row does nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumePosition(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop Playback
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumePosition(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playbackReset = false;
                        // Restart from the beginning: the current track is sought to 0 and its
                        // stored progress cleared. For any other track only the stored progress is
                        // cleared, which needs the cache service. The rows are then redrawn.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumePosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            playbackReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            playbackReset = true;
                        }
                        if (playbackReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Removes cached file
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if (deleteItem != null) {
                            // Deleting goes through the bound service, or through a DELETE intent
                            // when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(deleteItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.callera.nissasabyanfull.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.callera.nissasabyanfull.extra.FROM_URI", deleteItem.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (trackEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            // Any recognised group returns true, also when its checks failed and nothing happened.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, then restores the info-dialog and title state, then decides how the
     * playlist is obtained, and finally applies theme colours. Services are bound in onStart, not
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean restoredShowingTrackInfo = false;
        boolean gettingTrackInfo = false;
        boolean fromNotification = false;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio560269_activity_title);
        // The controls come from a stub; if inflation yields null the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated controls from being replaced.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout is expected to contain the recycler, since later code uses recyclerView
        // directly.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTextId == -1) {
            this.defaultTextId = ResourceLookup.getDefaultId(this);
        }
        // Restores the values written by onSaveInstanceState under the same keys. A restored
        // pendingTrackItem means a lookup was running, and onPrepareDialog(3) uses it to start a
        // loader again.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The local is reused here: autoPlayOnStart becomes true only for a fresh launch with no
        // saved state that did not come from a notification. A rotation or a notification tap
        // therefore never starts playback on its own.
        if (savedInstanceState != null || fromNotification) {
            restoredShowingTrackInfo = false;
        } else {
            restoredShowingTrackInfo = true;
        }
        this.autoPlayOnStart = restoredShowingTrackInfo;
        // If the manager is already loading or expanding, no new request is made and its broadcast
        // delivers the list. The expandable flags are recomputed only on a fresh launch, since
        // saved state already holds them.
        if (Audio560269_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio560269_track_types, R.array.Audio560269_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio560269_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        } else {
            // An expandable list is loaded from the saved JSON through the manager, and
            // needRefreshAction makes the menu offer refresh.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio560269_track_types, R.array.Audio560269_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long cacheMilliSecs;
                // While track info is showing or being fetched, 0 forces a fresh load. Otherwise a
                // saved list up to one day old is accepted.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    cacheMilliSecs = 0;
                } else {
                    cacheMilliSecs = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistWithMaxAge(cacheMilliSecs);
            } else {
                // A fixed list is built straight from the four resource arrays with the stored
                // modes, so it is ready at once without a manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio560269/playlist_1002231_591227_560269";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio560269_track_files, R.array.Audio560269_track_titles,
                        R.array.Audio560269_track_descriptions, R.array.Audio560269_track_types);
                playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Theme colours are applied now; onToolbarSwatchReady applies them again when a swatch
        // colour arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 is the track info dialog. Both ways of closing it clear showingTrackInfo,
            // so it is not treated as open after recreation.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            // Dialog 3 is the indeterminate progress shown while a loader runs. Cancelling it
            // stops the loader, drops the pending item and removes the dialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon, or removed when disabled.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. A request made before the menu
        // existed is replayed here through showRefreshOption.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshOption();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The running loader is cancelled and the references dropped, so callbacks arriving later find
     * nothing pending.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Scrolls to our list's current index, or toasts when there is none.
                    this.layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text when the player is prepared
                // and the text is not no_track, plus the playing item's shareable uri. Otherwise
                // it is built from our list's current item, and if both give nothing the default
                // resource text is used.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += shareItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceLookup.getText(this, this.defaultTextId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh so refreshAdapter can restore it
                // once the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat options need a list; shuffle options work without one and then only store
                // the mode.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled above go to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saving on pause keeps the scroll position and current track even if the process is later
     * killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        this.activityRetained = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
     * loader for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set, which callers do right before
            // showDialog(2).
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    textView.setText(title);
                }
                // Each optional section (artist, album, year, ShoutcastInfo text, description)
                // shows its heading, divider and text only when its value is non-empty, and hides
                // all three otherwise. Live streams therefore show only title, status and
                // description.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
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
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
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
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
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
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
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
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the text
                        // has been laid out, so a restored dialog returns to where it was.
                        ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == 3) {
            // Live streams use the metadata loader unless this uri was the last one to give
            // nothing, in which case the dialog opens at once with empty info. Assets use the
            // asset loader and other items the stream loader, both reporting through tagListener.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewStatusHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        TrackMetadataLoader.Listener metadataListener = new TrackMetadataLoader.Listener() {

                            @Override
                            public final void onShoutcastInfoLoaded(ShoutcastInfo metadata) {
                                // remember a page that gave no info so it isn't fetched again
                                if (metadata == null || metadata == ShoutcastInfo.empty()) lastBadHtml = trackItem.uri;
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        TrackMetadataLoader metadataLoader = new TrackMetadataLoader(metadataListener);
                        this.trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                TrackInfoLoader.Listener tagListener = new TrackInfoLoader.Listener() {

                    @Override
                    public final void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        pendingTrackItem = null;
                        trackInfoTask = null;
                        removeDialog(3);
                        // A missing title falls back to the item title; album, artist and year are
                        // used as given, and empty ones are hidden by the section rules above.
                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (trackItem.isAsset()) {
                    TrackAssetLoader trackAssetLoader = new TrackAssetLoader(tagListener);
                    this.trackInfoTask = trackAssetLoader;
                    try {
                        String fileName = trackItem.uri;
                        String folder = this.playlist != null ? this.playlist.trackFolder : null;
                        // Assets live under the list folder when one is set; a dialog restored
                        // before the list is loaded again has no folder, and its asset fails.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        trackAssetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                TrackStreamLoader trackStreamLoader = new TrackStreamLoader(tagListener);
                this.trackInfoTask = trackStreamLoader;
                trackStreamLoader.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item there is nothing to load, so the progress dialog is removed,
            // again in a posted step.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1–3 match the sound kinds set in requestPermissionAndSetSound.
     * pendingTrackIndex is the track to set. The pending state is cleared whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array counts as a refusal, and nothing is set.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists: the ad is refreshed and the manager's last status decides what
     * happens. An EXPANDED status expands again, and a SAVED status reloads the saved list if it
     * is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistManagerStatus = Audio560269_PlaylistManager.readStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistManagerStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate, including LastBad7Html as written. The scroll
     * offset is read from the live view only while the info dialog is showing; otherwise it is not
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binding runs once per started period: serviceBindRequested stays set until onStop unbinds.
     * Both services are bound together, and each receiver is registered only if its field is null,
     * matching the unregistering in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.callera.nissasabyanfull.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callera.nissasabyanfull.broadcast.STATE_CHANGED");
            filter.addAction("com.callera.nissasabyanfull.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callera.nissasabyanfull.broadcast.POSITION_CHANGED");
            filter.addAction("com.callera.nissasabyanfull.broadcast.TRACK_CHANGED");
            filter.addAction("com.callera.nissasabyanfull.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callera.nissasabyanfull.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callera.nissasabyanfull.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callera.nissasabyanfull.Audio560269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callera.nissasabyanfull.Audio560269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callera.nissasabyanfull.Audio560269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callera.nissasabyanfull.Audio560269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callera.nissasabyanfull.Audio560269.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        if (this.cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
        }
        // Draws the controls from whatever service reference is held now; onServiceConnected draws
        // them again once bound.
        updateServiceUi();
    }

    @Override
    protected void onStop() {
        // An expandable list is saved unless the manager is already saving or expanding it.
        super.onStop();
        if (this.playlistExpandable && !Audio560269_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The reconcile task is cancelled; its loops check isCancelled between items.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Also a bind that never connected is undone, so the next start binds again.
        if (this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            unbindService(this.cacheServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the refresh action
        // is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshOption();
        // the next start's bind blinks again while paused
        this.blinkHelper.stop();
    }

    /**
     * -1 means no swatch colour, so the controls keep their background; a textColor of -1 makes
     * applyToolbarTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callera.nissasabyanfull.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callera.nissasabyanfull.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded list replaces ours and gets the
     * stored modes, NOT_LOADED starts an expansion, and the ERROR action only collapses the
     * refresh action for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callera.nissasabyanfull.Audio560269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on the old list is decided before playlist is replaced,
                // since afterwards the comparison would be against the new list. A service with no
                // list counts as matching.
                boolean replacedMatchingPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    replacedMatchingPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio560269_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is saved back at once; the expanded path skips this because
                    // the expand request already asked for saving after expanding.
                    savePlaylist();
                    if (replacedMatchingPlaylist) {
                        // Update playlist on audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceUi();
                    // A paused service on this list restarts the blinking time display.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.callera.nissasabyanfull.Audio560269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.callera.nissasabyanfull.Audio560269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacedMatchingPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    replacedMatchingPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio560269_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (replacedMatchingPlaylist) {
                        // Update playlist on audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshOption();
                return;
            }
            if (!"com.callera.nissasabyanfull.Audio560269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callera.nissasabyanfull.Audio560269.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.callera.nissasabyanfull.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshOption();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for AudioCacheService's status broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A row's download state changed, so the rows are redrawn to show it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service holds our
     * list; for any other list the broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            String message;
            if ("com.callera.nissasabyanfull.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callera.nissasabyanfull.extra.STATE");
                intent.getIntExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a State name.
                AudioService.State newState = AudioService.State.valueOf(state);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            message = audioService.getNowPlayingText();
                            setTrackTitleText(message);
                        }
                        updatePlayPauseButtons(true);
                        showProgress();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the seekbar resets and a real title is blanked, while no_track is
                    // left as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showProgress();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateServiceUi();
                        updatePlayPauseButtons(true);
                        showProgress();
                        break;
                    // Paused keeps the position but blinks it until a later Preparing, Playing or
                    // Stopped state calls showProgress.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the playing row shows its
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callera.nissasabyanfull.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seekbar and time text without asking the service.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.callera.nissasabyanfull.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.callera.nissasabyanfull.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.callera.nissasabyanfull.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and a real title is showing, so a stopped player keeps an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.callera.nissasabyanfull.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callera.nissasabyanfull.broadcast.ERROR".equals(action)) {
                // Error messages replace the title, and updateServiceUi then leaves them, since
                // the text is neither null nor no_track.
                message = intent.getStringExtra("com.callera.nissasabyanfull.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class PlaybackCacheTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; the task reads the activity's list and both
         * services through it.
         */
        Audio560269 activity;

        /**
         * Returns whether any cache item changed, so onPostExecute redraws the rows only then.
         * Nothing is changed unless both a list and the cache service exist.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // isOnline gates whether a cached file counts as usable, and isDownloadAllowed
                // gates re-queuing of queued downloads.
                boolean networkCacheAvailable = NetworkState.isOnline();
                boolean networkQueueAvailable = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another list is playing, an empty item stands in for the current one,
                    // so matches is never true and no item here keeps a live state.
                    AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = this.activity.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A downloaded item keeps its flag only while online with its file
                                // present; otherwise the flag is cleared. An item in state
                                // DOWNLOADED without the flag gets the flag when its file is
                                // there, or is reset to NONE. For example, a cached file removed
                                // from storage turns its row back to not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(networkCacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    if (networkCacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.ItemState itemState = cacheItem.state;
                                // Queued items are enqueued again when downloads are allowed.
                                // Items marked PLAYING or STREAMING that are not the current item
                                // of the service's list are set to STOPPED.
                                if (networkQueueAvailable && itemState == CacheItem.ItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.ItemState.PLAYING || itemState == CacheItem.ItemState.STREAMING) && (!playingPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.ItemState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current item of the service's list gets STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED while paused; in
                            // any other player state it is skipped and keeps its stored state.
                            if (playingPlaylist && isCurrentItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.ItemState state;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.audioCacheService;
                                        state = CacheItem.ItemState.STREAMING;
                                    } else {
                                        audioCacheService = this.activity.audioCacheService;
                                        state = CacheItem.ItemState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.audioCacheService;
                                    state = CacheItem.ItemState.PAUSED;
                                }
                                audioCacheService.setItemState(uri, state);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, with the same rules
                    // as above; items with no cache entry or nothing to correct are skipped.
                    int total = this.activity.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (networkCacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkCacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task never redraws; otherwise the rows are refreshed only when something
         * changed and the recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshAdapter = (Boolean) result;
            if (!isCancelled() && refreshAdapter && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
