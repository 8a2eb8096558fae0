package com.callera.nissasabyanfull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Job 9 on each screen: download, download and play, cancel and delete a download from the row's
 * context menu, and the cache kept across a restart; the screens' sync keeps the rows in line with
 * the files.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadTest {
    /**
     * These are the served download bytes; the cached file is compared against them byte for byte.
     */
    static final byte[] TONE = "ID3 tone!".getBytes(StandardCharsets.UTF_8);

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry gives the screen, the row position holding the track, and the track's path on
        // the test host.
        return Arrays.asList(new Object[][] {
                {Audio560237.class, 2, "/audio/remote560237.mp3"},
                {Audio560248.class, 1, "/podcast/one.mp3"},
                {Audio560269.class, 2, "/audio/remote560269.mp3"}});
    }

    private final Class<? extends Activity> screen;
    private final int row;
    private final String path;
    private final String uri;

    public DownloadTest(Class<? extends Activity> screen, int row, String path) {
        this.screen = screen;
        this.row = row;
        this.path = path;
        // Each parameter set serves its own path before its test runs.
        this.uri = "http://localhost:8089" + path;
        Host.serve(path, TONE);
    }

    @Before
    public void freshProcess() {
        // A new process: no cache map is registered yet.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Audio560248's row 1 (/podcast/one.mp3) comes from this feed, so the feed is served
        // before every launch.
        Host.serveFeed();
    }

    @Test
    public void downloadPlayCancelDeleteAndRestart() throws Exception {
        ActivityController<? extends Activity> controller = Host.launch(screen);
        Activity activity = controller.get();
        File dir = new File(Host.app().getFilesDir(), "audio_cache");

        // Download: the file lands in the cache and the row shows it downloaded.
        Host.await(() -> rowView(activity) != null && Host.rowItem(activity, row, PlaylistAdapter.GROUP_DOWNLOAD) != null);
        Host.pick(activity, row, PlaylistAdapter.GROUP_DOWNLOAD);
        Host.await(() -> mark(activity) == R.drawable.ic_row_downloaded);
        assertArrayEquals(TONE, Files.readAllBytes(only(dir).toPath()));
        assertNotNull(Host.rowItem(activity, row, PlaylistAdapter.GROUP_DELETE_DOWNLOAD));
        // Asked again, the file is already in the cache: no download starts, so the service
        // stays out of the foreground.
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // For a file already cached, startDownload returns true without starting a job.
        assertTrue(cache.startDownload(uri, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Delete: the file and the mark are gone.
        Host.pick(activity, row, PlaylistAdapter.GROUP_DELETE_DOWNLOAD);
        Host.await(() -> mark(activity) == 0);
        assertEquals(0, dir.list().length);

        // Cancel: a running download (the host is slow to answer) is stopped, nothing is kept and
        // the row offers the download again.
        CountDownLatch slowHost = Host.hold(path);
        Host.pick(activity, row, PlaylistAdapter.GROUP_DOWNLOAD);
        Host.await(() -> state() == CacheItem.ItemState.DOWNLOADING && mark(activity) == R.drawable.ic_row_downloading);
        Host.pick(activity, row, PlaylistAdapter.GROUP_CANCEL_DOWNLOAD);
        Host.settle();
        // Released only after the cancel has settled, so the download is stopped mid-request
        // rather than finished.
        slowHost.countDown();
        Host.await(() -> state() == CacheItem.ItemState.CANCELLED);
        assertEquals(0, dir.list().length);
        assertEquals(0, mark(activity));
        assertNotNull(Host.rowItem(activity, row, PlaylistAdapter.GROUP_DOWNLOAD));

        // Download and play: the track plays from the local file once it is downloaded.
        List<DataSource> sources = new ArrayList<>();
        // Records every data source MediaPlayer is given, so the last one can be checked against
        // the local file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(30000, 0);
        });
        Host.pick(activity, row, PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY);
        AudioService player = Host.player();
        Host.await(() -> player.isPlaying() && uri.equals(player.getCurrentItem().uri));
        // Play starts from the cache, not from the URL.
        assertFalse(player.isStreaming());
        assertEquals(player.getCurrentItem().title, Host.text(activity, R.id.track_title));
        File local = only(dir);
        // The last source is checked, since earlier plays may have set others.
        assertEquals(DataSource.toDataSource(local.getPath()), sources.get(sources.size() - 1));

        // Restart: the cache file keeps the download and the row shows it again.
        Host.stop(controller);
        File cacheFile = Host.app().getFileStreamPath("audio_cache.dat");
        // The cache file may be written after stop returns, so the test waits for the entry rather
        // than reading it once.
        Host.await(() -> downloadedIn(cacheFile));
        controller = Host.launch(screen);
        Activity again = controller.get();
        Host.await(() -> rowView(again) != null && mark(again) == R.drawable.ic_row_downloaded);
        assertNotNull(Host.rowItem(again, row, PlaylistAdapter.GROUP_DELETE_DOWNLOAD));
        // A row that is downloaded no longer offers a plain download.
        assertNull(Host.rowItem(again, row, PlaylistAdapter.GROUP_DOWNLOAD));
        assertTrue(local.exists());

        // The sync keeps the row in line with the files: a file gone while the app was away is
        // no longer shown as downloaded.
        Host.stop(controller);
        // Deleted while no screen or service runs, like a file removed while the app was away.
        assertTrue(local.delete());
        Activity third = Host.launch(screen).get();
        Host.await(() -> rowView(third) != null && Host.rowItem(third, row, PlaylistAdapter.GROUP_DOWNLOAD) != null);
        assertEquals(0, mark(third));
        assertNull(Host.rowItem(third, row, PlaylistAdapter.GROUP_DELETE_DOWNLOAD));
    }

    /**
     * Null until a map is registered under audio_cache.dat.
     */
    private CacheItem.ItemState state() {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        return map != null ? map.getState(uri) : null;
    }

    /**
     * Returns false while the file is missing or partly written, since any read or parse error
     * counts as not yet saved.
     */
    private boolean downloadedIn(File cacheFile) {
        try {
            JSONObject items = new JSONObject(new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8))
                    .getJSONObject("items");
            // The file holds {"items": {uri: {"downloaded": ...}}}.
            return items.has(uri) && items.getJSONObject(uri).getBoolean("downloaded");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fails unless the directory holds exactly one file, and lists the files in the message.
     */
    private static File only(File dir) {
        File[] files = dir.listFiles();
        assertNotNull(files);
        assertEquals(Arrays.toString(files), 1, files.length);
        return files[0];
    }

    /**
     * Null while the row at this position is not laid out.
     */
    private View rowView(Activity activity) {
        RecyclerView.ViewHolder holder = Host.list(activity).findViewHolderForAdapterPosition(row);
        return holder != null ? holder.itemView : null;
    }

    /** The row's icon as a drawable resource id; 0 when it shows none. */
    private int mark(Activity activity) {
        // Needs a laid-out row, so callers wait for rowView first.
        Drawable icon = ((ImageView) rowView(activity).findViewById(R.id.playlist_row_icon)).getDrawable();
        return icon != null ? shadowOf(icon).getCreatedFromResId() : 0;
    }
}
