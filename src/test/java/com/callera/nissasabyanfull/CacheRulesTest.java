package com.callera.nissasabyanfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The rules the download jobs rest on: where the cache map puts and finds files, how a loaded map
 * takes in the current one, and the downloader's refusal of a page that is not audio.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    /**
     * A and B share the file name tone.mp3 and differ only in directory, so generatePath must tell
     * them apart by more than the name.
     */
    static final String A = "http://localhost:8089/a/tone.mp3";
    static final String B = "http://localhost:8089/b/tone.mp3";
    static final String C = "http://localhost:8089/c/other.mp3";

    @Test
    public void pathsMergeAndRefusedType() {
        // Paths: new downloads go to the cache directory, named after the uri, two uris never to
        // one file; a key finds its stored path, a bare file name (as the screens' sync asks) that
        // file in the directory, an unknown key nothing.
        AudioCacheMap map = new AudioCacheMap(null);
        String dir = new File(Host.app().getFilesDir(), "audio_cache").getPath();
        String a = map.generatePath(A);
        String b = map.generatePath(B);
        assertEquals(dir, new File(a).getParent());
        assertTrue(a, a.endsWith("tone.mp3"));
        assertNotEquals(a, b);
        map.setPath(A, a);
        assertEquals(a, map.getPath(A));
        assertEquals(a, map.getPath(map.getItem(A).fileName));
        // An unknown key gives the empty string, not null.
        assertEquals("", map.getPath(B));

        // Merge: the current map's entries win, but an entry without a file keeps the loaded
        // file; entries of either map are kept.
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setFlag(A, true);
        loaded.setState(A, CacheItem.ItemState.DOWNLOADED);
        loaded.setPath(A, a);
        loaded.setState(C, CacheItem.ItemState.CANCELLED);
        AudioCacheMap current = new AudioCacheMap(null);
        current.setState(A, CacheItem.ItemState.PLAYING);
        current.setProgress(A, 5000);
        current.setFlag(B, true);
        current.setPath(B, b);
        // mergeFrom is called on the loaded map, so current's entries are written over loaded's.
        loaded.mergeFrom(current);
        CacheItem merged = loaded.getItem(A);
        // A's state and progress come from current, but its downloaded flag and path come from
        // loaded, because current's A has no file.
        assertEquals(CacheItem.ItemState.PLAYING, merged.state);
        assertEquals(5000, merged.progress);
        assertTrue(merged.downloaded);
        assertEquals(a, merged.path);
        assertTrue(loaded.getItem(B).downloaded);
        assertEquals(b, loaded.getPath(B));
        assertEquals(CacheItem.ItemState.CANCELLED, loaded.getState(C));

        // A host answering with an HTML page (an error or login page) gives an error, not a file.
        Host.serve("/audio/login.html", "<html>Sign in</html>".getBytes(StandardCharsets.UTF_8));
        String page = "http://localhost:8089/audio/login.html";
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(cache.enqueueDownload(page));
        Host.await(() -> cache.getItem(page).state == CacheItem.ItemState.ERROR);
        assertFalse(cache.getItem(page).downloaded);
        assertFalse(new File(cache.getItemPath(page)).exists());
        // The refused page leaves no partial file behind in the cache directory.
        assertEquals(0, new File(dir).list().length);
    }
}
