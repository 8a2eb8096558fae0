/*
 * Shows one playlist of audio tracks in a RecyclerView and drives its playback through a bound
 * AudioService, keeping a transport bar (play, pause, previous, next, seek bar, time labels,
 * shuffle and repeat indicators) in step with the service. onStart binds the player and cache
 * services and registers four local broadcast receivers; onStop saves the playlist and undoes all
 * of that, so most live state here exists only between those two calls. The playlist is either
 * built directly from resource arrays or, when it is expandable, loaded and expanded by a playlist
 * manager service whose broadcasts hand the result back through a static slot on that manager.
 * Per-track context menu items set a track as ringtone, notification or alarm sound after
 * permission round trips, share it, show a track info dialog filled by background loaders, and
 * manage cache downloads. Shuffle and repeat modes persist in shared preferences and are applied
 * to each playlist the manager hands back.
 */
package com.callera.nissasabyanfull;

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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own listener for three things: clicks on the transport buttons (onClick),
 * taps on playlist rows (onItemClick) and building the long-press menu of a row
 * (onCreateItemContextMenu). PlaylistAdapter receives this object in those roles when refreshList
 * creates it.
 */
public class Audio560237 extends AndromoActivity
            implements View.OnClickListener,
                       PlaylistAdapter.ItemClickListener,
                       PlaylistAdapter.ContextMenuListener
{
    /**
     * Starting value for both lightTint and activeTint. applyToolbarTheme replaces them as soon as
     * the toolbar theme or swatch colors are known.
     */
    private static final int LIGHT_TINT = 0xDFFFFFFF;   // off-white tint

    // request codes for setting sounds and for the write settings screen
    private static final int AUDIO_SET_RINGTONE_REQUEST_CODE = 1;
    private static final int AUDIO_SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int AUDIO_SET_ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * onActivityResult acts only on this code, so it must stay distinct from the three sound
     * request codes. Those three go to ActivityCompat.requestPermissions, and
     * onRequestPermissionsResult switches on them.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // sound types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // dialog IDs
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs created by showDialog. onCreateDialog builds the dialog for each
     * id and onPrepareDialog fills it. Showing this waiting dialog is what starts the track info
     * fetch.
     */
    static final int WAIT_FOR_TRACK_INFO_DIALOG = 3;

    /**
     * Needed before SetRingtoneService is asked to copy a track. setSoundWithPermission checks it
     * at run time and requests it if it is missing.
     */
    private static final String WRITE_EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Each key must match on
     * both sides, or the restored value silently falls back to the Bundle default (null, false or
     * 0).
     */
    private static final String STATUS_TEXT_STATE = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_STATE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";

    private static final String TRACK_INFO_DIALOG_STATE = "ShowingTrackInfo";
    /**
     * Keeps the uri of a live stream whose Shoutcast fetch came back empty. Because it survives
     * recreation, that stream is not fetched again after a rotation.
     */
    private static final String LAST_FETCHED_HTML_STATE = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it whether the up navigation target exists.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Last non -1 swatch color received in onToolbarSwatchReady. It is also painted as the
     * background of the music control bar.
     */
    private int    toolbarSwatchColor;

    // saved status to display when service is reconnected
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected. It is null before the first connection and
     * after onDestroy, so almost every use below checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is null while its receiver is unregistered. onStart registers only the
     * null ones and onStop unregisters them and sets them back to null, so each receiver is
     * registered at most once per start.
     */
    private AudioServiceReceiver stateReceiver;
    /**
     * Set from the result of bindService in onStart, then set again in onServiceConnected. onStop
     * unbinds only while this flag is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop. This keeps a
     * background pass from writing cache state after the activity has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    // display track info in a dialog
    int        trackInfoScrollY;
    /**
     * These fields outlive the dialog. They are filled by fillTrackInfo or the loader listener,
     * saved in onSaveInstanceState and restored in onCreate, so a recreated activity shows the
     * same text.
     */
    String     trackInfoTitle;
    String     trackInfoAlbum;
    String     trackInfoArtist;
    String     trackInfoYear;
    String     trackInfoShoutcast;
    String     trackInfoDescription;

    // fetching track info
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, if any. Cancelling the waiting dialog and onDestroy both cancel
     * it and set it to null. showTrackInfo and the listener clear it when a result arrives.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Compared against by isNewHtml before a live stream's Shoutcast info is fetched. It is
     * written from the loader's listener callback and saved in the instance state.
     */
    volatile String  lastFetchedHtml;

    /**
     * True when the track resources can be expanded by the playlist manager service. This decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean    playlistExpandable;  // whether the playlist can be expanded
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is
     * consumed (reset to false) by the first place that starts playback: onServiceConnected or
     * refreshList.
     */
    private boolean    autoPlayPending;     // true when we should start playing the list
    /**
     * Set when the system asks to retain a non-configuration instance and cleared in onPause.
     */
    private boolean    retainingInstance;

    // playlist display
    protected RecyclerView recyclerView;
    /**
     * refreshList scrolls it to the saved row, savePlaylistPosition reads the first fully visible
     * row from it, and the go-to-current-track menu item scrolls it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh menu item only when refreshNeeded was true at menu creation; otherwise it
     * is null. start and stop of the refresh progress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    // true if we need to show progress when action bar becomes available
    private boolean progressWhenReady;

    /**
     * Saved with the instance state. onCreateOptionsMenu removes the refresh item when this is
     * false.
     */
    private boolean    refreshNeeded;       // whether the user needs to be able to trigger a refresh of the list
    /**
     * True from the moment the info dialog is shown until its OK button or cancel. It is saved so
     * a recreated activity knows the dialog was up.
     */
    boolean    showingTrackInfo;

    // the playlist for this collection of items
    private Playlist   playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaybackMonitor playbackMonitor;

    // progress bar updating for audio items
    private SeekBar currentPositionBar;
    /**
     * Looked up lazily through the getters below and kept afterwards. The blink timer and
     * stopBlinking work on currentTimeView directly.
     */
    private TextView  currentTimeView;
    private TextView  totalTimeView;
    private TextView  trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not looked up yet. onCreate fills it from ResourceLookup, and the share paths use
     * it for the fallback text when a track has nothing to describe.
     */
    int     defaultTextId = -1;

    /**
     * Carry a sound request across the asynchronous permission dialog and the write-settings
     * screen, whose callbacks receive only a request code. -1 in both means nothing is pending.
     */
    private int    pendingRequestCode = -1;
    private int    pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // toast that we can reuse
    private Toast toast = null;

    // color used for tinting the transport controls
    private int lightTint = LIGHT_TINT;

    // color used for tinting the shuffle and repeat indicators
    private int activeTint = LIGHT_TINT;

    /**
     * Tracks a live connection. bindRequested below covers the time between the bindService call
     * and onServiceConnected, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    // if true, intent to bind to service is running
    private boolean bindRequested = false;

    /**
     * Each flag controls whether its item is added in onCreateItemContextMenu and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each blink tick, so the time view alternates between visible and invisible while
     * paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread. Loader results use it to touch dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display as seen in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is cleared
     * once onServiceConnected or refreshList has acted on it.
     */
    private int autoPlayTrack = -1;  // index of track to autoplay

    /**
     * Connection to the player service. On connect it settles which Playlist object both sides use
     * and then performs any autoplay that onCreate set up.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder gives a reference to the service, and the result may be null. Every use
            // of audioService below therefore checks it.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is settled, so the controls reflect the service's own state
            // even when the service is playing another playlist.
            refreshPlaybackControls();   // get initial playback state from service
            // A paused track of this playlist makes the current time blink, the same as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases. If the service holds a non-empty playlist that is this one, the
                // activity adopts the service's object so both share current index and state. If
                // it holds a different non-empty playlist, nothing changes and that playback goes
                // on. If it holds nothing or an empty list, it receives the local playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service playlist, which keeps the current playback state
                        playlist = servicePlaylist;
                        // Each hand-off of a playlist to the service in this class resets the
                        // service's start position to 0 and its resume flag to false.
                        audioService.startPosition = 0;
                        audioService.setResumePosition(false);

                        // change the adapter's playlist and refresh screen
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter must see the adopted object too, or the rows would show the
                        // index of the replaced local list.
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // nothing yet, or empty playlist, so give the service the local playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePosition(false);
                }

                // An explicit track from the intent wins over a plain pending autoplay, which
                // starts at track 0. Both are cleared after use, so a later reconnect does not
                // restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }
            // The indicators show the stored preference values, not the playlist's fields.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    // service connection for cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The sync task below reads this field, so it must be set before the task starts.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file first and then merges this activity's own cache file
            // into it. The sync task starts only after both calls, so it works on the merged
            // entries.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio560237_cache.dat");

            // The task reaches the activity only through this field, which doInBackground
            // dereferences at once. It must therefore be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio560237.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Leaves audioCacheService as it was; code that uses it checks only for null.
            playbackMonitor = null;
        }
    };

    // blinking timer toggles the current time view on and off while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily elsewhere. Until then a tick does nothing and
            // blinkVisible does not change.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after it is applied. The first tick after a stop, with the flag
                // false, hides the time, and the next tick shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current time once a second while the service plays. It posts
     * itself again through the seek bar, so the chain ends on the first tick where the service is
     * not playing. refreshPlaybackControls starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            int currentPosition;

            // Both can be null between onStop and the next refresh, which also ends the chain.
            if (audioService == null) return;
            if (currentPositionBar == null) return;

            currentPosition = audioService.getCurrentPosition();

            // -1 from the service means no position is known yet. The label then shows "0:00"
            // instead of a formatted time.
            if (currentPosition != -1) {
                currentPositionBar.setProgress(currentPosition);

                // update the current time
                setCurrentTimeText(TimeFormat.format(currentPosition));
            }
            else {
                currentPositionBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            // see if we need to keep scanning
            if (audioService.isPlaying()) {
                // wait 1 second before updating again
                currentPositionBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the "listening to" text for an item: its title with album, artist and year,
     * followed by its URL when that can be shared, or only the URL when there is no title.
     * @param item the track to describe
     * @return the share text
     */
    private String describeTrack(AudioItem item){
        // The result is built up in textDescription. Empty means there is nothing to describe.
        String textDescription = "";

        if (item != null) {
            String title = item.title;
            // A title is required for the detailed form; without one, only the uri is used,
            // further below.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty, so a blank string is
                // treated like a missing one.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String trackInfo = "";
                // Parts are joined with ", " in the order album, artist, year. Example: title
                // "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". With
                // none of the three, the title stands alone without parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";

                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) trackInfo += ", " + artist;
                        if (hasYear) trackInfo += ", " + year;
                    }
                    else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) trackInfo += ", " + year;
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }
                else {
                    trackInfo = title;
                }

                // Whether the uri is shareable is decided by the item itself. A shareable uri is
                // appended after one space.
                if (item.hasShareableUri()) {
                    if (trackInfo.length() > 0) trackInfo += " ";
                    trackInfo += item.uri;
                }

                textDescription = trackInfo;
            }
            else {
                // Without a title the uri is used even when hasShareableUri would refuse it; null
                // or empty leaves the result empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    textDescription = item.uri;
                }
            }
        }

        // With nothing to name the result is empty, so the callers fall back to a default text.
        return textDescription.length() == 0 ? "" : getString(R.string.listening_to, textDescription);
    }

    /**
     * Stores the request and track before any check, because the permission callbacks receive only
     * the request code. If storage permission is missing it shows a rationale or asks directly and
     * returns, leaving the pending values for onRequestPermissionsResult. If permission is held,
     * it maps the request code to a sound type, calls setAsSound and clears the pending values.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                WRITE_EXTERNAL_STORAGE_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    WRITE_EXTERNAL_STORAGE_PERMISSION)) {

                // The rationale dialog asks again only on OK. Cancel, any other button and a
                // back-press all drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE :
                                        // Uses the stored code, not the parameter; both hold the
                                        // same value at this point.
                                        ActivityCompat.requestPermissions(Audio560237.this,
                                                new String[]{WRITE_EXTERNAL_STORAGE_PERMISSION}, pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE :
                                    default :
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns with the request still pending; the dialog's listeners or
                // onRequestPermissionsResult finish it.
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE_PERMISSION}, requestCode);
            // onRequestPermissionsResult receives this code and reads pendingTrackIndex to know
            // which track to set.
            return;
        }

        // Permission has already been granted
        switch (requestCode) {
            case AUDIO_SET_RINGTONE_REQUEST_CODE:
                setAsSound(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case AUDIO_SET_NOTIFICATION_SOUND_REQUEST_CODE:
                setAsSound(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case AUDIO_SET_ALARM_SOUND_REQUEST_CODE:
                setAsSound(trackIndex, RINGTONE_TYPE_ALARM);
                break;
        }

        // Also reached with a code outside the three cases; the request is then dropped with no
        // effect.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Load the playlist file asynchronously using a service
    private void loadPlaylistFile(long maxAgeMillis) {
        // The manager answers through a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast,
        // which PlaylistManagerReceiver handles. NOT_LOADED leads on to expandPlaylist.
        Intent collectionIntent = new Intent("com.callera.nissasabyanfull.Audio560237.PlaylistManager.action.LOAD", null, this, Audio560237_PlaylistManager.class);
        collectionIntent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", "Audio560237_playlist.json");
        // The largest file age the manager is asked to accept, passed through unchanged from the
        // caller.
        collectionIntent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(collectionIntent);
    }

    // fill in the track info dialog fields from the item and its Shoutcast info (if any)
    private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
        // Fills the fields that onPrepareDialog shows. Artist, album and year are set empty, so
        // those rows are hidden for this kind of result.
        String shoutcastInfoString;
        // The empty result is recognised by reference against the instance ShoutcastInfo.empty()
        // returns, so any other instance counts as real data.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // The platform line separator joins the title parts and the Shoutcast lines.
            String separator = System.getProperty("line.separator");
            // A non-empty stream song title goes below the item title after one blank line.
            // Example: item "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                    trackItem.title + separator + separator + shoutcastInfo.getSongTitle() :
                    trackItem.title;

            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners, bitrate. Any non-zero status counts as online.
            shoutcastInfoString = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            // no Shoutcast track info - set title only
            trackInfoTitle = trackItem.title;
            shoutcastInfoString = "";
        }

        trackInfoShoutcast = shoutcastInfoString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item and not from the stream, for both branches.
        trackInfoDescription = trackItem.description;
    }

    /**
     * Final step of a fetch, called from the loader listeners. It clears the loader and the
     * pending item at once, so a later cancel or state save does not see a fetch still running,
     * and then does the dialog work on the main thread.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The waiting dialog is removed, not just dismissed, so the next fetch builds
                    // it fresh through onCreateDialog.
                    removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);

                    fillTrackInfo(trackItem, shoutcastInfo);

                    // A new dialog starts at the top; only a restored dialog keeps a saved scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields filled just above
                    // into the views.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    // the fetch is over: forget the loader and the pending item, as the loader callbacks do
    static void hideTrackInfoProgress(Audio560237 activity) {
        // Same clearing as at the start of showTrackInfo, so a state save after this point stores
        // no pending fetch.
        activity.trackInfoLoader = null;
        activity.pendingTrackItem = null;
    }

    // a newly shown track starts the info panel at the top, as the loader callbacks do
    static void updateTrackInfoPanel(Audio560237 activity) {
        activity.trackInfoScrollY = 0;
    }

    // onPrepareDialog binds the info views to the fields; showDialog prepares a showing dialog again
    static void bindTrackInfoViews(Audio560237 activity) {
        if (activity.showingTrackInfo) activity.showDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Picks icon and tint from the mode. SEQUENTIAL sets the shuffle icon with activeTint. SHUFFLE
     * keeps the current icon with lightTint. Any other value sets the icon with activeTint and
     * returns early. activeTint equals lightTint unless the toolbar theme supplies an indicator
     * color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int tint;

            switch (mode) {
                case SEQUENTIAL :
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
                case SHUFFLE :
                    tint = lightTint;
                    break;
                default :
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode in four places: the local playlist, the service's playlist, the
     * indicator and the stored preference, then shows the optional message. Example: turning
     * shuffle on while the service plays a separate copy of this list shuffles both lists, each
     * once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        // set current mode for the playlist
        if (playlist != null) {
            // The mode field is set first so the playlist's shuffle already works under the new
            // mode.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // set mode for playlist currently being played (if any)
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        // Changes the playlist the service is actually playing, which may belong to another
        // activity.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // only shuffle if the service doesn't share this playlist, which was shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the two playlists share one underlying list, it was already shuffled above; a
                // second shuffle would reorder it again. With no local playlist, the service's
                // list is shuffled.
                if (playlist != null ? !servicePlaylist.sharesListWith(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the indicator
        updateShuffleIndicator(mode);

        // save as preference
        SharedPreferences preferences = getModePreferences();
        // getShuffleMode reads the same key, so the menu check marks and the indicator follow this
        // value after a restart.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        // if there's a message to show, show it now
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Same pattern as the shuffle indicator. OFF shows the repeat icon with activeTint. ONE_TRACK
     * shows the repeat-one icon with lightTint. ALL_TRACKS shows the repeat icon with lightTint.
     * Any other value shows the repeat icon with activeTint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int tint;

            switch (mode) {
                case OFF :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;
                case ONE_TRACK :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = lightTint;
                    break;
                case ALL_TRACKS :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    tint = lightTint;
                    break;
                default :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat mode goes to the service through its setter instead of through its
     * playlist. The local playlist only keeps its own field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        // set current mode for the service and playlist
        if (audioService != null) audioService.setRepeatMode(mode);

        if (playlist != null) playlist.repeatMode = mode;

        // update the indicator
        updateRepeatIndicator(mode);

        // save as preference
        SharedPreferences preferences = getModePreferences();
        // Stored under the key that getRepeatMode reads, so the mode outlives the activity.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // if there's a message to show, show it now
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Show a confirm / cancel dialog
     * @param message text of the dialog
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id. The cancel
        // listener covers back-press and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show the pause button while this playlist is playing, the play button otherwise
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when the service is playing and is playing this playlist.
        // While another playlist plays, this screen shows the play button.
        boolean showPause = playing && isPlayingThisPlaylist();

        // Button lookups are cached; the fields stay null until the control bar has been inflated.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) playButton.setVisibility(View.VISIBLE);
            else playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // true if a cached file with this name exists locally
    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service maps that name to.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private boolean isNewHtml(String url) {
        // A null uri counts as not new, so no fetch is started for it.
        return url != null && !url.equals(lastFetchedHtml);
    }

    /**
     * On API 23 and later, changing system sounds needs the special write-settings access, granted
     * on a system screen. Confirming opens that screen for this package, and onActivityResult
     * resumes the pending request when access is granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE :
                            // Opens the per-app write-settings screen; the package uri selects
                            // this app on it.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.callera.nissasabyanfull"));
                            // The result comes back to onActivityResult under
                            // WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        case Dialog.BUTTON_NEGATIVE :
                        default :
                            // Declining drops the request, so no stale track index stays pending.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // hand a newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service while keeping the track the
        // service is on. Both callers set the playlist field to the new list before calling, so
        // playlist and newPlaylist are the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            // If the service holds no playlist yet, the new one is handed over with no index or
            // state to carry across.
            if (currentServicePlaylist != null) {
                Playlist.getDefault();
                // If the service's list has the same content as the new one, its index already
                // fits and no remapping is done.
                if (!currentServicePlaylist.contentEquals(playlist)) {
                    // A different playlist in the service is left playing; the new one is not
                    // handed over.
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the item at that index is still the
                    // item the service reports as current.
                    int newIndex = currentServicePlaylist.getCurrentIndex();
                    // When that check fails, the current item is looked up in the new list: by
                    // item first, then by uri. Example: a track moved from index 3 to 5 by a
                    // re-expansion is found at 5, and 5 becomes the new current index.
                    if (newIndex == -1 || !AudioItem.areEqual(currentServicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // try to match the item first, then its URL
                            newIndex = newPlaylist.indexOf(currentTrack);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            // With no current item there is nothing to find, and the invalid index
                            // leaves the new list's own current index as it was.
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Reached even when the content was equal, so the new list always reports the
                // service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so a loaded list is given to an idle
            // service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing up.
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // tint the transport controls; -1 takes the text color of the toolbar theme
    private void applyToolbarTheme(int textTint) {
        // -1 asks for the text color of the toolbar theme. If there is no toolbar theme, lightTint
        // keeps its earlier value. Called with -1 from onCreate and with the swatch text color
        // from onToolbarSwatchReady.
        if (textTint == -1) {
            int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                textTint = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, toolbarThemeId));
                lightTint = textTint;
            }
        } else lightTint = textTint;

        // Indicators start from the light tint and change to the theme's indicator color when a
        // toolbar theme exists. If activeTint equals lightTint, the shuffle and repeat indicators
        // look the same in every mode.
        activeTint = lightTint;

        int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            activeTint = ThemeAttrs.getIndicatorColor(ThemeAttrs.themedContext(this, toolbarThemeId), lightTint);
        }

        // Each view is looked up by id and skipped when missing, so a layout without some controls
        // still works.
        ImageView playIconView = findViewById(R.id.play);
        if (playIconView != null) {
            playIconView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIconView = findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(lightTint);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(lightTint);
        }
        ImageView prevIconView = findViewById(R.id.prev);
        if (prevIconView != null) {
            prevIconView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIconView = findViewById(R.id.next);
        if (nextIconView != null) {
            nextIconView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }
        // the mode indicators use activeTint rather than lightTint
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(lightTint);
        }
    }

    /**
     * Runs the checks in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and a cellular radio when the target is the ringtone. Each failure shows a long
     * toast and returns. Only when all pass is SetRingtoneService started.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType)
    {
        // check to see if we can save the sound here - if we can't,
        // tell the user and give up
        String state = Environment.getExternalStorageState();
        // The copied sound needs external storage; any state other than mounted, including
        // read-only, is refused.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem listItem = null;
                // An invalid index leaves listItem null, which leads to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(trackIndex)) {
                    listItem = playlist.getItem(trackIndex);
                }

                if (listItem != null)
                {
                    // bail if this is a live stream - they can't be copied.
                    if (listItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds are allowed without
                    // it.
                    if (!hasCellularRadio() && ringtoneType == RINGTONE_TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's track folder and the sound
                    // type. Its result comes back as RINGTONE_SET or ERROR broadcasts to
                    // SetRingtoneReceiver.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.callera.nissasabyanfull.SetRingtoneService.AUDIO_ITEM", listItem);
                    serviceIntent.putExtra("com.callera.nissasabyanfull.SetRingtoneService.AUDIO_FOLDER", playlist.trackFolder);
                    serviceIntent.putExtra("com.callera.nissasabyanfull.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // no playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // no external storage
        String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                                            getSoundTypeName(ringtoneType));
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up on first use and cached. onStop clears the title and seek bar caches but leaves
     * this one.
     */
    private TextView getTotalTimeTextView() {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    private void setTotalTimeText(String text) {
        TextView timeView = getTotalTimeTextView();
        if (timeView != null) timeView.setText(text);
    }

    // play the track at this index, handing the playlist to the service
    private void playTrackAt(int trackIndex) {
        // The local playlist's current index moves even if the service is missing, so the row
        // highlight follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, so an index that the displayed list does not have does
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = adapter != null ? adapter.getItem(trackIndex) : null;

        if (currentTrack != null && audioService != null) {
            // The whole local playlist goes to the service before the play command, so the service
            // plays this list from the chosen track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePosition(false);

            // The action and class come from the bound service, so the command reaches that same
            // service through startService.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.callera.nissasabyanfull.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing the cached title view makes refreshPlaybackControls fetch the now-playing
            // text again for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Binding with the play intent; onServiceConnected then refreshes the controls, so
                // the direct refresh below is skipped.
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackControls();
        }
    }

    private TextView getCurrentTimeTextView() {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    private void setCurrentTimeText(String text) {
        TextView timeView = getCurrentTimeTextView();
        if (timeView != null) timeView.setText(text);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the display name used in the error toasts of setAsSound. It throws
     * IllegalArgumentException for anything but the three sound type constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private TextView getTrackTitleTextView() {
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        return trackTitleView;
    }

    private void setTrackTitle(String title) {
        // The text is kept even before the view exists. refreshPlaybackControls and the
        // state-change handling compare it with the "no track" string, and onSaveInstanceState
        // stores it.
        statusText = title;   // save in case of loss of connection to service

        TextView titleView = getTrackTitleTextView();
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Ask the playlist manager service to expand the playlist from the track resources
     */
    private void expandPlaylist() {
        // The expand result comes back as PLAYLIST_EXPANDED, or as ERROR with an ERROR_EXPANDING
        // status, to PlaylistManagerReceiver, which stops the spinner started below.
        Intent collectionIntent = new Intent("com.callera.nissasabyanfull.Audio560237.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio560237_PlaylistManager.class);

        // The expander builds the starting playlist with the current modes and this class as
        // owner, and it is parked in the manager's static slot before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist onCreate builds straight from resources, so both paths produce a
        // list with the same identity.
        expander.id = "Audio560237/playlist_1002231_591227_560237";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio560237_PlaylistManager.setLoadedPlaylist(expander.build());

        // Four parallel resource arrays describe the tracks: files, titles, descriptions and
        // types.
        collectionIntent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILES_RES_ID", R.array.Audio560237_track_files);
        collectionIntent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio560237_track_titles);
        collectionIntent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio560237_track_descriptions);
        collectionIntent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio560237_track_types);
        collectionIntent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", "Audio560237_playlist.json");
        // The manager is told to save after expanding, so the next start can load the file instead
        // of expanding again.
        collectionIntent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(collectionIntent);

        // Progress starts right away, or later through progressWhenReady if the menu does not
        // exist yet.
        startRefreshProgress();
    }

    private void refreshList() {
        // Without the list view there is nothing to show and no autoplay is tried.
        if (recyclerView == null) return;

        // The first call creates the adapter; later calls give the existing adapter the current
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio560237));
        } else {
            // change the adapter's playlist and refresh screen
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // restore the list to the last position the user viewed
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // "listIndex" is written by savePlaylistPosition; 0 scrolls to the top when nothing was
        // saved.
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and a bound service; without them the flags stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another playlist. A track paused on this same playlist is left
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track is cleared whether or not it was played, so it is tried only
                // once.
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay there is nothing to do, and the flag is already
                // false.
                if (!autoPlayPending) return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            // Playback is attempted once; after a check, the pending flag is cleared in both
            // branches.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getModePreferences() {
        // A named preferences file, separate from the activity-private getPreferences file that
        // holds the list position.
        return getSharedPreferences("com.callera.nissasabyanfull.AudioActivity", Context.MODE_PRIVATE);
    }

    // Manage playlist repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        // null stands for "not read". It is replaced by the stored name, by the playlist's mode,
        // by the service's mode, or by OFF, in that order.
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            // OFF is the default when nothing is stored. valueOf throws IllegalArgumentException
            // for a stored name that is not a RepeatMode constant.
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        // The fallback chain is used only when no preferences object was obtained.
        if (mode == null) {
            // default to current playlist mode
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    // Manage playlist shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        // Same fallback chain as getRepeatMode, with SEQUENTIAL as the last default.
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            // SEQUENTIAL is the default when nothing is stored; the stored name must be a
            // ShuffleMode constant for valueOf to succeed.
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            // default to current playlist mode
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Save the current list index (the top item in the visible part of the list) and the
     * playlist state so we can restore to the current screen on startup
     */
    private void savePlaylistPosition() {
        // Without a layout manager nothing is saved, including the playlist fields.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example in an empty list or one with no row fully shown, is stored
            // as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            // The activity-private preferences file; refreshList reads "listIndex" from it.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playlist.playerState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // true if the service is playing this activity's playlist
    private boolean isPlayingThisPlaylist() {
        // Identity is decided by Playlist.isSamePlaylist, which is given the service's playlist
        // even when that is null.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install, so only newer versions need
        // the system screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Determine whether the device has cellular radio
     *
     * @return true if device has cellular radio
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio, so only a device reporting
        // PHONE_TYPE_NONE is treated as lacking one.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Start the progress indicator on the Refresh menu item, or remember to start it
     * once the menu item is available.
     */
    private void startRefreshProgress() {
        boolean pending;

        // Expanding the refresh item's action view shows the spinner in the toolbar.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }

        // When the menu does not exist yet, the flag is left set; onCreateOptionsMenu starts the
        // spinner once the item exists. The flag is saved with the instance state.
        progressWhenReady = pending;
    }

    /**
     * Returns the seek bar and current time to zero when playback stops. The seek bar is looked up
     * if onStop had cleared it.
     */
    private void resetPlaybackPosition() {
        if (currentPositionBar == null) {
            currentPositionBar = findViewById(R.id.seekbar);
        }
        if (currentPositionBar != null) {
            currentPositionBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu does not
     * start the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refresh the transport controls according to current state
     */
    private void refreshPlaybackControls()
    {
        // Looked up again on each call, since onStop clears the field and the view may have been
        // recreated.
        currentPositionBar = findViewById(R.id.seekbar);

        if (currentPositionBar != null) {
            // Idle form: nothing to show while the service is missing or playing another playlist.
            // The bar is disabled and zeroed, the title says "no track", and the rows are redrawn
            // so no row stays marked as playing.
            if (audioService == null || !isPlayingThisPlaylist()) {

                currentPositionBar.setEnabled(false);
                currentPositionBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // recyclerView is set in onCreate, before any call to this method from onStart or
                // the receivers.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {

                // The bar stays enabled but at zero while the track is still preparing.
                currentPositionBar.setEnabled(true);
                // Duration and position are asked for only once the track is prepared; the max is
                // the duration, so progress values are in the same units.
                if (audioService.isPrepared()) {
                    // set the max for the SeekBar only if we can query the duration
                    currentPositionBar.setMax(audioService.getDuration());

                    // if the title hasn't been set yet, grab it
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position yet; it shows as zero.
                    int currentPosition = audioService.getCurrentPosition();
                    String formattedPosition;

                    // set the current slider value
                    if (currentPosition != -1) {
                        currentPositionBar.setProgress(currentPosition);
                        formattedPosition = TimeFormat.format(currentPosition);
                    }
                    else {
                        currentPositionBar.setProgress(0);
                        formattedPosition = "0:00";
                    }
                    setCurrentTimeText(formattedPosition);

                    // A duration of -1 shows as "0:00" in the total time label.
                    int currentTotalTime = audioService.getDuration();
                    String formattedTotalTime = (currentTotalTime != -1) ? TimeFormat.format(currentTotalTime) : "0:00";
                    setTotalTimeText(formattedTotalTime);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater; it stops by itself when playback
                        // stops.
                        currentPositionBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    currentPositionBar.setProgress(0);
                }

                // If the user has moved the slider, update playback position
                currentPositionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // The listener is set again on each refresh of this branch; only one can be
                    // attached, so the newest replaces the older one.
                    @Override
                    public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        // Only user drags are handled; progress set by the updater or by
                        // broadcasts reports fromUser as false.
                        if (fromUser && audioService != null) {
                            // A drag seeks only while this playlist plays, but the time label
                            // follows the thumb either way.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // update current time in view
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seek) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seek) {}
                });

                // set button state according to whether service is playing
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is parked in the manager's static slot, and the manager saves it to the same
     * JSON file that loadPlaylistFile reads. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent collectionIntent = new Intent("com.callera.nissasabyanfull.Audio560237.PlaylistManager.action.SAVE", null, this, Audio560237_PlaylistManager.class);
        collectionIntent.putExtra("com.callera.nissasabyanfull.PlaylistManager.extra.FILENAME", "Audio560237_playlist.json");

        Audio560237_PlaylistManager.setLoadedPlaylist(playlist);
        startService(collectionIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the current time view has been looked up. Once stopped, the time is
        // left visible rather than in whatever phase the blink was in.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored preferences, so they show the modes the next playlist will
     * receive.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // called when a playlist item is clicked in the RecyclerView
    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index from the adapter is ignored.
        if (trackIndex < 0) return;
        playTrackAt(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item encodes its action as the group id (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 track info) and the list index as the item id. onContextItemSelected decodes both from the
     * chosen item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        // No menu items are added for an index outside the playlist, so the menu opens empty.
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem currentItem = playlist.getItem(listIndex);

            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                // Track info is offered only for an existing item; a null item gets the generic
                // header and no info entry.
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // setting a ringtone is only offered on devices with a cell radio
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title resource, also used as the toolbar title in onCreate.
        return getString(R.string.Audio560237_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that can act as this screen's parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false;  }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker does the lookup, given this activity and the "material"
        // argument.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            // The write-settings screen returns no useful result code, so access is checked again
            // directly.
            if (canWriteSettings()) {
                // Both values must still be set; a declined or already-finished request is not
                // resumed. Resuming goes through setSoundWithPermission, which may still ask for
                // storage permission.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Access was not granted, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // play, pause, and stop the player in response to UI button presses
    @Override
    public void onClick(View v) {
        // A null view is treated like a view without an id, so the click is ignored.
        int id = v != null ? v.getId() : View.NO_ID;

        if (id != View.NO_ID) {
            if (id == R.id.play) {
                // Play hands the whole local playlist to the service and starts at the list's
                // current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.callera.nissasabyanfull.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 goes with both play commands from this screen.
                    serviceIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the service even when it is playing another playlist.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous goes to the service only while it plays this playlist. Otherwise only
                // the local current index moves, and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    // move the local playlist's current item
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist;
                // otherwise the local list moves with a manual advance.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    // move the local playlist's current item
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL, each with its own toast.
                boolean shuffle = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);

                // The stored mode decides the toggle, so it matches the indicator even if the
                // playlist's own field differs.
                setShuffleMode(shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                        shuffle ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // cycle through OFF, ONE_TRACK, and ALL_TRACKS
                switch (getRepeatMode()) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Decodes the group id and item id set by onCreateItemContextMenu. Item id -1 goes to the
     * superclass. Known groups that fail a check break out and still return true, so the menu
     * counts as handled; only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      // The item id is the playlist index of the row the menu was opened on.
      int trackIndex = item.getItemId();
      if (trackIndex != -1) {
          int groupId = item.getGroupId();

          switch (groupId) {
            case 1:   // Ringtone
                if (ringtoneEnabled) {
                    // Without write-settings access the system screen is visited first;
                    // onActivityResult then continues into the permission check.
                    if (canWriteSettings()) {
                        setSoundWithPermission(AUDIO_SET_RINGTONE_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(AUDIO_SET_RINGTONE_REQUEST_CODE, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:   // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(AUDIO_SET_NOTIFICATION_SOUND_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(AUDIO_SET_NOTIFICATION_SOUND_REQUEST_CODE, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:   // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(AUDIO_SET_ALARM_SOUND_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(AUDIO_SET_ALARM_SOUND_REQUEST_CODE, trackIndex);
                    }
                    return true;
                }
                break;

            case 4:   // share
                // Share sends plain text through a chooser-less ACTION_SEND to any app that takes
                // it.
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        // playlist.getItem is called with the raw id, so any range handling is left to
                        // Playlist.
                        AudioItem currentItem = playlist.getItem(trackIndex);

                        if (currentItem != null) {
                            String shareText = describeTrack(currentItem);

                            // An item with no title and no uri still shares the "listening to"
                            // text with the app's default text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ResourceLookup.getText(this, defaultTextId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Sets the pending item before showDialog, because onPrepareDialog of the waiting
            // dialog reads it to start the fetch.
            case 6:   // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(WAIT_FOR_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Download-and-play: builds a play command for AudioService and gives it to the cache
            // service, which starts playback once the file is downloaded.
            case 11:  // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // Only items the item itself calls downloadable, and not live streams,
                    // qualify; otherwise nothing happens and the menu still counts as handled.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching, and so
                        // replacing, an earlier one that has an equal intent.
                        int requestCode = IdGenerator.next();
                        String title = trackItem.title;

                        // The play command carries the track index, player type 0, playlist id,
                        // the manager's action prefix and the title when there is one.
                        Intent playIntent = new Intent("com.callera.nissasabyanfull.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.callera.nissasabyanfull.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio560237_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.callera.nissasabyanfull.extra.TITLE", title);
                        }
                        // A PendingIntent that reloads the saved playlist file goes along, under
                        // its own fresh request code.
                        Intent loadIntent = Audio560237_PlaylistManager.createLoadIntent(this,
                                "Audio560237_playlist.json");
                        playIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The failure toast shows, and the menu still counts as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download directly; otherwise a DOWNLOAD
                        // intent with autoplay set and the play intent starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.callera.nissasabyanfull.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.callera.nissasabyanfull.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.callera.nissasabyanfull.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.callera.nissasabyanfull.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:  // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // Plain download: same eligibility as download-and-play, queued without
                    // autoplay.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.callera.nissasabyanfull.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.callera.nissasabyanfull.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.callera.nissasabyanfull.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:  // cancel download
                // Cancelling needs a bound cache service; there is no intent path for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:  // play
                // Both group ids mean play, through the same path as a row tap.
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:  // pause
                // Pause acts only when the service plays this playlist and this row is its current
                // track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:  // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Restarts a track from zero. For the track now playing it also seeks the service to
            // 0; for any other track only the stored progress in the cache is reset. The rows are
            // redrawn so the progress display changes.
            case 18:  // play from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    // The redraw needs an adapter; without one the method falls through to return
                    // true anyway.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:  // delete download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the cache service with the item's uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.callera.nissasabyanfull.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.callera.nissasabyanfull.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default :
                // Unknown group ids are left to the superclass.
                return super.onContextItemSelected(item);
          }
          return true;
      }
      else return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * saved state, reads autoplay extras, then either asks the manager for the playlist or builds
     * it from resources. Finally it fixes the volume stream, loads the banner and applies toolbar
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The four receivers registered in onStart use this manager, so broadcasts reach them only
        // from within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio560237_activity_title);

        // show the control bar
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub fills the music_controls slot with the control bar layout; the button lookups
        // that follow need it inflated.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's id off the inflated view. The control bar keeps the
            // music_controls id that onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) stub.setVisibility(View.GONE);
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
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // Row content changes do not change the list's own size, so layout is not redone for each
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; a value kept from earlier is not looked up again.
        if (defaultTextId == -1) defaultTextId = ResourceLookup.getDefaultId(this);

        // Restore any state which had been saved
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A dialog on screen before recreation counts as track info being restored.
            restoringTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_STATE);
            showingTrackInfo = restoringTrackInfo;

            lastFetchedHtml = savedInstanceState.getString(LAST_FETCHED_HTML_STATE);
            // A fetch that was running when the state was saved is restarted, because the waiting
            // dialog is prepared again with this item.
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            if (pendingTrackItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // 0 when no scroll was saved, that is when the dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);

            // The saved title is shown at once; the service connection may replace it.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the intent has no explicit track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay is for fresh launches only: a recreated activity or one opened from the
        // playback notification keeps the current playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; its broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Audio560237_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist goes through the manager; a fixed one is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio560237_track_types, R.array.Audio560237_track_files);
            if (playlistExpandable) {
                // Enables the refresh menu item for the expandable list.
                refreshNeeded = true;

                // load the saved playlist; ignore its age while track info is being shown
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Built from the four track arrays with the stored modes and no manager round
                // trip, then shown at once. refreshNeeded stays false, so the refresh item is
                // removed from the menu.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio560237/playlist_1002231_591227_560237";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio560237_track_files,
                        R.array.Audio560237_track_titles,
                        R.array.Audio560237_track_descriptions,
                        R.array.Audio560237_track_types);
                trackExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();

                // show the list
                refreshList();
            }
        }
        else
        {
            // Without saved state the flags would be false, so they are computed here; with saved
            // state they were restored above.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio560237_track_types, R.array.Audio560237_track_files);
            }

            // A running expansion shows its spinner again on the new screen.
            if (Audio560237_PlaylistManager.isExpanding(this)) {
                // if we're in the midst of expanding, show that again
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the contentAdLayout view.
        AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Uses the toolbar theme's text color until onToolbarSwatchReady supplies real swatch
        // colors.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG :
                // Kept in a field so onPrepareDialog and onSaveInstanceState can find its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Closing the dialog either way clears the flag, so a later
                                    // state save does not restore it.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;

            case WAIT_FOR_TRACK_INFO_DIALOG :
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since a fetch does not report progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    // Cancelling stops a running loader and forgets its item.
                                    // Without a running loader the dialog just closes.
                                    if (trackInfoLoader != null)
                                    {
                                        trackInfoLoader.cancel(true);
                                        trackInfoLoader = null;
                                        pendingTrackItem = null;

                                        // Removed rather than kept, so the next fetch gets a fresh
                                        // dialog through onCreateDialog.
                                        removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
                                    }
                                }
                            }
                );
                dialog = progressDialog;
                break;

            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        // The refresh item exists only for an expandable playlist. A spinner that was requested
        // before the menu existed starts here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again after the superclass's delayed-ad handling.
        super.onDelayedAdLoad();
        AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its result does not arrive for a destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        // Dropped so callbacks arriving after this point find no service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Respond to user picking an action from menu if any
     *
     * @param item item which the user selected
     * @return true if we took action, otherwise the result of the superclass
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items whose case does not set this are also passed to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track :
              // Scrolls to the current track when there is one; -1 means none and shows a toast
              // instead.
              if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPosition(playlist.getCurrentIndex());
              else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              handled = true;
              break;

            // The list position is saved first; refreshList reads it back when the expand result
            // arrives and scrolls the new list there.
            case R.id.refresh :
              // save the current list position so we can restore it when the expand completes
              savePlaylistPosition();

              expandPlaylist();

              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              handled = true;
              break;

            // The repeat items need a playlist; without one they fall through to the superclass.
            // No toast is shown from this menu.
            case R.id.repeat_mode_all :
              if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
              }
              break;

            case R.id.repeat_mode_off :
              if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
              }
              break;

            case R.id.repeat_mode_single :
              if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
              }
              break;

            case R.id.share : {
              // Share text is built from the service when it has a prepared track: the now-playing
              // text unless it is the "no track" text, then the shareable uri. Otherwise it comes
              // from the local current track.
              String shareText = "";

              // The service's track is used even if it belongs to another playlist.
              if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                  if (shareText.length() > 0) shareText += " ";
                  shareText += currentItem.uri;
                }
              }
              else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
              }
              // Empty text falls back to "listening to" with the app's default text, so something
              // is always shared.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ResourceLookup.getText(this, defaultTextId));
              }

              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              startActivity(shareIntent);
              handled = true;
              break;
            }

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off :
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
              break;

            case R.id.shuffle_mode_on :
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
              break;

            // Stop is sent even when the service plays another playlist.
            case R.id.stop :
              if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              }
              handled = true;
              break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on each pause, so a return to this screen scrolls back to it.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // onPrepareDialog runs each time showDialog is called for an id. For the info dialog it
        // binds the text fields; for the waiting dialog it starts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG : {
                // Nothing is bound after the dialog was closed, or before its view was inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the "no title" text.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                    // Each optional row (artist, album, year, Shoutcast, description) has a
                    // heading, a divider line and a text view. All three are shown only for
                    // non-empty text and hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // need to do this after the text is entered in the text field
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted, so the scroll happens after the new text has been laid
                                // out; before that, the restored offset could be beyond the
                                // content.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case WAIT_FOR_TRACK_INFO_DIALOG: {
                // The item set by the context menu or restored from saved state.
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem != null)
                {
                    // Live streams get Shoutcast metadata; other tracks get tag data from an asset
                    // or a stream.
                    if (trackItem.type.isLiveStream())
                    {
                        // fetch the Shoutcast info unless this page already failed
                        if (isNewHtml(trackItem.uri))
                        {
                            // Kept pending, so a state save during the fetch restarts it after
                            // recreation.
                            pendingTrackItem = trackItem;
                            TrackMetadataLoader metadataLoader = new TrackMetadataLoader(
                                new TrackMetadataLoader.Listener() {
                                    @Override
                                    public void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo) {
                                        // remember a page that gave no info so it isn't fetched again
                                        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                            // An empty or null result marks this uri, so opening
                                            // its info again skips the fetch.
                                            lastFetchedHtml = trackItem.uri;
                                        }
                                        // showTrackInfo posts to the main thread, so it is safe to
                                        // call from this callback.
                                        showTrackInfo(trackItem, shoutcastInfo);
                                    }
                                });
                            trackInfoLoader = metadataLoader;
                            // Runs asynchronously; the waiting dialog stays up until showTrackInfo
                            // removes it.
                            metadataLoader.execute(new String[]{trackItem.uri});
                            return;
                        }
                        // A stream that already failed shows its info at once, with no Shoutcast
                        // section.
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrackItem = trackItem;
                    // One listener serves both the asset and the stream loader. It fills the
                    // fields straight from the loaded tags.
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);

                            // An empty loaded title falls back to the playlist item's title.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            // Description and an empty Shoutcast section come from the item, as in
                            // fillTrackInfo.
                            trackInfoDescription = trackItem.description;

                            // A new result starts at the top of the dialog.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };

                    // Bundled assets are read through a file descriptor; anything else is read
                    // from its uri as a stream.
                    if (trackItem.isAsset()) {
                        TrackAssetLoader assetLoader = new TrackAssetLoader(listener);
                        trackInfoLoader = assetLoader;

                        try {
                            String assetName = trackItem.uri;
                            String folder = playlist != null ? playlist.trackFolder : null;
                            // Assets are opened from the playlist's track folder when one is set
                            // (none in a dialog restored before the list is loaded again).
                            // Example: folder "tracks" and name "a.mp3" gives "tracks/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, which leads to the catch below.
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            // On failure the info is shown without tag data instead of leaving the
                            // waiting dialog up.
                            ex.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    TrackStreamLoader streamLoader = new TrackStreamLoader(listener);
                    trackInfoLoader = streamLoader;
                    streamLoader.execute(new String[]{trackItem.uri});
                    return;
                }

                // No pending item, for example after the fetch already finished, so the waiting
                // dialog is removed. The removal is posted rather than done while the dialog is
                // being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      // Check marks follow the stored modes, so they match the indicators.
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null) {
        SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
        if (shuffleMenu != null) {
          int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                              R.id.shuffle_mode_off : R.id.shuffle_mode_on;
          MenuItem targetMenuItem = shuffleMenu.findItem(itemId);
          if (targetMenuItem != null) {
            targetMenuItem.setChecked(true);
          }
        }
      }
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null)
      {
        SubMenu repeatMenu = repeatMenuItem.getSubMenu();
        if (repeatMenu != null)
        {
          int itemId = R.id.repeat_mode_off;
          // OFF and any unknown mode check the "off" item.
          switch(getRepeatMode()) {
            case ONE_TRACK:
              itemId = R.id.repeat_mode_single;
              break;
            case ALL_TRACKS:
              itemId = R.id.repeat_mode_all;
              break;
            default:
              break;
          }
          MenuItem targetMenuItem = repeatMenu.findItem(itemId);
          if (targetMenuItem != null) {
            targetMenuItem.setChecked(true);
          }
        }
      }

      // The superclass decides whether the menu is shown.
      return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The callback has only the request code, so the track comes from pendingTrackIndex. A
        // denied permission does nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case AUDIO_SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case AUDIO_SET_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_SET_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                // Codes not issued here are left to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared even for codes that belong to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is refreshed here; a fixed one built from resources does not
        // change.
        super.onRestart();

        // reload or re-expand the playlist if it can be updated
        if (playlistExpandable) {
            AdLoader.refresh();

            // The manager's last status decides the action: an EXPANDED status expands again, and
            // a SAVED status reloads the file with a one-day age limit. Other statuses do nothing.
            PlaylistStatus status = Audio560237_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being recreated with a retained instance.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a running fetch is saved; onCreate restarts it by preparing the waiting dialog
        // again.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_STATE, pendingTrackItem);
        savedInstanceState.putString(LAST_FETCHED_HTML_STATE, lastFetchedHtml);

        // save state of dialog
        savedInstanceState.putBoolean(TRACK_INFO_DIALOG_STATE, showingTrackInfo);
        // The scroll offset is read from the live dialog view, so reopening after recreation lands
        // on the same text.
        if (showingTrackInfo && trackInfoView != null) {
            // save scroll position so we can return there
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // Saved even when the dialog is closed; onCreate restores them unconditionally.
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // A spinner requested before the menu existed survives recreation.
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE, progressWhenReady);

        // used to determine what type of actions to show in the toolbar
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_STATE, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_STATE, statusText);
    }

    /**
     * Rebinds to the player service, binds the cache service, registers the four receivers and
     * refreshes the controls. Each step is guarded, so a repeated start does not bind or register
     * twice.
     */
    @Override
    protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // bindRequested stays true from here until onStop, so a start while a bind is still pending
      // does not bind again.
      if (!serviceBound && !bindRequested) {
          bindRequested = true;
          // The START action with player type 0 creates the service if needed; onServiceConnected
          // then completes the setup.
          Intent startIntent = new Intent("com.callera.nissasabyanfull.audio.action.START", null, this, AudioService.class);
          startIntent.putExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);
          bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The bind result is kept, so a failed bind is tried again on the next start.
      if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      // The player receiver takes state, now-playing text, position, track and error broadcasts.
      if (stateReceiver == null) {
          IntentFilter stateFilter = new IntentFilter("com.callera.nissasabyanfull.broadcast.STATE_CHANGED");
          stateFilter.addAction("com.callera.nissasabyanfull.broadcast.NOW_PLAYING_TEXT_CHANGED");
          stateFilter.addAction("com.callera.nissasabyanfull.broadcast.POSITION_CHANGED");
          stateFilter.addAction("com.callera.nissasabyanfull.broadcast.TRACK_CHANGED");
          stateFilter.addAction("com.callera.nissasabyanfull.broadcast.ERROR");
          stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
          stateReceiver = new AudioServiceReceiver();
          if (stateReceiver != null) broadcastManager.registerReceiver(stateReceiver, stateFilter);
      }
      // The ringtone receiver takes the success and error broadcasts of SetRingtoneService.
      if (ringtoneReceiver == null) {
          IntentFilter ringtoneFilter = new IntentFilter("com.callera.nissasabyanfull.SetRingtoneService.RINGTONE_SET");
          ringtoneFilter.addAction("com.callera.nissasabyanfull.SetRingtoneService.ERROR");
          ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
          ringtoneReceiver = new SetRingtoneReceiver();
          if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
      // The playlist receiver takes the loaded, not-loaded, saved, expanded and error broadcasts
      // of this screen's playlist manager.
      if (playlistReceiver == null) {
          IntentFilter playlistFilter = new IntentFilter("com.callera.nissasabyanfull.Audio560237.PlaylistManager.broadcast.PLAYLIST_LOADED");
          playlistFilter.addAction("com.callera.nissasabyanfull.Audio560237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          playlistFilter.addAction("com.callera.nissasabyanfull.Audio560237.PlaylistManager.broadcast.PLAYLIST_SAVED");
          playlistFilter.addAction("com.callera.nissasabyanfull.Audio560237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          playlistFilter.addAction("com.callera.nissasabyanfull.Audio560237.PlaylistManager.broadcast.ERROR");
          playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistReceiver = new PlaylistManagerReceiver();
          if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
      // The cache receiver redraws the rows on each status change the cache service broadcasts.
      if (cacheReceiver == null) {
          IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
          cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
          cacheReceiver = new AudioCacheServiceReceiver();
          broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }

      // Disables the controls if nothing of this playlist is playing; runs again when the service
      // connects.
      refreshPlaybackControls();   // set the controls to disabled state if nothing is playing
    }

    @Override
    protected void onStop() {
      super.onStop();

      // An expandable playlist is saved unless the manager is already saving or expanding it.
      if (playlistExpandable && !Audio560237_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

      // A running sync pass is cancelled; its loop checks isCancelled on each item.
      if (cacheSyncTask != null)
      {
          cacheSyncTask.cancel(true);
          cacheSyncTask = null;
      }

      // Both flags are cleared so the next onStart binds again, also when the bind never connected.
      if (bindRequested) {
          // Unbinds even if the connection never completed, so the next onStart starts from a
          // clean state.
          unbindService(playerConnection);
          serviceBound = false;
          bindRequested = false;
      }
      // Unbinding also ends the cache connection that the sync task relied on.
      if (cacheBound) {
          unbindService(cacheConnection);
          cacheBound = false;
      }

      // Receivers are unregistered and set to null, so onStart registers fresh ones next time.
      if (stateReceiver != null) {
          broadcastManager.unregisterReceiver(stateReceiver);
          stateReceiver = null;
      }
      if (ringtoneReceiver != null) {
          broadcastManager.unregisterReceiver(ringtoneReceiver);
          ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
          broadcastManager.unregisterReceiver(playlistReceiver);
          playlistReceiver = null;
      }
      if (cacheReceiver != null) {
          broadcastManager.unregisterReceiver(cacheReceiver);
          cacheReceiver = null;
      }
      // Cached views are dropped and looked up again on the next refresh.
      trackTitleView = null;
      currentPositionBar = null;

      // so we don't have the refresh icon spinning when we come back into the list
      stopRefreshProgress();
      // the next start's bind blinks again while paused
      blinkTimer.stop();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color; the control bar background is then left as it was.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            // The control bar is found by the id the layout gives it, not by the stub's id.
            LinearLayout controlBar = findViewById(R.id.music_controls);
            if (controlBar != null) controlBar.setBackgroundColor(toolbarSwatchColor);
        }
        // The swatch's text color replaces the theme color chosen in onCreate.
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // left intentionally empty
    }

    @Override
    protected void setContentView() {
        // The layout holds the list, the control bar stub and the banner slot that onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast Receiver for the results of SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Tells the success broadcast apart from the error broadcast of the ringtone service.
            String action = intent.getAction();
            if ("com.callera.nissasabyanfull.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.callera.nissasabyanfull.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast Receiver for the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED install the new playlist; NOT_LOADED starts an expansion; SAVED
            // is ignored; ERROR stops the spinner for an expand failure.
            String action = intent.getAction();
            if ("com.callera.nissasabyanfull.Audio560237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares with the list
                // being replaced. It is true when the service has no playlist or is playing that
                // old list.
                boolean savedPlaylistWasPlaying = (audioService != null &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored modes are read before the switch and applied to the new list, so a
                // reload does not reset the user's choices.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                // The manager passes the result through its static slot; null means nothing was
                // produced, and the broadcast is ignored.
                Playlist newPlaylist = Audio560237_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Done before refreshList, so the service's current track is set in the new
                    // list before the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    // save updated playlist back to original file
                    savePlaylist();

                    // A service that had no playlist, or played the replaced one, now plays the
                    // new list object.
                    if (savedPlaylistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Rebuilds the controls from the new list, with blinking again if this list is
                    // paused.
                    refreshPlaybackControls();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.callera.nissasabyanfull.Audio560237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist could be loaded, so expand the playlist now
                expandPlaylist();
            }
            else if ("com.callera.nissasabyanfull.Audio560237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving, because the manager saves after
                // expanding.
                boolean savedPlaylistWasPlaying = (audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio560237_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (savedPlaylistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when no playlist came back, so the spinner does not run on.
                stopRefreshProgress();
            }
            else if ("com.callera.nissasabyanfull.Audio560237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.callera.nissasabyanfull.Audio560237.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names which operation failed.
                String status = intent.getStringExtra("com.callera.nissasabyanfull.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus
                    // constant. Only an expand error needs the spinner stopped.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING :
                        case ERROR_LOADING :
                            break;

                        case ERROR_EXPANDING :
                            stopRefreshProgress();
                            break;

                        default :
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Redraws every row on each cache status broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A row's download state changed, so the rows are redrawn to show it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Broadcast Receiver for status updates from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Updates of another activity's playlist are ignored.
            String action = intent.getAction();

            // ignore updates if we are not the current playlist
            if (!isPlayingThisPlaylist()) return;

            if ("com.callera.nissasabyanfull.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an AudioService.State name; valueOf below throws for any
                // other string.
                String state = intent.getStringExtra("com.callera.nissasabyanfull.extra.STATE");
                intent.getIntExtra("com.callera.nissasabyanfull.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(state)) {
                    // Preparing: shows the new title and the pause button, stops blinking and
                    // zeroes the position.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (currentPositionBar != null) {
                            currentPositionBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: zeroes the position, shows the play button and stops blinking.
                    case Stopped :
                        resetPlaybackPosition();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A real title is cleared to empty; a missing one, or the "no track" text,
                        // is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;

                    // Playing: a full refresh, which also restarts the once-a-second updater.
                    case Playing :
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: the play button shows and the current time starts blinking.
                    case Paused :
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default :
                        break;
                }

                // Redrawn for every state change, so row icons follow the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.callera.nissasabyanfull.broadcast.POSITION_CHANGED".equals(action)) {
                if (currentPositionBar != null) {
                    // The position from the service moves the bar and the time label; 0 when the
                    // extra is missing.
                    int seekPosition = intent.getIntExtra("com.callera.nissasabyanfull.extra.SEEK_POSITION", 0);
                    currentPositionBar.setProgress(seekPosition);

                    // set the current time
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.callera.nissasabyanfull.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.callera.nissasabyanfull.extra.NOW_PLAYING_TEXT");
                // Empty text means "no track". When the service is stopped and a real title is
                // set, the title is cleared instead.
                if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
                else {
                    // once stopped, keep the title cleared
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.callera.nissasabyanfull.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.callera.nissasabyanfull.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title as it
                // was.
                String msg = intent.getStringExtra("com.callera.nissasabyanfull.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // show the error as the track title
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the local files and
     * with what the service is playing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; every access to playlist, services and views
         * goes through it.
         */
        Audio560237 activity = null;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on a background thread and reads and writes the activity's fields and service
            // state directly.
            Playlist localPlaylist = activity.playlist;
            boolean dirty = false;

            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false.
            if (localPlaylist != null && activity.audioCacheService != null)
            {
                // The online state decides whether a cached file counts as present; the
                // download-allowed state decides whether queued items are started.
                boolean networkAvailable = NetworkState.isOnline();
                boolean wifiAvailable = NetworkState.isDownloadAllowed();

                // With a player service, items are also matched against what the service plays;
                // without one, only the download flags are reconciled.
                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;

                    // For another playlist, the empty item is the comparison target, so no item of
                    // this list counts as active.
                    if (isPlayingThisPlaylist)
                    {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentTrack = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        // if the task has been cancelled, stop
                        if (isCancelled()) break;

                        // A null item is skipped.
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null)
                        {
                            String itemUri = listItem.uri;
                            boolean active = listItem.matches(currentTrack);

                            // Only items with a cache entry are reconciled.
                            if (activity.audioCacheService.isInCache(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // A flagged download keeps its flag only while the device is
                                // online and the file exists. Example: offline with the file still
                                // on disk, the flag is cleared, since both checks must pass.
                                if (cacheItem.downloaded)
                                {
                                    if (!(networkAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, false);

                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED)
                                {
                                    // An unflagged item in the DOWNLOADED state gets its flag when
                                    // online with the file present; otherwise its state goes back
                                    // to NONE.
                                    if (networkAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.ItemState.NONE);
                                    }
                                    dirty = true;
                                }

                                // Taken from the cache item fetched at the top of this iteration.
                                CacheItem.ItemState itemState = cacheItem.state;

                                // A queued download is started when downloads are allowed, if the
                                // item is downloadable and not a live stream.
                                if (wifiAvailable && itemState == CacheItem.ItemState.QUEUED)
                                {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(listItem.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.ItemState.PLAYING ||
                                         itemState == CacheItem.ItemState.STREAMING) &&
                                         (!isPlayingThisPlaylist || !active))
                                {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.ItemState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // the active item takes the state of the service
                            if (isPlayingThisPlaylist && active)
                            {
                                // The active item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other service
                                // state leaves the cache state as it was.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.ItemState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.ItemState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.ItemState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // no audio service, so nothing is playing
                    int count = activity.playlist.size();
                    // Without a service only the download flags are checked, by the same rules as
                    // above.
                    for (int i = 0; i < count; ++i)
                    {
                        // if the task has been cancelled, stop
                        if (isCancelled()) break;

                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null)
                        {
                            String itemUri = listItem.uri;

                            if (activity.audioCacheService.isInCache(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                if (cacheItem.downloaded)
                                {
                                    // A consistent flagged item is skipped and does not mark the
                                    // list as changed.
                                    if (networkAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                }
                                else
                                {
                                    // An unflagged item not in DOWNLOADED needs no change.
                                    if (cacheItem.state != CacheItem.ItemState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (networkAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.ItemState.NONE);
                                    }
                                }
                                // Each item that was changed marks the list as needing a redraw.
                                dirty = true;
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether anything changed.
            return (dirty) ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onCancelled() {
        }

        // when done, refresh the displayed list if anything changed
        @Override
        protected final void onPostExecute(Object param)
        {
            Boolean dirty = (Boolean)param;

            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
