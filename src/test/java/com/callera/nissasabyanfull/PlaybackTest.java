/*
 * Runs one set of playback checks against every screen class from Host.screens(), and
 * Robolectric's parameterized runner builds one test instance per screen. Each test launches the
 * screen through Host and drives it with row taps, button clicks, touch events, the options menu
 * and simulated time. It then reads the player's state from Host.player() and compares it with
 * what the control bar shows. The podcast flag is true only for Audio560248, and it changes the
 * expected rows, the failing rows and whether a feed is served before launch. Time is moved with
 * Host.advance and Host.settle, and positions are compared in whole seconds.
 */
package com.callera.nissasabyanfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 11, jobs 1-3, and issue 6's error path, on each of the three screens: the launch, a tap on a
 * row, the transport controls and the options menu's stop, and an unplayable track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // tall enough to show every row
public class PlaybackTest {
    /**
     * Each element of the returned list is one set of constructor arguments, so every test below
     * runs once per screen, and the name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Host.screens();
    }

    private final Class<? extends Activity> screen;
    private final boolean podcast;

    public PlaybackTest(Class<? extends Activity> screen) {
        this.screen = screen;
        // Derived once per instance so that every test and helper can branch on it.
        podcast = screen == Audio560248.class;
    }

    @Before
    public void serveFeed() {
        // The expandable playlist's feed, as Start serves it.
        if (podcast) Host.serveFeed();
    }

    /**
     * Titles in display order: three rows on the podcast screen and four elsewhere. The error test
     * picks a row and the row after it from this list.
     */
    private List<String> expectedRows() {
        return podcast ? Arrays.asList("Morning Tone", "Episode One", "Episode Two")
                : Arrays.asList("Morning Tone", "Evening Tone", "Remote Tone", "Live Radio");
    }

    private Activity launch() {
        return Host.ready(Host.launch(screen));
    }

    /** Asserts what the control bar shows: title, times, and which of play and pause is offered. */
    private static void assertControls(Activity activity, String title, String current, String total, boolean playing) {
        assertEquals(title, Host.text(activity, R.id.track_title));
        assertEquals(current, Host.text(activity, R.id.time_current));
        assertEquals(total, Host.text(activity, R.id.time_total));
        // Pause and play are checked as a pair, so a bar that shows both buttons, or neither,
        // fails.
        assertEquals(playing, Host.shown(activity, R.id.pause));
        assertEquals(!playing, Host.shown(activity, R.id.play));
    }

    @Test
    public void launchShowsRowsIdleControlsAndAutoPlaysTheFirstTrack() {
        // Opened from the playback notification: the rows, idle controls, nothing starts.
        ActivityController<? extends Activity> fromNotification =
                Host.launch(screen, new Intent().putExtra("fromNotification", true));
        Activity activity = Host.ready(fromNotification);
        // Titles are gathered from the laid-out children only, so any row that is not laid out is
        // missing from the comparison.
        RecyclerView rows = Host.list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(Host.text(rows.getChildAt(i).findViewById(R.id.playlist_row_title)));
        }
        assertEquals(expectedRows(), titles);
        assertControls(activity, "No track", "0:00", "0:00", false);
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals(AudioService.State.Stopped, Host.player().getState());
        // The first activity is taken through its whole lifecycle before the second launch, so the
        // fresh start below is the only live screen.
        fromNotification.pause().stop().destroy();

        // A fresh start from the launcher plays the first track.
        Activity started = launch();
        assertEquals(AudioService.State.Playing, Host.player().getState());
        assertEquals("Morning Tone", Host.player().getCurrentItem().title);
        assertControls(started, "Morning Tone", "0:00", "0:30", true);
        assertTrue(started.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        Activity activity = launch();
        String second = expectedRows().get(1);
        Host.tapRow(activity, 1);
        assertEquals(AudioService.State.Playing, Host.player().getState());
        assertEquals(second, Host.player().getCurrentItem().title);
        assertControls(activity, second, "0:00", "0:30", true);

        // A track of 30000 ms has run for 5000 ms here, so the progress is a little over 5000, and
        // 5000 / 1000 = 5.
        Host.advance(5000);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(30000, bar.getMax());
        // The clock also moves by the frames drawn meanwhile, so whole seconds are compared.
        assertEquals(5, bar.getProgress() / 1000);
        assertControls(activity, second, "0:05", "0:30", true);
    }

    @Test
    public void transportControlsActOnThePlayer() {
        Activity activity = launch();
        Host.advance(3000);
        Host.click(activity, R.id.pause);
        assertEquals(AudioService.State.Paused, Host.player().getState());
        // Position after 3000 ms of play; the division keeps any extra milliseconds from failing
        // the check.
        int paused = Host.player().getCurrentPosition();
        assertEquals(3, paused / 1000);
        Host.advance(2000);
        // Two more seconds pass while the position stays fixed, which shows the player is paused
        // and not just showing the pause state.
        assertEquals(paused, Host.player().getCurrentPosition());
        assertControls(activity, "Morning Tone", "0:03", "0:30", false);

        // Play resumes where it was paused.
        Host.click(activity, R.id.play);
        assertEquals(AudioService.State.Playing, Host.player().getState());
        assertEquals(3, Host.player().getCurrentPosition() / 1000);
        assertControls(activity, "Morning Tone", "0:03", "0:30", true);

        // Next moves from row 0 to row 1 and restarts the time at 0:00. Prev then returns to row 0
        // without leaving the playing state.
        Host.click(activity, R.id.next);
        assertEquals(expectedRows().get(1), Host.player().getCurrentItem().title);
        assertControls(activity, expectedRows().get(1), "0:00", "0:30", true);

        Host.click(activity, R.id.prev);
        assertEquals("Morning Tone", Host.player().getCurrentItem().title);
        assertEquals(AudioService.State.Playing, Host.player().getState());

        // A touch on the seek bar a third of the way along moves playback there.
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar must already be laid out, otherwise x below would be computed from a zero width.
        assertTrue(bar.getWidth() > 0);
        // A point one third of the way across the track area between the paddings. For example, a
        // width of 330 with 15 on each side gives 15 + 300 / 3 = 115. On a 30000 ms bar a third is
        // 10000 ms, hence the 10 seconds expected below.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 3f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point and time form a tap, so the bar jumps straight to
        // that spot instead of being dragged.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Lets the work posted by the touch run before the position is read.
        Host.settle();
        assertEquals(10, Host.player().getCurrentPosition() / 1000);
        assertEquals("0:10", Host.text(activity, R.id.time_current));

        // Stop from the options menu.
        Menu menu = shadowOf(activity).getOptionsMenu();
        // True only when the menu found an item with this id and it handled the action.
        assertTrue(menu.performIdentifierAction(R.id.stop, 0));
        Host.settle();
        assertEquals(AudioService.State.Stopped, Host.player().getState());
        assertFalse(Host.shown(activity, R.id.pause));
        assertTrue(Host.shown(activity, R.id.play));
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        // A stop returns both the shown time and the bar to the start, not just the player.
        assertEquals(0, bar.getProgress());
    }

    /** Whether the current time shows or hides in the next half second. */
    private static boolean blinks(View time) {
        // Returns true when the visibility differs before and after 500 ms of simulated time, in
        // either direction.
        int shown = time.getVisibility();
        Host.advance(500);
        return shown != time.getVisibility();
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() {
        // The controller is kept so the test can move the same activity through stop and start.
        ActivityController<? extends Activity> controller = Host.launch(screen);
        Activity activity = Host.ready(controller);
        Host.click(activity, R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        assertTrue(blinks(time));

        // With the screen stopped, the paused time must keep one visibility across the half
        // second.
        controller.pause().stop();
        Host.settle();
        assertFalse(blinks(time));

        controller.start().resume();
        Host.settle();
        assertTrue(blinks(time));
    }

    @Test
    public void anUnplayableTrackShowsTheErrorAsTheTitle() {
        // Two remote rows: the first cannot be opened, the second fails two seconds into playback.
        int row = podcast ? 1 : 2;
        String[] urls = podcast
                ? new String[] {"http://localhost:8089/podcast/one.mp3", "http://localhost:8089/podcast/two.mp3"}
                : new String[] {"http://localhost:8089/audio/remote" + screen.getSimpleName().substring(5) + ".mp3",
                        "http://localhost:8089/live" + screen.getSimpleName().substring(5)};
        Activity activity = launch();
        // Opening the first URL as a data source now throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[0]), new IOException("unreachable"));
        // Every source reports a duration of 30000 ms and no preparation delay. Only the second
        // URL also gets a server-died error scheduled 2000 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 0);
            if (source.equals(DataSource.toDataSource(urls[1]))) {
                info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            }
            return info;
        });

        Host.tapRow(activity, row);
        // The failed open leaves the player stopped, and the error text replaces the title.
        assertEquals(AudioService.State.Stopped, Host.player().getState());
        assertEquals("Unable to play " + expectedRows().get(row), Host.text(activity, R.id.track_title));
        assertTrue(Host.shown(activity, R.id.play));

        Host.tapRow(activity, row + 1);
        assertEquals(AudioService.State.Playing, Host.player().getState());
        // Three seconds passes the 2000 ms error offset, so the scheduled error has fired by the
        // next check.
        Host.advance(3000);
        assertEquals(AudioService.State.Stopped, Host.player().getState());
        assertEquals("Unable to play " + expectedRows().get(row + 1), Host.text(activity, R.id.track_title));
        assertTrue(Host.shown(activity, R.id.play));
    }
}
