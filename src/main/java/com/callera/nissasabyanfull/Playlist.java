package com.callera.nissasabyanfull;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of {@link AudioItem AudioItems} with a current index, a shuffled play order and the
 * playlist's metadata. The rows keep the order of the items; with {@link ShuffleMode#SHUFFLE}
 * previous and next move through the shuffled play order instead.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One instance for every caller of getDefault(); a change to its public fields is seen by all
     * of them.
     */
    private static final Playlist DEFAULT = new Playlist(new ArrayList<AudioItem>());

    public String id;
    public String title;
    public String description;
    public String url;
    public String author;
    public String imageUrl;
    public String album;
    public String artist;
    public String baseDirectory;
    public String category;
    // asset tracks are in the app's assets under this folder
    public String trackFolder;
    // the screen that shows this playlist
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    // the shuffled play order: indices into items, always a permutation of them
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * The list is used as given, not copied. order must keep one entry per item, so the list
     * should not change size after this.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Shuffled even in SEQUENTIAL mode, so switching to SHUFFLE has an order ready. With 3
        // items order might be [2, 0, 1].
        Collections.shuffle(order);
    }

    /**
     * The shared empty playlist.
     */
    public static Playlist getDefault() {
        return DEFAULT;
    }

    /**
     * True when the track types array holds a podcast feed, which only an expansion can turn
     * into tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // files must be at least as long as types. A feed entry with an empty file name does
            // not count.
            if (AudioItem.TrackType.PODCAST_FEED.name().equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns the item, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the current index, -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets a valid index, or -1 for none; other values are ignored.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * Makes a new shuffled play order that starts with the current track, so all the others
     * follow it.
     */
    public void shuffle() {
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value; remove(int) would remove by position.
            // With current 2 and a new order of [1, 2, 0], the result is [2, 1, 0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the track before the current one in the play order. With no current track it
     * moves to the first one. At the first track it wraps to the last with ALL_TRACKS; otherwise
     * it stays there and returns false.
     * @return true when the current index was moved
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // In SEQUENTIAL mode a position is the item index itself. With no current track this goes
        // to position 0, the first track in play order.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track after the current one in the play order (the first one when there is
     * no current track). After the last track it wraps to the first with ALL_TRACKS; otherwise
     * it stays on the last and returns false. An AUTOMATIC advance with ONE_TRACK keeps the
     * current track and returns true, so it is played again.
     * @return true when there is a track to play at the current index
     */
    public boolean next(AdvanceType type) {
        if (items.isEmpty()) return false;
        // ONE_TRACK holds only for AUTOMATIC advances with a current track; a MANUAL next moves
        // on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Past the end is position size(). With OFF or ONE_TRACK that stops on the last track;
        // ALL_TRACKS wraps to position 0.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // the position of an item index in the play order
    private int positionOf(int index) {
        // A linear search. It finds every index only while order holds each item index exactly
        // once.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    // the item index at a position of the play order
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * True when the other playlist is the same collection: the same id (or, without an id, the
     * same items). Null-safe.
     */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null) return false;
        // Without an id, only the very same list object counts, not a list with equal items.
        return id != null ? id.equals(other.id) : items == other.items;
    }

    /**
     * True when the object is a playlist with the same id and the same tracks in the same order.
     */
    public boolean contentEquals(Object object) {
        if (!(object instanceof Playlist)) return false;
        Playlist other = (Playlist) object;
        // Two null ids count as equal.
        if (id != null ? !id.equals(other.id) : other.id != null) return false;
        if (other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * True when both share one play order, so shuffling one shuffles the other.
     */
    public boolean sharesListWith(Playlist other) {
        // Compared by identity, not by content.
        return other != null && other.order == order;
    }

    private static String trimmed(String text) {
        // Blank text becomes null, so "" and "  " both mean missing. " Title " becomes "Title".
        return text != null && text.trim().length() > 0 ? text.trim() : null;
    }

    /**
     * The state of a job that a manager runs on its own thread and may cancel from another.
     */
    abstract static class Job {
        /**
         * Volatile so that cancel() on one thread is seen by the loops running on the manager's
         * thread.
         */
        volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist from track entries. Podcast feed entries are fetched over HTTP and
     * replaced by their episodes, so build() may block: a manager runs it on its own thread.
     */
    public static class PlaylistExpander extends Job {
        public String id;
        public String title;
        public String description;
        public String url;
        public String author;
        public String imageUrl;
        public String album;
        public String artist;
        public String baseDirectory;
        public String category;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> entries = new ArrayList<AudioItem>();

        /**
         * The tracks come from {@link #fromResources}.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one entry per file; the types are {@link AudioItem.TrackType} names.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            for (int i = 0; i < files.length; i++) {
                // valueOf throws IllegalArgumentException for an unknown type name. titles,
                // descriptions and types must be at least as long as files.
                entries.add(new AudioItem(AudioItem.TrackType.valueOf(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Returns the playlist, or null when cancelled or when a feed cannot be read.
         */
        public Playlist build() {
            // A job cancelled before it starts returns at once and stays CANCELLED.
            if (isCancelled()) return null;
            state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                for (AudioItem entry : entries) {
                    // Checked between entries; readFeed also checks between parser events.
                    if (isCancelled()) return null;
                    if (entry.type == AudioItem.TrackType.PODCAST_FEED) {
                        readFeed(entry.uri, items);
                    } else {
                        items.add(entry);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One feed that cannot be fetched or parsed fails the whole playlist.
                state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            // A cancel during the last feed returns from readFeed with part of its episodes; this
            // check keeps them from becoming a playlist.
            if (isCancelled()) return null;

            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.url = url;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.artist = artist;
            playlist.baseDirectory = baseDirectory;
            playlist.category = category;
            // Asset tracks are looked up under a folder named after the playlist id.
            playlist.trackFolder = id;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        /**
         * Fetches an RSS feed: each item with an enclosure becomes a remote track, and the
         * channel's values replace this expander's metadata.
         */
        private void readFeed(String feedUrl, List<AudioItem> items)
                throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration or the byte
                // order mark.
                parser.setInput(connection.getInputStream(), null);

                String feedTitle = null, feedLink = null, feedDescription = null;
                String feedAuthor = null, feedImage = null, feedCategory = null;
                AudioItem episode = null;
                boolean inImage = false;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (isCancelled()) return;
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // In an RSS feed, rss is depth 1 and channel 2. So channel children and
                        // item elements are depth 3, and item children are depth 4.
                        int depth = parser.getDepth();
                        if (depth == 3 && "item".equals(tag)) {
                            episode = new AudioItem(AudioItem.TrackType.REMOTE, null, null, null);
                        } else if (depth == 3 && "image".equals(tag)) {
                            inImage = true;
                        } else if (episode != null && depth == 4) {
                            if ("title".equals(tag)) {
                                // nextText() leaves the parser on the element's END_TAG, and
                                // next() then moves past it. An element holding child tags makes
                                // it throw, which fails the feed.
                                episode.title = trimmed(parser.nextText());
                            } else if ("description".equals(tag)) {
                                episode.description = trimmed(parser.nextText());
                            } else if ("enclosure".equals(tag)) {
                                // Only the enclosure's url attribute is read; with several
                                // enclosures the last one counts.
                                episode.uri = trimmed(parser.getAttributeValue(null, "url"));
                            } else if ("itunes:author".equals(tag)) {
                                // itunes:author always sets the artist, while author only fills
                                // one still missing, so itunes:author wins in either order.
                                episode.artist = trimmed(parser.nextText());
                            } else if ("author".equals(tag)) {
                                String text = trimmed(parser.nextText());
                                if (episode.artist == null) episode.artist = text;
                            }
                        } else if (inImage && depth == 4 && "url".equals(tag)) {
                            String text = trimmed(parser.nextText());
                            if (feedImage == null) feedImage = text;
                        } else if (depth == 3) {
                            if ("title".equals(tag)) {
                                feedTitle = trimmed(parser.nextText());
                            } else if ("link".equals(tag)) {
                                feedLink = trimmed(parser.nextText());
                            } else if ("description".equals(tag)) {
                                feedDescription = trimmed(parser.nextText());
                            } else if ("itunes:author".equals(tag)) {
                                feedAuthor = trimmed(parser.nextText());
                            } else if ("author".equals(tag)) {
                                String text = trimmed(parser.nextText());
                                if (feedAuthor == null) feedAuthor = text;
                            } else if ("itunes:image".equals(tag)) {
                                feedImage = trimmed(parser.getAttributeValue(null, "href"));
                            } else if ("category".equals(tag)) {
                                String text = trimmed(parser.nextText());
                                if (feedCategory == null) feedCategory = text;
                            } else if ("itunes:category".equals(tag)) {
                                String text = trimmed(parser.getAttributeValue(null, "text"));
                                if (feedCategory == null) feedCategory = text;
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 3) {
                        if ("item".equals(tag)) {
                            // Items without an enclosure url are dropped.
                            if (episode != null && episode.uri != null) items.add(episode);
                            episode = null;
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    }
                    event = parser.next();
                }

                // Only the values found replace the metadata. With several feeds, the last feed's
                // values win.
                if (feedTitle != null) title = feedTitle;
                if (feedLink != null) url = feedLink;
                if (feedDescription != null) description = feedDescription;
                if (feedAuthor != null) author = feedAuthor;
                if (feedImage != null) imageUrl = feedImage;
                if (feedCategory != null) category = feedCategory;
            } finally {
                // Runs also on the early return for a cancel.
                connection.disconnect();
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Reads (no-argument constructor) or writes (constructed with the playlist) the saved
     * playlist: a JSON file in the app's files with the metadata, the items, the current index,
     * the modes and the time of saving.
     */
    public static class PlaylistLoader extends Job {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // when the file was saved, in ms
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. A cancelled read returns
         * with nothing read.
         */
        public void read(Context context, String fileName) throws IOException {
            // A loader cancelled before reading returns at once, without reading and without
            // changing the state.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // A cancel during the read leaves the state CANCELLED and the playlist
                        // unset.
                        if (isCancelled()) return;
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                Playlist result = fromJson(new JSONObject(bytes.toString("UTF-8")));
                if (isCancelled()) return;
                playlist = result;
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            }
        }

        /**
         * Writes the playlist and records the time of saving; a cancelled loader writes nothing
         * and throws.
         */
        public void write(Context context, String fileName) throws IOException {
            if (isCancelled()) throw new IOException("Cancelled");
            state = LoaderState.RUNNING;
            try {
                // The time is taken before writing, so it changes even when the write fails.
                timestamp = System.currentTimeMillis();
                byte[] data = toJson().toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces the whole file rather than appending to it.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // A cancel during the write leaves the state CANCELLED, although the file has been
                // written.
                if (!isCancelled()) state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write " + fileName, e);
            }
        }

        /**
         * The playlist read (or the one being written).
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // put with a null value leaves the key out. fromJson reads a missing key back as null
            // through optString(..., null).
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("url", playlist.url);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("album", playlist.album);
            json.put("artist", playlist.artist);
            json.put("baseDirectory", playlist.baseDirectory);
            json.put("category", playlist.category);
            json.put("trackFolder", playlist.trackFolder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The shuffled order is not saved, only the current index.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("type", item.type.name());
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            // items, timestamp, shuffleMode, repeatMode and each item's type are required; if one
            // is missing, JSONException is thrown.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(entry.getString("type")),
                        entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            // The new playlist gets a fresh random order, so the play order after reading differs
            // from the one saved.
            Playlist result = new Playlist(items);
            timestamp = json.getLong("timestamp");
            result.id = json.optString("id", null);
            result.title = json.optString("title", null);
            result.description = json.optString("description", null);
            result.url = json.optString("url", null);
            result.author = json.optString("author", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.album = json.optString("album", null);
            result.artist = json.optString("artist", null);
            result.baseDirectory = json.optString("baseDirectory", null);
            result.category = json.optString("category", null);
            result.trackFolder = json.optString("trackFolder", null);
            result.ownerClassName = json.optString("ownerClassName", null);
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // An index out of range for the items read is ignored, leaving -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }
    }
}
