package com.callera.nissasabyanfull;

import static com.callera.nissasabyanfull.Playlist.AdvanceType.AUTOMATIC;
import static com.callera.nissasabyanfull.Playlist.AdvanceType.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules jobs 4 and 5 rest on: Playlist's play order with the shuffle and repeat modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistOrderTest {

    /**
     * The list holds size asset tracks, t0.wav as "T0" up to t(size-1).wav.
     */
    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) items.add(new AudioItem(AudioItem.TrackType.ASSET, "t" + i + ".wav", "T" + i, null));
        return new Playlist(items);
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheModes() {
        Playlist empty = playlist(0);
        assertFalse(empty.next(MANUAL));
        assertFalse(empty.previous());

        // OFF: with no current track both go to the first; at the ends they stay and say false.
        Playlist list = playlist(3);
        assertTrue(list.next(MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // An index of -1 means there is no current track.
        list.setCurrentIndex(-1);
        assertTrue(list.previous());
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // With OFF, the end of the list gives false for both kinds of advance, and the index stays
        // at 2.
        assertFalse(list.next(AUTOMATIC));
        assertFalse(list.next(MANUAL));
        assertEquals(2, list.getCurrentIndex());
        // a shuffled order is not used while the mode is SEQUENTIAL
        list.setCurrentIndex(0);
        // The shuffled order exists from here on but is ignored while shuffleMode stays
        // SEQUENTIAL.
        list.shuffle();
        assertTrue(list.next(MANUAL));
        assertEquals(1, list.getCurrentIndex());

        // ONE_TRACK: the end of a track plays it again; the user still moves on, and stops at the ends.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(AUTOMATIC));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.next(MANUAL));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.next(MANUAL));
        list.setCurrentIndex(0);
        assertFalse(list.previous());

        // ALL_TRACKS wraps both ways.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());

        // SHUFFLE: a new order starts with the current track and plays every other one once; previous
        // walks it back; OFF stops after its last, ALL_TRACKS wraps to its first.
        Playlist shuffled = playlist(8);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.setCurrentIndex(5);
        // Shuffling after choosing index 5 makes 5 the first entry of the new order.
        shuffled.shuffle();
        assertFalse(shuffled.previous());
        assertEquals(5, shuffled.getCurrentIndex());
        List<Integer> order = new ArrayList<>();
        order.add(5);
        for (int i = 1; i < 8; i++) {
            assertTrue(shuffled.next(AUTOMATIC));
            order.add(shuffled.getCurrentIndex());
        }
        // Eight distinct indices from eight steps show that every track was played exactly once.
        assertEquals(8, new HashSet<>(order).size());
        assertFalse(shuffled.next(AUTOMATIC));
        assertEquals(order.get(7), (Integer) shuffled.getCurrentIndex());
        assertTrue(shuffled.previous());
        assertEquals(order.get(6), (Integer) shuffled.getCurrentIndex());
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From order[6], the first next reaches order[7] and the second wraps to order[0], which
        // is 5.
        assertTrue(shuffled.next(MANUAL));
        assertTrue(shuffled.next(MANUAL));
        assertEquals(5, shuffled.getCurrentIndex());
        // A previous from the first entry of the order wraps to its last.
        assertTrue(shuffled.previous());
        assertEquals(order.get(7), (Integer) shuffled.getCurrentIndex());
        // with no current track, next starts the order at its first
        shuffled.setCurrentIndex(-1);
        assertTrue(shuffled.next(MANUAL));
        assertEquals(5, shuffled.getCurrentIndex());
    }
}
