package com.callera.nissasabyanfull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it (action START) to read its
 * state, and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT as started-service intents. It reports
 * through local broadcasts (category DEFAULT). While a track plays or is paused, a notification
 * shows the now-playing text and opens the playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.callera.nissasabyanfull.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.callera.nissasabyanfull.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.callera.nissasabyanfull.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.callera.nissasabyanfull.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.callera.nissasabyanfull.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.callera.nissasabyanfull.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.callera.nissasabyanfull.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.callera.nissasabyanfull.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.callera.nissasabyanfull.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.callera.nissasabyanfull.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.callera.nissasabyanfull.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.callera.nissasabyanfull.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.callera.nissasabyanfull.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.callera.nissasabyanfull.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.callera.nissasabyanfull.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.callera.nissasabyanfull.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.callera.nissasabyanfull.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.callera.nissasabyanfull.broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * Where the next started track begins, in ms. With the resume position on and 0 here, a track
     * begins where it was last paused or stopped. Both are used up by the next start.
     */
    public int startPosition;
    private boolean resumePosition = true;

    // The running service, reached by the managers' static calls.
    private static volatile AudioService instance;
    /**
     * Bound to the main looper, where onStartCommand and the player's callbacks also run. Posted
     * playlist results therefore touch the pending fields on that one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    // The cache knows which remote tracks are downloaded, and keeps each track's resume position.
    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the cache weakly, so this can still be null. While it is null,
            // remote tracks stream and no positions are kept or read.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private int trackStart;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;

    // A PLAY for a playlist the service does not hold waits here for the manager to load it.
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // LOW importance posts the notification without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Creates the cache service if needed; onDestroy unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the last player type stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 plays the playlist's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The screen may be gone (a play after a download), so the playlist is asked of its
                // manager, and onPlaylistLoaded plays it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // With no load intent, nothing is requested, and the PLAY waits for a later
                // onPlaylistLoaded.
                requestPendingPlaylist();
            } else {
                // A PLAY without a playlist id plays from the playlist already held.
                pendingPlaylistId = null;
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while preparing is ignored, and the track still starts once prepared.
            if (state == State.Playing) {
                player.pause();
                keepPosition();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // The position is kept before halt releases the player, since after that it is
            // unknown.
            keepPosition();
            halt();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null && (ACTION_PREVIOUS.equals(action) ? playlist.previous()
                    : playlist.next(Playlist.AdvanceType.MANUAL))) {
                // Only runs when the playlist moved. The old track's position is kept before
                // startTrack releases its player.
                keepPosition();
                startTrack(playlist.getCurrentIndex());
            }
        }
        // NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Keeping the position needs the player, so it comes before the release.
        keepPosition();
        releasePlayer();
        stopForeground(true);
        notificationManager.cancel(R.id.audio_service_notification);
        unbindService(cacheConnection);
        handler.removeCallbacksAndMessages(null);
        // A newer instance may already have replaced this one.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Called by a playlist manager on its worker thread with a playlist it has loaded. A PLAY that
     * waits for that playlist (same id) then plays it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A load of any other playlist is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.pendingLoadIntent = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it has just expanded; the
     * manager stores it and saves it next. A PLAY still waiting for that playlist asks for it once
     * more, so the load hands the saved expansion to onPlaylistLoaded.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                        // The request is sent before the intent is cleared, so each expansion
                        // sends at most one more request.
                        service.requestPendingPlaylist();
                        service.pendingLoadIntent = null;
                    }
                }
            });
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePosition(boolean resume) {
        resumePosition = resume;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    // True while the track comes from its URL rather than an asset or a downloaded file.
    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        // -1 until the track is prepared; the same holds for getDuration.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks before preparation are dropped, without a broadcast.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Examples: a kept 12000 ms starts there. A kept 30000 ms on a 20000 ms track starts at 0,
        // as does a stream whose duration is -1.
        if (trackStart > 0 && trackStart < mp.getDuration()) mp.seekTo(trackStart);
        mp.start();
        setState(State.Playing);
    }

    /**
     * A finished track begins from its start next time. The playlist's next track plays, by its
     * order and repeat mode (ONE_TRACK plays the same one again); at the end playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Saved before advancing, while currentItem is still the finished track.
        saveProgress(0);
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) startTrack(playlist.getCurrentIndex());
        else halt();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true keeps MediaPlayer from also calling onCompletion.
        return true;
    }

    /**
     * Plays the track at index (-1: the playlist's current one). The track already playing goes on,
     * and a paused one resumes where it was paused.
     */
    private void play(int index) {
        if (playlist == null) return;
        if (index < 0) index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index)) return;
        // The same track (uri and type) as the one loaded.
        if (player != null && AudioItem.areEqual(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                // Resuming uses up startPosition and a resume-off flag, just as a start would.
                startPosition = 0;
                resumePosition = true;
                player.start();
                setState(State.Playing);
            }
            // A track that is playing or still preparing is left as it is.
            return;
        }
        keepPosition();
        startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // The previous player is released first, so only one exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Falls back to the uri when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Examples: with the resume position on and startPosition 0, the kept position is used.
        // startPosition 5000 gives 5000. With the resume position off and 0, the track starts at
        // 0.
        trackStart = resumePosition && startPosition == 0 ? getKeptPosition(item) : startPosition;
        startPosition = 0;
        resumePosition = true;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));

        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The asset has to be stored uncompressed for openFd to succeed.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.trackFolder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                String path = getDownloadedPath(item);
                // Only set for non-asset tracks; releasePlayer has already reset it for assets.
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // fail stops playback and returns before Preparing is set. Playing follows only in
            // onPrepared.
            fail();
            return;
        }
        setState(State.Preparing);
    }

    // The local file of a downloaded remote track, or null when it has to be streamed.
    private String getDownloadedPath(AudioItem item) {
        // Needs the cache bound, a REMOTE track and its downloaded flag.
        if (audioCacheService != null && item.isDownloadable() && audioCacheService.getItem(item.uri).downloaded) {
            String path = audioCacheService.getItemPath(item.uri);
            // A record whose file is gone falls back to streaming.
            if (path != null && path.length() > 0 && new File(path).exists()) return path;
        }
        return null;
    }

    private int getKeptPosition(AudioItem item) {
        // 0 without the cache, so the track starts from its beginning.
        return audioCacheService != null ? audioCacheService.getItem(item.uri).progress : 0;
    }

    // Keeps where the current track is, so it resumes there when it is next started.
    private void keepPosition() {
        if (prepared) saveProgress(player.getCurrentPosition());
    }

    private void saveProgress(int position) {
        // Live streams keep no position.
        if (audioCacheService != null && currentItem != null && !currentItem.type.isLiveStream()) {
            audioCacheService.setItemProgress(currentItem.uri, position);
        }
    }

    private void requestPendingPlaylist() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {}
        }
    }

    // The track cannot be played: playback stops and the screens show the error as the title.
    private void fail() {
        // nowPlayingText still names the failed track, because halt does not clear it.
        halt();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_service_unable_to_play, nowPlayingText)));
    }

    private void halt() {
        releasePlayer();
        setState(State.Stopped);
        // A screen still bound keeps the service alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(State newState) {
        state = newState;
        // Mirrored into the playlist, so whoever holds the playlist sees the player's state.
        if (playlist != null) playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        showNotification();
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must include CATEGORY_DEFAULT, because an intent matches only filters
        // that hold all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // Playing keeps the service in the foreground; paused leaves the notification; stopped removes it.
    private void showNotification() {
        // Preparing leaves the notification as it is.
        if (state == State.Playing || state == State.Paused) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(state == State.Playing ? R.drawable.ic_play : R.drawable.ic_pause)
                    .setContentTitle(nowPlayingText)
                    .setContentText(getString(R.string.app_name))
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false);
            if (playlist != null && playlist.ownerClassName != null) {
                Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                        .putExtra("fromNotification", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with UPDATE_CURRENT keeps one PendingIntent and replaces its
                // extras each time.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            if (state == State.Playing) {
                // Calling startForeground again with the same id updates the notification.
                startForeground(R.id.audio_service_notification, builder.build());
            } else {
                // Paused leaves the foreground but keeps the notification, and notify refreshes
                // its icon.
                stopForeground(false);
                notificationManager.notify(R.id.audio_service_notification, builder.build());
            }
        } else if (state == State.Stopped) {
            stopForeground(true);
            notificationManager.cancel(R.id.audio_service_notification);
        }
    }
}
