/*
 * Checks three things on every screen Host.screens lists. First, the shuffle and repeat buttons
 * and submenus, with their toasts and checked states, across a restart. Second, what follows the
 * end of a track under each repeat mode and under shuffle. Third, the screen reopened from the
 * playback notification. Each launch serves the feed first; modes and positions are read from the
 * shared player service, which keeps playing after the screen is destroyed.
 */
package com.callera.nissasabyanfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Issue 11, jobs 4, 5 and 12 on each screen: shuffle and repeat from the buttons and the submenus,
 * kept across a restart; the end of a track going on as the modes say; the playback notification
 * opening the screen without restarting playback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModesTest {
    /**
     * Each entry holds one screen class, passed alone to the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Host.screens();
    }

    private final Class<? extends Activity> screen;

    public ModesTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart() {
        ActivityController<? extends Activity> controller = launch(new Intent(Intent.ACTION_MAIN));
        Activity activity = Host.ready(controller);
        // From a fresh launch shuffle is off and repeat is OFF, so the button cycles from there:
        // shuffle toggles, and repeat steps ONE_TRACK, ALL_TRACKS, then back to OFF.
        click(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.player().getShuffleMode());
        click(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Host.player().getShuffleMode());
        click(activity, R.id.indicator_repeat, R.string.repeating_current_song);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.player().getRepeatMode());
        click(activity, R.id.indicator_repeat, R.string.repeating_all_songs);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.player().getRepeatMode());
        click(activity, R.id.indicator_repeat, R.string.repeat_is_off);
        assertEquals(Playlist.RepeatMode.OFF, Host.player().getRepeatMode());

        // The submenus set a mode directly rather than stepping through the cycle, so ONE_TRACK
        // follows ALL_TRACKS in one pick.
        choose(activity, R.id.shuffle_mode, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.player().getShuffleMode());
        choose(activity, R.id.repeat_mode, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.player().getRepeatMode());
        choose(activity, R.id.repeat_mode, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.player().getRepeatMode());
        assertTrue(checked(activity, R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(activity, R.id.repeat_mode, R.id.repeat_mode_single));

        // After the restart both the submenu checks and the player keep SHUFFLE and ONE_TRACK, and
        // the repeat button carries on from ONE_TRACK to ALL_TRACKS.
        activity = Host.ready(Host.restart(controller));
        assertTrue(checked(activity, R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(activity, R.id.repeat_mode, R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.player().getRepeatMode());
        click(activity, R.id.indicator_repeat, R.string.repeating_all_songs);
        click(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        choose(activity, R.id.shuffle_mode, R.id.shuffle_mode_off);
        assertTrue(checked(activity, R.id.shuffle_mode, R.id.shuffle_mode_off));
    }

    @Test
    public void theEndOfATrackGoesOnAsTheModesSay() {
        Activity activity = Host.ready(launch(new Intent(Intent.ACTION_MAIN)));
        List<String> titles = titles(activity);
        int last = titles.size() - 1;
        assertEquals(titles.get(0), nowPlaying(activity));
        playToEnd();
        assertEquals("OFF goes on to the next", titles.get(1), nowPlaying(activity));
        click(activity, R.id.indicator_repeat, R.string.repeating_current_song);
        playToEnd();
        assertEquals("ONE_TRACK plays it again", titles.get(1), nowPlaying(activity));
        // A position under 1000 ms shows the track started over rather than staying at its end.
        assertTrue(Host.player().isPlaying() && Host.player().getCurrentPosition() < 1000);
        click(activity, R.id.indicator_repeat, R.string.repeating_all_songs);
        // The last row is tapped so that its end tests the wrap to row 0 here, and the stop under
        // OFF further down.
        Host.tapRow(activity, last);
        playToEnd();
        assertEquals("ALL_TRACKS wraps", titles.get(0), nowPlaying(activity));
        click(activity, R.id.indicator_repeat, R.string.repeat_is_off);
        Host.tapRow(activity, last);
        playToEnd();
        assertTrue("OFF stops after the last", Host.player().isStopped());
        assertTrue(Host.shown(activity, R.id.play));

        // Shuffle, with ALL_TRACKS: the order the next button goes through, a new one that is not
        // the rows' order, and then each end of a track goes the same way.
        click(activity, R.id.indicator_repeat, R.string.repeating_current_song);
        // Repeat was OFF, so the click above gave ONE_TRACK and this one gives ALL_TRACKS.
        click(activity, R.id.indicator_repeat, R.string.repeating_all_songs);
        Host.tapRow(activity, 0);
        // The order next goes through from row 0 without shuffle is the rows shifted by one:
        // titles A, B, C give B, C, A.
        List<String> sequential = new ArrayList<>(titles.subList(1, titles.size()));
        sequential.add(titles.get(0));
        List<String> shuffled = sequential;
        // shuffled starts as the very same list, so the loop runs at least once; an order equal to
        // the sequential one is dropped by turning shuffle off and on again, for up to 30 tries.
        for (int tries = 0; shuffled.equals(sequential) && tries < 30; tries++) {
            click(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
            shuffled = new ArrayList<>();
            for (int i = 0; i < titles.size(); i++) {
                Host.click(activity, R.id.next);
                shuffled.add(nowPlaying(activity));
            }
            if (shuffled.equals(sequential)) click(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        }
        // After as many presses as there are rows, the shuffled round ends back on row 0's track
        // and holds the same titles as the rows.
        assertEquals(titles.get(0), shuffled.get(last));
        assertEquals(new HashSet<>(titles), new HashSet<>(shuffled));
        // Letting each track end must follow exactly the order the next button went through.
        List<String> ended = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++) {
            playToEnd();
            ended.add(nowPlaying(activity));
        }
        assertEquals(shuffled, ended);
    }

    @Test
    public void theNotificationOpensTheScreenWithoutRestartingPlayback() throws Exception {
        ActivityController<? extends Activity> controller = launch(new Intent(Intent.ACTION_MAIN));
        Activity activity = Host.ready(controller);
        // The second row is chosen so the notification names a track other than the one a fresh
        // start plays.
        String second = titles(activity).get(1);
        Host.click(activity, R.id.next);
        assertEquals(second, nowPlaying(activity));
        Host.advance(5000);
        // The player runs in the foreground, and its latest notification must name the track now
        // playing.
        Notification notification = shadowOf(Host.player()).getLastForegroundNotification();
        assertEquals(second, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The user has left the screen; the player goes on, and the notification is tapped.
        controller.pause().stop().destroy();
        Host.settle();
        // Sending the content intent with no activity alive records the start of the screen it
        // targets, which is then launched with that same intent.
        notification.contentIntent.send();
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        activity = Host.ready(launch(opened));
        assertTrue(Host.player().isPlaying());
        assertEquals(second, nowPlaying(activity));
        // Five seconds had played before the screen was destroyed, so a position of 5000 ms or
        // more shows the track went on instead of restarting.
        assertTrue("playback went on", Host.player().getCurrentPosition() >= 5000);
        assertTrue(Host.shown(activity, R.id.pause));
    }

    private ActivityController<? extends Activity> launch(Intent intent) {
        Host.serveFeed();
        return Host.launch(screen, intent);
    }

    private static List<String> titles(Activity activity) {
        RecyclerView rows = Host.list(activity);
        List<String> titles = new ArrayList<>();
        // A row's text is cut at its first " | ", keeping the part before it as the title.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) titles.add(Host.text(Host.row(activity, i)).split(" \\| ")[0]);
        return titles;
    }

    private static String nowPlaying(Activity activity) {
        return Host.text(activity, R.id.track_title);
    }

    /** Lets the playing track run to its end, and a little further. */
    private static void playToEnd() {
        // Advances by the time left plus 200 ms: at 12000 of a 30000 ms track it advances 18200,
        // so the end is passed and what follows it has begun.
        Host.advance(Host.player().getDuration() - Host.player().getCurrentPosition() + 200);
    }

    /** Taps a button and checks the message it shows. */
    private static void click(Activity activity, int button, int message) {
        Host.click(activity, button);
        // Compares with the latest toast, so each click must show its own message.
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static MenuItem item(Activity activity, int submenu, int id) {
        return Host.optionsItem(activity, submenu).getSubMenu().findItem(id);
    }

    private static void choose(Activity activity, int submenu, int id) {
        // Calls onOptionsItemSelected directly with the submenu's item, then settles so the
        // player's change can be read.
        activity.onOptionsItemSelected(item(activity, submenu, id));
        Host.settle();
    }

    private static boolean checked(Activity activity, int submenu, int id) {
        return item(activity, submenu, id).isChecked();
    }
}
