package com.callera.nissasabyanfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Issue 11, jobs 4, 5 and 12 on each screen: shuffle and repeat from the buttons and the submenus,
 * kept across a restart; the end of a track going on as the modes say; the playback notification
 * opening the screen without restarting playback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModesTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio560237.class}, {Audio560248.class}, {Audio560269.class}});
    }

    private final Class<? extends Activity> screen;

    public ModesTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart() {
        ActivityController<? extends Activity> controller = launch(new Intent(Intent.ACTION_MAIN));
        Activity activity = ready(controller);
        click(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        click(activity, R.id.indicator_repeat, R.string.repeating_current_song);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(activity, R.id.indicator_repeat, R.string.repeating_all_songs);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(activity, R.id.indicator_repeat, R.string.repeat_is_off);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());

        choose(activity, R.id.shuffle_mode, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        choose(activity, R.id.repeat_mode, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        choose(activity, R.id.repeat_mode, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertTrue(checked(activity, R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(activity, R.id.repeat_mode, R.id.repeat_mode_single));

        activity = ready(Host.restart(controller));
        assertTrue(checked(activity, R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(activity, R.id.repeat_mode, R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(activity, R.id.indicator_repeat, R.string.repeating_all_songs);
        click(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        choose(activity, R.id.shuffle_mode, R.id.shuffle_mode_off);
        assertTrue(checked(activity, R.id.shuffle_mode, R.id.shuffle_mode_off));
    }

    @Test
    public void theEndOfATrackGoesOnAsTheModesSay() {
        Activity activity = ready(launch(new Intent(Intent.ACTION_MAIN)));
        List<String> titles = titles(activity);
        int last = titles.size() - 1;
        assertEquals(titles.get(0), nowPlaying(activity));
        playToEnd();
        assertEquals("OFF goes on to the next", titles.get(1), nowPlaying(activity));
        click(activity, R.id.indicator_repeat, R.string.repeating_current_song);
        playToEnd();
        assertEquals("ONE_TRACK plays it again", titles.get(1), nowPlaying(activity));
        assertTrue(player().isPlaying() && player().getCurrentPosition() < 1000);
        click(activity, R.id.indicator_repeat, R.string.repeating_all_songs);
        tapRow(activity, last);
        playToEnd();
        assertEquals("ALL_TRACKS wraps", titles.get(0), nowPlaying(activity));
        click(activity, R.id.indicator_repeat, R.string.repeat_is_off);
        tapRow(activity, last);
        playToEnd();
        assertTrue("OFF stops after the last", player().isStopped());
        assertTrue(Host.shown(activity, R.id.play));

        // Shuffle, with ALL_TRACKS: the order the next button goes through, a new one that is not
        // the rows' order, and then each end of a track goes the same way.
        click(activity, R.id.indicator_repeat, R.string.repeating_current_song);
        click(activity, R.id.indicator_repeat, R.string.repeating_all_songs);
        tapRow(activity, 0);
        List<String> sequential = new ArrayList<>(titles.subList(1, titles.size()));
        sequential.add(titles.get(0));
        List<String> shuffled = sequential;
        for (int tries = 0; shuffled.equals(sequential) && tries < 30; tries++) {
            click(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
            shuffled = new ArrayList<>();
            for (int i = 0; i < titles.size(); i++) {
                click(activity, R.id.next);
                shuffled.add(nowPlaying(activity));
            }
            if (shuffled.equals(sequential)) click(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        }
        assertEquals(titles.get(0), shuffled.get(last));
        assertEquals(new HashSet<>(titles), new HashSet<>(shuffled));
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
        Activity activity = ready(controller);
        String second = titles(activity).get(1);
        click(activity, R.id.next);
        assertEquals(second, nowPlaying(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Notification notification = shadowOf(player()).getLastForegroundNotification();
        assertEquals(second, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The user has left the screen; the player goes on, and the notification is tapped.
        controller.pause().stop().destroy();
        Host.settle();
        notification.contentIntent.send();
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        activity = ready(launch(opened));
        assertTrue(player().isPlaying());
        assertEquals(second, nowPlaying(activity));
        assertTrue("playback went on", player().getCurrentPosition() >= 5000);
        assertTrue(Host.shown(activity, R.id.pause));
    }

    private ActivityController<? extends Activity> launch(Intent intent) {
        Host.serve("/podcast/feed560248.xml", Start.FEED.getBytes(StandardCharsets.UTF_8));
        return Host.launch(screen, intent);
    }

    /** The screen once its rows are shown. */
    private static Activity ready(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        Host.await(() -> ((ViewGroup) activity.findViewById(R.id.recycler)).getChildCount() > 0);
        return activity;
    }

    /** The row at a position of the list, scrolled to as the user would. */
    private static View row(Activity activity, int position) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        rows.scrollToPosition(position);
        Host.settle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(Activity activity) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) titles.add(Host.text(row(activity, i)).split(" \\| ")[0]);
        return titles;
    }

    private static void tapRow(Activity activity, int position) {
        row(activity, position).performClick();
        Host.settle();
    }

    private static String nowPlaying(Activity activity) {
        return Host.text(activity.findViewById(R.id.track_title));
    }

    /** Lets the playing track run to its end, and a little further. */
    private static void playToEnd() {
        AudioService player = player();
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(player.getDuration() - player.getCurrentPosition() + 200));
        Host.settle();
    }

    private static AudioService player() {
        return Host.service(AudioService.class);
    }

    private static void click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        Host.settle();
    }

    /** Taps a button and checks the message it shows. */
    private static void click(Activity activity, int button, int message) {
        click(activity, button);
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** The options menu as the action bar builds it before showing it. */
    private static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static MenuItem item(Activity activity, int submenu, int id) {
        return menu(activity).findItem(submenu).getSubMenu().findItem(id);
    }

    private static void choose(Activity activity, int submenu, int id) {
        activity.onOptionsItemSelected(item(activity, submenu, id));
        Host.settle();
    }

    private static boolean checked(Activity activity, int submenu, int id) {
        return item(activity, submenu, id).isChecked();
    }
}
