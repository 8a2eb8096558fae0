package com.callera.nissasabyanfull;

import static com.callera.nissasabyanfull.PlaylistAdapter.GROUP_DOWNLOAD;
import static com.callera.nissasabyanfull.PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY;
import static com.callera.nissasabyanfull.PlaylistAdapter.GROUP_PAUSE;
import static com.callera.nissasabyanfull.PlaylistAdapter.GROUP_PLAY;
import static com.callera.nissasabyanfull.PlaylistAdapter.GROUP_PLAY_FROM_BEGINNING;
import static com.callera.nissasabyanfull.PlaylistAdapter.GROUP_STOP;
import static com.callera.nissasabyanfull.PlaylistAdapter.GROUP_STREAM;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist adapter's rule of which playback and download items a row's context menu offers
 * (issue 7: each only where its handler acts), on the screen whose playlist has a track of each
 * kind: assets (rows 0, 1), a remote file (row 2) and a live stream (row 3).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {

    @Test
    public void rowMenusOfferWhatFitsTheRow() {
        Activity activity = Host.launch(Audio560237.class).get();
        Host.tapRow(activity, 0);
        Host.advance(5000);
        // Starting row 1 leaves row 0, played from its start, at 0:05, so row 0 is a started track
        // that is no longer the current one.
        Host.pick(activity, 1, GROUP_PLAY);

        // the playing asset, and the asset left at 0:05, which plays on from there
        assertEquals(asList(GROUP_PAUSE, GROUP_STOP, GROUP_PLAY_FROM_BEGINNING), rowItems(activity, 1));
        // A track left part way offers no STOP; only the current track does, as row 1 still does
        // below once paused.
        assertEquals(asList(GROUP_PLAY, GROUP_PLAY_FROM_BEGINNING), rowItems(activity, 0));
        // a remote file never played, and a live stream
        assertEquals(asList(GROUP_DOWNLOAD_AND_PLAY, GROUP_DOWNLOAD, GROUP_STREAM), rowItems(activity, 2));
        assertEquals(asList(GROUP_STREAM), rowItems(activity, 3));

        Host.pick(activity, 1, GROUP_PAUSE);
        assertEquals(asList(GROUP_PLAY, GROUP_STOP, GROUP_PLAY_FROM_BEGINNING), rowItems(activity, 1));

        // a live stream playing has no beginning to go back to
        Host.pick(activity, 3, GROUP_STREAM);
        assertEquals(asList(GROUP_PAUSE, GROUP_STOP), rowItems(activity, 3));
    }

    /** The groups of the adapter's own items in a row's menu (the screen's come first, below 11). */
    private static List<Integer> rowItems(Activity activity, int position) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : Host.rowMenu(activity, position)) {
            // This relies on GROUP_DOWNLOAD_AND_PLAY being the lowest of the adapter's groups. The
            // list keeps menu order, so the asserts check order as well as content.
            if (item.getGroupId() >= GROUP_DOWNLOAD_AND_PLAY) groups.add(item.getGroupId());
        }
        return groups;
    }
}
