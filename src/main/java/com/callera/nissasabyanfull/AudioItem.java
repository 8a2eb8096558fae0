package com.callera.nissasabyanfull;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist Playlist}. Its uri is a file name under the playlist's
 * trackFolder for an asset, and an http URL otherwise.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of the track types arrays name these types.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    // Matches no item, as its uri is null
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are equal, otherwise as {@link #matches(AudioItem)}.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two EMPTY items are equal only through ==, because matches is false for a null uri.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * True when the other item is the same track: the same uri and type.
     */
    public boolean matches(AudioItem other) {
        // An asset and a remote track with the same uri are different tracks.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // only remote files can be downloaded; a live stream has no end
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    // an asset's uri means nothing outside the app
    public boolean hasShareableUri() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type is written as its name, or null when unset. CREATOR must read the fields in
        // exactly this order.
        out.writeString(type != null ? type.name() : null);
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String typeName = in.readString();
            // Java evaluates arguments left to right, so the three reads give uri, title and
            // description in the order they were written. An unknown type name throws
            // IllegalArgumentException.
            AudioItem item = new AudioItem(typeName != null ? TrackType.valueOf(typeName) : null,
                    in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
