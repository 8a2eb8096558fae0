package com.callera.nissasabyanfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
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
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Issue 11, jobs 1-3, and issue 6's error path, on each of the three screens: the launch, a tap on a
 * row, the transport controls and the options menu's stop, and an unplayable track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // tall enough to show every row
public class PlaybackTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio560237"}, {"Audio560248"}, {"Audio560269"}});
    }

    private final Class<? extends Activity> screen;
    private final boolean podcast;

    public PlaybackTest(String name) throws ClassNotFoundException {
        screen = Class.forName("com.callera.nissasabyanfull." + name).asSubclass(Activity.class);
        podcast = name.equals("Audio560248");
    }

    @Before
    public void serveFeed() {
        // The expandable playlist's feed, as Start serves it.
        if (podcast) Host.serve("/podcast/feed560248.xml", Start.FEED.getBytes(StandardCharsets.UTF_8));
    }

    private List<String> expectedRows() {
        return podcast ? Arrays.asList("Morning Tone", "Episode One", "Episode Two")
                : Arrays.asList("Morning Tone", "Evening Tone", "Remote Tone", "Live Radio");
    }

    private Activity launch(Intent intent) {
        Activity activity = Host.launch(screen, intent).get();
        Host.await(() -> rows(activity).getChildCount() > 0);
        return activity;
    }

    private Activity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static ViewGroup rows(Activity activity) {
        return activity.findViewById(R.id.recycler);
    }

    private static String text(Activity activity, int id) {
        return Host.text(activity.findViewById(id));
    }

    private static AudioService player() {
        return Host.service(AudioService.class);
    }

    private static void click(Activity activity, int id) {
        assertTrue(Host.shown(activity, id));
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private static void tapRow(Activity activity, int row) {
        rows(activity).getChildAt(row).performClick();
        Host.settle();
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Host.settle();
    }

    /** Asserts what the control bar shows: title, times, and which of play and pause is offered. */
    private static void assertControls(Activity activity, String title, String current, String total, boolean playing) {
        assertEquals(title, text(activity, R.id.track_title));
        assertEquals(current, text(activity, R.id.time_current));
        assertEquals(total, text(activity, R.id.time_total));
        assertEquals(playing, Host.shown(activity, R.id.pause));
        assertEquals(!playing, Host.shown(activity, R.id.play));
    }

    @Test
    public void launchShowsRowsIdleControlsAndAutoPlaysTheFirstTrack() {
        // Opened from the playback notification: the rows, idle controls, nothing starts.
        ActivityController<? extends Activity> fromNotification =
                Host.launch(screen, new Intent().putExtra("fromNotification", true));
        Activity activity = fromNotification.get();
        Host.await(() -> rows(activity).getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(activity).getChildCount(); i++) {
            titles.add(Host.text(rows(activity).getChildAt(i).findViewById(R.id.playlist_row_title)));
        }
        assertEquals(expectedRows(), titles);
        assertControls(activity, "No track", "0:00", "0:00", false);
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals(AudioService.State.Stopped, player().getState());
        fromNotification.pause().stop().destroy();

        // A fresh start from the launcher plays the first track.
        Activity started = launch();
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Morning Tone", player().getCurrentItem().title);
        assertControls(started, "Morning Tone", "0:00", "0:30", true);
        assertTrue(started.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        Activity activity = launch();
        String second = expectedRows().get(1);
        tapRow(activity, 1);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(second, player().getCurrentItem().title);
        assertControls(activity, second, "0:00", "0:30", true);

        advance(5);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(30000, bar.getMax());
        // The clock also moves by the frames drawn meanwhile, so whole seconds are compared.
        assertEquals(5, bar.getProgress() / 1000);
        assertControls(activity, second, "0:05", "0:30", true);
    }

    @Test
    public void transportControlsActOnThePlayer() {
        Activity activity = launch();
        advance(3);
        click(activity, R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        int paused = player().getCurrentPosition();
        assertEquals(3, paused / 1000);
        advance(2);
        assertEquals(paused, player().getCurrentPosition());
        assertControls(activity, "Morning Tone", "0:03", "0:30", false);

        // Play resumes where it was paused.
        click(activity, R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(3, player().getCurrentPosition() / 1000);
        assertControls(activity, "Morning Tone", "0:03", "0:30", true);

        click(activity, R.id.next);
        assertEquals(expectedRows().get(1), player().getCurrentItem().title);
        assertControls(activity, expectedRows().get(1), "0:00", "0:30", true);

        click(activity, R.id.prev);
        assertEquals("Morning Tone", player().getCurrentItem().title);
        assertEquals(AudioService.State.Playing, player().getState());

        // A touch on the seek bar a third of the way along moves playback there.
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertTrue(bar.getWidth() > 0);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 3f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Host.settle();
        assertEquals(10, player().getCurrentPosition() / 1000);
        assertEquals("0:10", text(activity, R.id.time_current));

        // Stop from the options menu.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.performIdentifierAction(R.id.stop, 0));
        Host.settle();
        assertEquals(AudioService.State.Stopped, player().getState());
        assertFalse(Host.shown(activity, R.id.pause));
        assertTrue(Host.shown(activity, R.id.play));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(0, bar.getProgress());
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
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[0]), new IOException("unreachable"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 0);
            if (source.equals(DataSource.toDataSource(urls[1]))) {
                info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            }
            return info;
        });

        tapRow(activity, row);
        assertEquals(AudioService.State.Stopped, player().getState());
        assertEquals("Unable to play " + expectedRows().get(row), text(activity, R.id.track_title));
        assertTrue(Host.shown(activity, R.id.play));

        tapRow(activity, row + 1);
        assertEquals(AudioService.State.Playing, player().getState());
        advance(3);
        assertEquals(AudioService.State.Stopped, player().getState());
        assertEquals("Unable to play " + expectedRows().get(row + 1), text(activity, R.id.track_title));
        assertTrue(Host.shown(activity, R.id.play));
    }
}
