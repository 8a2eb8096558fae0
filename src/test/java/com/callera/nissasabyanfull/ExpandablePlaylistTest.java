package com.callera.nissasabyanfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 11: the expandable playlist of Audio560248 (its arrays hold the podcast feed): the first start
 * expands the feed and saves it, the next start loads the saved file, refresh expands again with its
 * spinner, and a failed expand stops the spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandablePlaylistTest {
    /**
     * The packaged first row's text, which always comes ahead of the feed's episodes.
     */
    static final String PACKAGED = "Morning Tone | A packaged tone.";

    /** A podcast feed with one episode per title. */
    static byte[] feed(String... titles) {
        // Titles go into the XML unescaped. Spaces become underscores in the enclosure URL, e.g.
        // "Episode One" gives /podcast/Episode_One.mp3.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Tone Podcast</title><link>http://localhost:8089/</link><description>Tones</description>");
        for (String title : titles) {
            xml.append("<item><title>").append(title).append("</title><description>About ").append(title)
                    .append(".</description><enclosure url=\"http://localhost:8089/podcast/")
                    .append(title.replace(' ', '_')).append(".mp3\" type=\"audio/mpeg\" length=\"3\"/></item>");
        }
        return xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String rows(Activity activity) {
        // Every row's text joined with " | ", giving the title and then the description of each
        // episode.
        return Host.text(Host.list(activity));
    }

    /** The refresh item of the options menu the screen made, from the action bar's toolbar. */
    static MenuItem refreshItem(Activity activity) {
        // The menu lives on the toolbar, so it is found by walking the decor view.
        return findToolbar(activity.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);
    }

    static Toolbar findToolbar(View view) {
        // Searches depth first; the first Toolbar found wins, and the result is null if there is
        // none.
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static PlaylistStatus status() {
        return Audio560248_PlaylistManager.getStatus(Host.app());
    }

    @Test
    public void expandsSavesLoadsAndRefreshes() throws Exception {
        File saved = new File(Host.app().getFilesDir(), "Audio560248_playlist.json");
        String firstRows = PACKAGED + " | Episode One | About Episode One. | Episode Two | About Episode Two.";

        // First start: the feed is expanded into episodes and saved to the app's files.
        Host.serve(Host.FEED_PATH, feed("Episode One", "Episode Two"));
        ActivityController<Audio560248> controller = Host.launch(Audio560248.class);
        Host.await(() -> status() == PlaylistStatus.SAVED && rows(controller.get()).length() > 0);
        assertEquals(firstRows, rows(controller.get()));
        assertTrue(saved.exists());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Episode Two"));

        // Next start: the rows come from the saved file, not from the changed feed.
        Host.serve(Host.FEED_PATH, feed("Episode Three"));
        ActivityController<Audio560248> next = Host.restart(controller);
        Activity screen = next.get();
        Host.await(() -> status() == PlaylistStatus.SAVED && rows(screen).length() > 0);
        assertEquals(firstRows, rows(screen));

        // Refresh expands the feed again; its spinner shows until the new rows arrive.
        MenuItem refresh = refreshItem(screen);
        // The spinner is the refresh item's action view; it is expanded while refreshing.
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        Host.await(() -> rows(screen).contains("Episode Three"));
        assertEquals(PACKAGED + " | Episode Three | About Episode Three.", rows(screen));
        assertFalse(refresh.isActionViewExpanded());

        // A feed that is gone (404): the expand fails, the spinner stops and the rows stay.
        Host.files.remove(Host.FEED_PATH);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.await(() -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(PACKAGED + " | Episode Three | About Episode Three.", rows(screen));
        // Closed, and its save on stop finished, so nothing of it reaches the next test.
        next.pause().stop().destroy();
        Host.await(() -> status() == PlaylistStatus.SAVED);
    }

    @Test
    public void aRotationWhileTrackInfoIsLoadingLoadsTheListAgain() {
        Host.serveFeed();
        ActivityController<Audio560248> controller = Host.launch(Audio560248.class);
        Host.ready(controller);
        // The tags are still being read when the screen turns, so the wait dialog is restored
        // before the list is loaded again.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Host.pick(controller.get(), 0, 6);
        controller.recreate();
        Activity screen = controller.get();
        Host.await(() -> rows(screen).contains("Episode Two"));
        assertTrue(rows(screen).startsWith(PACKAGED));
        // Shut down so the queued task cannot run into the next test.
        background.shutdown();
    }
}
