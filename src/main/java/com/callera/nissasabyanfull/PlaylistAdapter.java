package com.callera.nissasabyanfull;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track: its title, its description (or else its artist) and an
 * icon for its state. The current track shows whether it is playing, paused or stopped; another
 * track shows its download state when the cache knows it. A tap goes to the screen's
 * ItemClickListener; a long press opens the row's context menu, with the screen's items first and
 * then the playback and download items that fit the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION (-1) while
     * the row's change is still pending.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the adapter adds the row's own items, so the screen's items come first in the
     * menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Context menu groups the screens' onContextItemSelected handle; the item id is the position.
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    /**
     * Each action has its own group, so a handler can tell them apart by group id alone.
     */
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_STREAM = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_PLAY_FROM_BEGINNING = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * The cache file every screen's cache service switches to; its map holds the download states.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist (or the same one, shared with the service) and redraws the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length and order and the current
        // track's state may have changed.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not null here: getItemCount returns 0 without one, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);

        String subtitle = item.description;
        // An empty description counts as missing and falls back to the artist.
        if (subtitle == null || subtitle.length() == 0) subtitle = item.artist;
        if (subtitle != null && subtitle.length() > 0) {
            holder.subtitle.setText(subtitle);
            // Set visible again each time, since a reused row may have hidden it for an earlier
            // track.
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // 0 stands for no icon.
        int icon = 0;
        if (playlist.isCurrentIndex(position)) {
            AudioService.State state = playlist.playerState;
            // Preparing shows as playing, matching the context menu.
            if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                icon = R.drawable.ic_play;
            } else if (state == AudioService.State.Paused) {
                icon = R.drawable.ic_pause;
            } else {
                // Any other state shows the stopped icon.
                icon = R.drawable.ic_row_stopped;
            }
        } else {
            CacheItem cacheItem = getCacheItem(item);
            if (isDownloading(cacheItem)) {
                icon = R.drawable.ic_row_downloading;
            } else if (isDownloaded(cacheItem)) {
                icon = R.drawable.ic_row_downloaded;
            }
        }
        if (icon != 0) {
            holder.icon.setImageResource(icon);
        } else {
            // Cleared so a reused row does not keep an earlier track's icon.
            holder.icon.setImageDrawable(null);
        }
    }

    /**
     * The cache's entry for a downloadable track, or null when the cache has none (the cache
     * service has not opened its file, or the track was never downloaded).
     */
    private static CacheItem getCacheItem(AudioItem item) {
        if (!item.isDownloadable()) return null;
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        // A track the map holds no entry for yields null, read as neither downloading nor
        // downloaded.
        if (map == null || !map.contains(item.uri)) return null;
        return map.getItem(item.uri);
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        return cacheItem != null && (cacheItem.state == CacheItem.ItemState.QUEUED
                || cacheItem.state == CacheItem.ItemState.DOWNLOADING);
    }

    // The flag alone says the file is there: the screens' sync clears it when the file is gone.
    private static boolean isDownloaded(CacheItem cacheItem) {
        return cacheItem != null && cacheItem.downloaded;
    }

    /**
     * Adds the row's playback and download items, each only where the screen's handler acts on
     * this row: downloads for a remote file that is not in the cache yet, cancel while it is queued
     * or downloading, delete once it is downloaded; pause and stop for the current track while it
     * plays (stop also while paused); play from the beginning for it too (not for a live stream),
     * and for a track the cache keeps a resume position for; play (a local or downloaded file) or
     * stream (anything else) when the row is not already playing.
     */
    private void addRowItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) return;

        // getItem returned a track, so playlist is set and is read here without a check.
        boolean current = playlist.isCurrentIndex(position);
        AudioService.State state = playlist.playerState;
        boolean playing = current
                && (state == AudioService.State.Playing || state == AudioService.State.Preparing);
        boolean paused = current && state == AudioService.State.Paused;
        boolean live = item.type.isLiveStream();
        CacheItem cacheItem = getCacheItem(item);
        boolean downloading = isDownloading(cacheItem);
        boolean downloaded = isDownloaded(cacheItem);
        // any track but a live stream may have a resume position, a packaged one too
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        boolean resumable = map != null && map.getItem(item.uri).progress > 0;

        if (item.isDownloadable() && !downloading && !downloaded) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.playlist_row_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.playlist_row_download);
        }
        if (downloading) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.playlist_row_cancel_download);
        }
        // A paused current track is offered play or stream too, alongside stop.
        if (!playing) {
            if (item.isAsset() || downloaded) {
                menu.add(GROUP_PLAY, position, 0, R.string.playlist_row_play);
            } else {
                menu.add(GROUP_STREAM, position, 0, R.string.playlist_row_stream);
            }
        }
        if (playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.playlist_row_pause);
        }
        if (playing || paused) {
            menu.add(GROUP_STOP, position, 0, R.string.playlist_row_stop);
        }
        // A resume position offers this even for a row that is not current.
        if (((playing || paused) && !live) || resumable) {
            menu.add(GROUP_PLAY_FROM_BEGINNING, position, 0, R.string.playlist_row_play_from_beginning);
        }
        if (downloaded) {
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.playlist_row_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final AspectRatioImageView icon;
        final TextView title;
        final TextView subtitle;

        RowHolder(View row) {
            super(row);
            icon = (AspectRatioImageView) row.findViewById(R.id.playlist_row_icon);
            title = (TextView) row.findViewById(R.id.playlist_row_title);
            subtitle = (TextView) row.findViewById(R.id.playlist_row_subtitle);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passed on unchecked, even when it is RecyclerView.NO_POSITION.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items go in first; addRowItems adds nothing when getItem finds no track
            // at the position.
            menuListener.onCreateItemContextMenu(menu, position);
            addRowItems(menu, position);
        }
    }
}
