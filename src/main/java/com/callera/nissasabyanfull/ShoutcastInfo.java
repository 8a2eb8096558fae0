package com.callera.nissasabyanfull;

/**
 * The status of a live stream's server, read from its status page. empty() is the one shared
 * instance meaning "no info"; the screens compare it by identity.
 */
public class ShoutcastInfo {
    /**
     * Compared by identity: another instance with zeros and an empty title is not treated as
     * empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so instances come only from this package.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The empty instance returns "", not null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
