/*
 * Tests the expandable playlist's rules through Playlist.PlaylistLoader, Playlist.PlaylistExpander
 * and the static state and service intents of Audio560248_PlaylistManager. Before each test,
 * Host.fresh() runs and a local receiver is registered that appends every manager broadcast to one
 * list in delivery order. run() starts the manager with an intent, waits until a given number of
 * new broadcasts have arrived, and returns the last one. status() and getLoadedPlaylist() then
 * read the manager's static state. describe() flattens a playlist and its tracks into one
 * pipe-separated string, so a whole playlist is compared with a single assertEquals.
 */
package com.callera.nissasabyanfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the expandable playlist rests on: the JSON file of Playlist.PlaylistLoader and the
 * manager's max-age rule, the feed parsing of Playlist.PlaylistExpander, and the status changes and
 * broadcasts of Audio560248_PlaylistManager, driven through its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Actions are this prefix plus "action." or "broadcast." and a name; action() strips the
     * "broadcast." part back off.
     */
    static final String PREFIX = "com.callera.nissasabyanfull.Audio560248.PlaylistManager.";
    /**
     * Prefix of every extra key that the manager reads or sends.
     */
    static final String EXTRA = "com.callera.nissasabyanfull.PlaylistManager.extra.";

    /**
     * Grows by one for each broadcast received. run() and the tests read it by position, so the
     * order of arrival matters.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        Host.fresh();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if the filter holds all of its categories, so broadcasts that
        // carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the manager with an intent and returns the last of the broadcasts its job sends. */
    private Intent run(Intent intent, int count) {
        // Only broadcasts after this count belong to the job. With count 2, for an expand that
        // also saves, the wait covers EXPANDED and then SAVED, and SAVED is returned.
        int before = broadcasts.size();
        Host.app().startService(intent);
        Host.await(() -> broadcasts.size() >= before + count);
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String action(Intent broadcast) {
        // For example, PREFIX + "broadcast.ERROR" becomes "ERROR".
        return broadcast.getAction().substring((PREFIX + "broadcast.").length());
    }

    private static PlaylistStatus status() {
        return Audio560248_PlaylistManager.getStatus(Host.app());
    }

    /** The screen's LOAD intent, with its max age of a day. */
    private static Intent loadWithinADay(String file) {
        // 86400000 ms is 24 × 3600000, so a file saved 23 hours ago is within the age and one
        // saved 25 hours ago is outside it.
        return Audio560248_PlaylistManager.createLoadIntent(Host.app(), file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    /** The screen's EXPAND intent: its base playlist in the manager's slot, its arrays and file. */
    private static Intent expand(boolean save) {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(Host.app());
        base.id = "Audio560248/playlist_1002231_591227_560248";
        base.ownerClassName = Audio560248.class.getName();
        // Placed in the slot before the intent is even built, so the job started later finds this
        // base to expand.
        Audio560248_PlaylistManager.setLoadedPlaylist(base.build());
        return new Intent(PREFIX + "action.EXPAND", null, Host.app(), Audio560248_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio560248_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio560248_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio560248_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio560248_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio560248_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private static void setSavedTime(File file, long time) throws Exception {
        // Rewrites only the saved file's "timestamp" field and keeps the rest. This lets a test
        // place the file's save time at any offset from now.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", time).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String describe(Playlist p) {
        // String.join renders a null field as "null", which is why the expected text in
        // expanderReadsTheFeed contains "null" entries.
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.description, p.url, p.author,
                p.imageUrl, p.album, p.artist, p.baseDirectory, p.category, p.trackFolder, p.ownerClassName,
                p.shuffleMode.name(), p.repeatMode.name(), "current " + p.getCurrentIndex()));
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            // StringBuilder.append also prints null as "null", so unset item fields appear in the
            // same way.
            text.append("\n").append(item.type).append("|").append(item.uri).append("|").append(item.title)
                    .append("|").append(item.description).append("|").append(item.artist).append("|")
                    .append(item.album).append("|").append(item.year);
        }
        return text.toString();
    }

    @Test
    public void loaderSavesAndLoadsTheFileWithinItsMaxAge() throws Exception {
        AudioItem asset = new AudioItem(AudioItem.TrackType.ASSET, "track1.wav", "Morning Tone", null);
        AudioItem remote = new AudioItem(AudioItem.TrackType.REMOTE, "http://localhost:8089/a.mp3", "A", "About A");
        remote.artist = "Ensemble";
        remote.album = "Tones";
        remote.year = "2020";
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(asset, remote)));
        playlist.id = "Audio560248/list";
        playlist.title = "Tone Podcast";
        playlist.description = "Tones";
        playlist.url = "http://localhost:8089/";
        playlist.author = "Ensemble";
        playlist.imageUrl = "http://localhost:8089/cover.png";
        playlist.album = "Album";
        playlist.artist = "Artist";
        playlist.baseDirectory = "base";
        playlist.category = "Music";
        playlist.trackFolder = "Audio560248";
        playlist.ownerClassName = Audio560248.class.getName();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A current index other than the default, so the check shows that the index survives the
        // round trip.
        playlist.setCurrentIndex(1);

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        writer.write(Host.app(), "rules.json");
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.read(Host.app(), "rules.json");
        // Comparing the flattened form requires every playlist field, both modes, the current
        // index and every track field to survive the write and the read.
        assertEquals(describe(playlist), describe(reader.toPlaylist(Host.app())));
        // The time stored by the write is the one the read returns.
        assertEquals(writer.timestamp, reader.timestamp);

        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().read(Host.app(), "none.json"));

        // The manager's max age: a file older than a day is STALE and not loaded, a younger one FRESH;
        // one saved "in the future" is stale too; the manager's own LOAD intent accepts any age.
        File file = new File(Host.app().getFilesDir(), "rules.json");
        // Taken once, so each case's save time is a fixed offset from it.
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        // Worked cases: −25h is older than 24h and so STALE. +1h lies in the future and is also
        // STALE. −23h is within the day and so FRESH. A LOAD with no max age accepts −25h.
        Object[][] cases = {
                {now - 25 * hour, loadWithinADay("rules.json"), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE},
                {now + hour, loadWithinADay("rules.json"), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE},
                {now - 23 * hour, loadWithinADay("rules.json"), "PLAYLIST_LOADED", PlaylistStatus.FRESH},
                {now - 25 * hour, Audio560248_PlaylistManager.createLoadIntent(Host.app(), "rules.json"), "PLAYLIST_LOADED", PlaylistStatus.FRESH},
        };
        for (Object[] c : cases) {
            setSavedTime(file, (Long) c[0]);
            Intent broadcast = run((Intent) c[1], 1);
            // For example, an offset of −25 hours gives the label "saved at now-25h", with %+d
            // writing the sign.
            String label = String.format("saved at now%+dh", ((Long) c[0] - now) / hour);
            assertEquals(label, c[2], action(broadcast));
            assertEquals(label, c[3], status());
        }
        // The first broadcast comes from the −25h case, and it names its STALE reason as a string
        // extra.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The last case loaded the file, so the manager's slot holds a playlist that describes the
        // same as the one written.
        assertEquals(describe(playlist), describe(Audio560248_PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void expanderReadsTheFeed() {
        // Three items; the middle one has no enclosure, and the expected output below has no track
        // for it.
        Host.serve("/podcast/rules.xml", ("<?xml version=\"1.0\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Tone Podcast</title><link>http://localhost:8089/</link><description> Tones </description>"
                + "<itunes:author>Ensemble</itunes:author><category>Music</category>"
                + "<image><url>http://localhost:8089/cover.png</url><title>Cover</title><link>http://localhost:8089/c</link></image>"
                + "<item><title>One</title><description>The first.</description><itunes:author>Solo</itunes:author>"
                + "<enclosure url=\"http://localhost:8089/one.mp3\" type=\"audio/mpeg\" length=\"3\"/></item>"
                + "<item><title>No Audio</title><description>Text only.</description></item>"
                + "<item><title>Two</title><author>Duo</author>"
                + "<enclosure url=\"http://localhost:8089/two.mp3\" type=\"audio/mpeg\" length=\"3\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        // The ASSET entry stays as one track, and the PODCAST_FEED entry is replaced by the feed's
        // items with enclosures.
        String[] types = {"ASSET", "PODCAST_FEED"};
        Playlist playlist = new Playlist.PlaylistExpander("Audio560248/list", "Podcast")
                .addTracks(new String[] {"track1.wav", "http://localhost:8089/podcast/rules.xml"},
                        new String[] {"Morning Tone", "Podcast"}, new String[] {"A tone.", "The feed."}, types)
                .build();
        // Expected values: the channel's " Tones " is stored trimmed. The trackFolder repeats the
        // id. Episode One takes its artist from itunes:author and Episode Two from author. Nothing
        // is current yet, so the index is −1.
        assertEquals("Audio560248/list|Tone Podcast|Tones|http://localhost:8089/|Ensemble|http://localhost:8089/cover.png"
                        + "|null|null|null|Music|Audio560248/list|null|SEQUENTIAL|OFF|current -1"
                        + "\nASSET|track1.wav|Morning Tone|A tone.|null|null|null"
                        + "\nREMOTE|http://localhost:8089/one.mp3|One|The first.|Solo|null|null"
                        + "\nREMOTE|http://localhost:8089/two.mp3|Two|null|Duo|null|null",
                describe(playlist));

        // A feed that is not there (404) expands to nothing.
        assertNull(new Playlist.PlaylistExpander("Audio560248/list", "Podcast")
                .addTracks(new String[] {"http://localhost:8089/podcast/gone.xml"}, new String[] {"Gone"},
                        new String[] {""}, new String[] {"PODCAST_FEED"})
                .build());
    }

    @Test
    public void managerReportsItsStatus() {
        // LOAD of a missing file: NOT_FOUND, and the screen is told nothing was loaded, and why.
        Intent broadcast = run(Audio560248_PlaylistManager.createLoadIntent(Host.app(), "none.json"), 1);
        assertEquals("PLAYLIST_NOT_LOADED", action(broadcast));
        assertEquals("NOT_FOUND", broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals("none.json", broadcast.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // EXPAND: EXPANDED with the episodes in the manager's slot; with SAVE_AFTER_EXPANDING then SAVED.
        Host.serve(Host.FEED_PATH, ExpandablePlaylistTest.feed("Episode One"));
        broadcast = run(expand(false), 1);
        assertEquals("PLAYLIST_EXPANDED", action(broadcast));
        assertEquals("Audio560248/playlist_1002231_591227_560248", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertEquals("Episode One", Audio560248_PlaylistManager.getLoadedPlaylist().getItem(1).title);
        // The expanded list keeps its owner screen, which the playback notification opens.
        assertEquals(Audio560248.class.getName(), Audio560248_PlaylistManager.getLoadedPlaylist().ownerClassName);
        // Without SAVE_AFTER_EXPANDING, no file is written.
        assertFalse(new File(Host.app().getFilesDir(), "Audio560248_playlist.json").exists());
        // Count 2, because saving adds a second broadcast after the expand broadcast.
        broadcast = run(expand(true), 2);
        assertEquals("PLAYLIST_SAVED", action(broadcast));
        assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(broadcasts.size() - 2)));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(Host.app().getFilesDir(), "Audio560248_playlist.json").exists());

        // An expand error (the feed gives 404): ERROR_EXPANDING, broadcast with its status.
        Host.files.remove(Host.FEED_PATH);
        // Count 1: a failed expand sends only ERROR, with no PLAYLIST_EXPANDED before it.
        broadcast = run(expand(true), 1);
        assertEquals("ERROR", action(broadcast));
        assertEquals("ERROR_EXPANDING", broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void aCancelBeforeTheExpandIsReportedOnce() {
        // Audio560237's manager: CANCEL is taken at once, the EXPAND behind it then finds it cancelled.
        String prefix = "com.callera.nissasabyanfull.Audio560237.PlaylistManager.";
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        // A base built from a bare expander, so the EXPAND has a loaded playlist to work on.
        Audio560237_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander(Host.app()).build());
        // All three are started back to back. Each carries the same FILENAME extra, which the
        // EXPAND and the LOAD read.
        for (String action : new String[] {"CANCEL", "EXPAND", "LOAD"}) {
            Host.app().startService(new Intent(prefix + "action." + action, null, Host.app(), Audio560237_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", "Audio560237_playlist.json"));
        }
        // The wait ends at two errors, and the list must then hold exactly the EXPAND's
        // cancellation followed by the LOAD's.
        Host.await(() -> errors.size() >= 2);
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), errors);
    }
}
