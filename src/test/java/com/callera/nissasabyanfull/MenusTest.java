/*
 * Runs the menu checks once for each of three screens, each paired with the text that sharing row
 * 2 must send there. Before each test the feed is served, the screen is launched and the test
 * waits for at least three rows. The tests then drive options items and row menus through Host.
 * They read the results back from the player service, the started intents, the list and the latest
 * dialog. The controller is kept so a test can recreate the activity.
 */
package com.callera.nissasabyanfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;

/**
 * The menus of the three screens (issue 11, jobs 6, 10 and 13): share from the options menu and
 * from a row, the row menu's playback items, "go to current track" and the track info dialog kept
 * across a rotation. Row menus are opened by a long press on the row, as the user does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MenusTest {

    /**
     * Each array is one run, handed to the constructor in order: the screen class, then the share
     * text expected for its row 2; the run is named after the class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio560237.class, "Listening to Remote Tone http://localhost:8089/audio/remote560237.mp3"},
            {Audio560248.class, "Listening to Episode Two (Test Ensemble) http://localhost:8089/podcast/two.mp3"},
            {Audio560269.class, "Listening to Remote Tone http://localhost:8089/audio/remote560269.mp3"},
        });
    }

    private final Class<? extends Activity> screen;
    /** What sharing row 2 (a remote track) sends. */
    private final String row2Share;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public MenusTest(Class<? extends Activity> screen, String row2Share) {
        this.screen = screen;
        this.row2Share = row2Share;
    }

    @Before
    public void launch() {
        Host.serveFeed();
        controller = Host.launch(screen);
        activity = controller.get();
        // Waits for an adapter with three rows or more, since the tests open menus on rows up to 2
        // and the list may be filled after launch returns.
        Host.await(() -> Host.list(activity).getAdapter() != null && Host.list(activity).getAdapter().getItemCount() >= 3);
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() {
        Host.tapRow(activity, 0);
        assertTrue(activity.onOptionsItemSelected(Host.optionsItem(activity, R.id.share)));
        assertEquals("Listening to Morning Tone", sentText());

        // Picking from row 2's menu must send exactly the share text this run's parameters give
        // for that screen.
        Host.pick(activity, 2, 4);
        assertEquals(row2Share, sentText());
    }

    @Test
    public void rowMenuPlaysPausesStopsAndRestarts() {
        AudioService player = Host.player();
        // Both the play and the stream group are named, as the row menu rules offer one or the
        // other depending on the track's kind.
        Host.pick(activity, 1, PlaylistAdapter.GROUP_PLAY, PlaylistAdapter.GROUP_STREAM);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(Host.text(Host.row(activity, 1).findViewById(R.id.playlist_row_title)),
                Host.text(activity, R.id.track_title));
        Host.advance(5000);

        Host.pick(activity, 1, PlaylistAdapter.GROUP_PAUSE);
        assertEquals(AudioService.State.Paused, player.getState());
        int paused = player.getCurrentPosition();
        // At least 5000 ms, since five seconds were advanced while playing; the pause must then
        // hold that position through three more seconds.
        assertTrue("paused at " + paused, paused >= 5000);
        Host.advance(3000);
        assertEquals(paused, player.getCurrentPosition());

        Host.pick(activity, 1, PlaylistAdapter.GROUP_PLAY_FROM_BEGINNING);
        assertEquals(0, player.getCurrentPosition());
        Host.pick(activity, 1, PlaylistAdapter.GROUP_PLAY, PlaylistAdapter.GROUP_STREAM);
        assertEquals(AudioService.State.Playing, player.getState());
        Host.advance(2000);
        // A 500 ms margin: any position from 1500 to 2500 passes, allowing for where the restart
        // and the advance land.
        assertEquals(2000, player.getCurrentPosition(), 500);

        Host.pick(activity, 1, PlaylistAdapter.GROUP_STOP);
        assertEquals(AudioService.State.Stopped, player.getState());
        // A stopped player reports -1 as its position, where a paused one kept its place.
        assertEquals(-1, player.getCurrentPosition());
    }

    /**
     * The short 260dp window lets scrolling to the top push the last row out of view, which the
     * assertFalse below relies on.
     */
    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void goesToTheCurrentTrack() {
        RecyclerView list = Host.list(activity);
        int last = list.getAdapter().getItemCount() - 1;
        View row = Host.row(activity, last);
        String title = Host.text(row.findViewById(R.id.playlist_row_title));
        row.performClick();
        Host.settle();
        list.scrollToPosition(0);
        Host.settle();
        // The last title must be off screen before the menu item is used, or the final check would
        // prove nothing.
        assertFalse(Host.text(list), Host.text(list).contains(title));

        assertTrue(activity.onOptionsItemSelected(Host.optionsItem(activity, R.id.goto_current_track)));
        Host.settle();
        assertTrue(Host.text(list), Host.text(list).contains(title));
    }

    @Test
    public void keepsTheTrackInfoDialogAcrossARotation() {
        // Every file descriptor the retriever reads maps to one key, so the metadata added below
        // is what row 0's packaged track reports.
        DataSource.setFileDescriptorTransform((fd, offset) -> "packaged asset");
        ShadowMediaMetadataRetriever.addMetadata("packaged asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn Chorus");
        ShadowMediaMetadataRetriever.addMetadata("packaged asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata("packaged asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata("packaged asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Host.pick(activity, 0, 6);
        // Waits for a dialog whose title view exists, as the info dialog may appear after the pick
        // returns.
        Host.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertInfo(ShadowDialog.getLatestDialog());

        // The landscape qualifier and recreate give a new activity; the dialog shown afterwards
        // must be owned by that new one and still hold every field.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        Host.settle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertSame(controller.get(), shown.getOwnerActivity());
        assertInfo(shown);
    }

    private static void assertInfo(Dialog dialog) {
        assertTrue(dialog.isShowing());
        assertEquals("Dawn Chorus", text(dialog, R.id.title_text));
        assertEquals("The Larks", text(dialog, R.id.artist_text));
        assertEquals("Mornings", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A packaged tone.", text(dialog, R.id.description_text));
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A field that is not shown reads as (hidden), so it fails on that word instead of on
        // whatever text the view still holds.
        return view.isShown() ? view.getText().toString() : "(hidden)";
    }

    /** The text of the ACTION_SEND the screen started, unwrapped from a chooser. */
    private String sentText() {
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was shared", sent);
        // A share sent through a chooser carries the real ACTION_SEND as its EXTRA_INTENT; one
        // sent directly is checked as it is.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
