/*
 * Drives the row context menu's "track info" action in Robolectric and checks the text of the
 * dialog it opens. open() serves the feed and episode, launches a screen and blocks until its rows
 * are bound. trackInfo() then selects menu item 6 and waits for a new dialog to replace the wait
 * dialog, and shown() flattens that dialog's visible text. Tags are registered with
 * ShadowMediaMetadataRetriever under the exact source string the loader will open, so those keys
 * must match. StatusPage calls TrackMetadataLoader directly, without any screen.
 */
package com.callera.nissasabyanfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 11, job 7: the row menu's "track info" (group 6) on each screen, for a packaged asset, a
 * remote file and (on the screens that list one) a live stream's status page, a failed fetch,
 * and cancelling the wait; then the rules of the status page parsing.
 */
@RunWith(Enclosed.class)
public class TrackInfoTest {
    /** Audio560248's first episode, in the feed Host serves. */
    static final String EPISODE = "http://localhost:8089/podcast/one.mp3";

    /** Launches a screen (serving 248's feed and episode first) and waits for its rows. */
    static Activity open(Class<? extends Activity> screen) {
        // Both paths are registered before the launch, so any fetch the screen makes while
        // starting finds them.
        Host.serveFeed();
        Host.serve("/podcast/one.mp3", new byte[] {1, 2, 3});
        Activity activity = Host.launch(screen).get();
        RecyclerView rows = Host.list(activity);
        // The wait ends only once row 1 holds an item whose type is not PODCAST_FEED and has a
        // view holder, so the menu is opened on a bound row rather than on a half-filled list.
        Host.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 1
                && ((PlaylistAdapter) rows.getAdapter()).getItem(1).type != AudioItem.TrackType.PODCAST_FEED
                && rows.findViewHolderForAdapterPosition(1) != null);
        return activity;
    }

    /** Chooses "track info" on a row and returns the info dialog once it shows. */
    static Dialog trackInfo(Activity activity, int row) {
        activity.onContextItemSelected(Host.rowItem(activity, row, 6));
        // The dialog that is latest right after the selection is the wait dialog; its identity is
        // captured so the next wait can tell when a different one has appeared.
        Dialog wait = ShadowDialog.getLatestDialog();
        // A dialog that is merely newer is not enough: it must also be showing before its text is
        // read.
        Host.await(() -> ShadowDialog.getLatestDialog() != wait && ShadowDialog.getLatestDialog().isShowing());
        // the wait dialog (3) is removed, which dismisses it on the phone (not in Robolectric)
        assertNull(shadowOf(activity).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    /** The texts the dialog shows, in order. */
    static String shown(Dialog dialog) {
        return shown(dialog.findViewById(R.id.scrollview));
    }

    /**
     * Views that are not VISIBLE give "" along with all their children. A TextView returns its own
     * text without descending, and other groups join their non-empty children with " | ". For
     * example, a title "Dawn" followed by a row holding "Artist" and "The Tone Band" flattens to
     * "Dawn | Artist | The Tone Band".
     */
    private static String shown(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = shown(((ViewGroup) view).getChildAt(i));
                if (child.length() > 0) text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }

    /**
     * The data source of a packaged asset as MediaMetadataRetriever's shadow will know it: assets
     * are read from the resource package, each at its own offset.
     */
    static String assetSource(String path) throws IOException {
        // The transform keys every file-descriptor source as "asset@" plus its offset. The return
        // line builds that same string from openFd's start offset, so tags stored under it are
        // found when the asset is opened. The transform is set globally and is not reset
        // afterwards.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = Host.app().getAssets().openFd(path)) {
            return "asset@" + afd.getStartOffset();
        }
    }

    /**
     * Registers four keys for one source; the dialog text shows them in the order title, artist,
     * album, year.
     */
    static void tags(String source, String title, String album, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Each test runs once for every screen that Host.screens() lists. The h800dp qualifier gives a
     * tall window for the rows the tests open menus on.
     */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    @Config(qualifiers = "h800dp")
    public static class EveryScreen {
        private final Class<? extends Activity> screen;

        public EveryScreen(Class<? extends Activity> screen) {
            this.screen = screen;
        }

        @Parameters(name = "{0}")
        public static List<Object[]> screens() {
            return Host.screens();
        }

        @Test
        public void assetTrackShowsItsTags() throws IOException {
            // substring(5) drops the leading "Audio", so Audio560237 gives "560237", which names
            // that screen's asset folder.
            String id = screen.getSimpleName().substring(5);
            tags(assetSource("Audio" + id + "/playlist_1002231_591227_" + id + "/track1.wav"),
                    "Dawn", "Tones Vol. 1", "The Tone Band", "2001");
            Activity activity = open(screen);
            assertEquals("Dawn | Artist | The Tone Band | Album | Tones Vol. 1 | Year | 2001"
                    + " | Description | A packaged tone.", shown(trackInfo(activity, 0)));
        }

        @Test
        public void remoteTrackShowsItsTags() {
            // On Audio560248 the remote row is the episode already served by open(); the other
            // screens each get their own remote file.
            String uri = screen == Audio560248.class ? EPISODE
                    : "http://localhost:8089/audio/remote" + screen.getSimpleName().substring(5) + ".mp3";
            // Host serves by path, so the host prefix is stripped, while the tags stay keyed by
            // the full URI.
            Host.serve(uri.substring("http://localhost:8089".length()), new byte[] {1, 2, 3});
            tags(uri, "Far Tone", "Remote Album", "Remote Band", "1999");
            Activity activity = open(screen);
            // The remote track sits at a different row index depending on the screen.
            int row = screen == Audio560248.class ? 1 : 2;
            String description = screen == Audio560248.class ? "The first tone." : "A tone on the server.";
            assertEquals("Far Tone | Artist | Remote Band | Album | Remote Album | Year | 1999"
                    + " | Description | " + description, shown(trackInfo(activity, row)));
        }

        @Test
        public void cancellingTheWaitCancelsTheLoader() {
            Activity activity = open(screen);
            // The paused executor holds the loader's background work until runAll(). This means
            // the wait dialog can be cancelled before the work finishes, and the finished work is
            // then checked to show nothing.
            PausedExecutorService background = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(background);
            activity.onContextItemSelected(Host.rowItem(activity, 0, 6));
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            wait.cancel();
            Host.settle();
            background.runAll();
            Host.settle();
            assertFalse(wait.isShowing());
            // The latest dialog still being the wait dialog proves that no info dialog was created
            // after the cancel.
            assertTrue("no info dialog after a cancel", ShadowDialog.getLatestDialog() == wait);
            background.shutdown();
        }
    }

    /** The screens whose playlist holds a live stream (Audio560248's is a podcast feed). */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    @Config(qualifiers = "h800dp")
    public static class LiveStream {
        private final Class<? extends Activity> screen;

        public LiveStream(Class<? extends Activity> screen) {
            this.screen = screen;
        }

        @Parameters(name = "{0}")
        public static List<Object[]> screens() {
            return Host.liveStreamScreens();
        }

        @Test
        public void statusPageShowsTheStreamStatus() {
            // The body's seven comma-separated fields map, as StatusPage shows, to current
            // listeners, status, peak, max, unique, bitrate and title. Here that gives 5
            // listeners, status 1 shown as "online", peak 9, max 100, 4 unique, 128 kbps and "Song
            // A".
            Host.serve("/7.html", "<html><body>5,1,9,100,4,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8));
            Activity activity = open(screen);
            assertEquals("Live Radio\n\nSong A | Stream | Status: online\nListeners: 5 (4 unique)\n"
                    + "Peak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps | Description | A live stream.",
                    shown(trackInfo(activity, 3)));
        }

        @Test
        public void failedFetchStillShowsTitleAndDescription() {
            // Removing the page makes its fetch fail.
            Host.files.remove("/7.html");
            Activity activity = open(screen);
            assertEquals("Live Radio | Description | A live stream.", shown(trackInfo(activity, 3)));
            // the failed page is remembered and not asked for again
            Host.serve("/7.html", "<html><body>5,1,9,100,4,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8));
            assertEquals("Live Radio | Description | A live stream.", shown(trackInfo(activity, 3)));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class StatusPage {
        /**
         * A null page removes the path so the fetch gets a 404. One-element arrays let the
         * callback lambda hand back its result, and await blocks until the callback has run. A
         * null result means the page was rejected.
         */
        private static ShoutcastInfo load(String page) {
            if (page == null) Host.files.remove("/7.html");
            else Host.serve("/7.html", page.getBytes(StandardCharsets.UTF_8));
            ShoutcastInfo[] result = new ShoutcastInfo[1];
            boolean[] done = new boolean[1];
            new TrackMetadataLoader(info -> {
                result[0] = info;
                done[0] = true;
            }).execute("http://localhost:8089/live560237");
            Host.await(() -> done[0]);
            return result[0];
        }

        @Test
        public void parsesTheStatusPage() {
            // The title keeps its commas, so everything after the sixth comma is taken as the
            // title.
            ShoutcastInfo info = load("<html><body>7,0,8,50,6,64,Rock, Paper, Scissors</body></html>");
            assertEquals("Rock, Paper, Scissors", info.getSongTitle());
            assertEquals(Arrays.asList(7, 0, 8, 50, 6, 64), Arrays.asList(info.currentListeners, info.status,
                    info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
            // A page with fewer than seven fields yields null rather than a partial ShoutcastInfo.
            assertNull("a short page", load("<html><body>5,1,9</body></html>"));
            // A non-numeric count field also yields null.
            assertNull("a garbled page", load("<html><body>five,1,9,100,4,128,Song</body></html>"));
            assertNull("no page (404)", load(null));
        }
    }
}
