/*
 * Unit tests of AudioCacheMap on its own. They cover least-recently-used eviction with its delete
 * callback, merging, unique filename generation, and saving to and loading from a private file,
 * including the missing-file and empty-file cases.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Host host = new Host();

    @Test
    public void dropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The capacity is 2, and the callback records each deletion as the key plus the success
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // The directory and files must exist for the eviction's delete to succeed and report true.
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"a", "b"}) {
            map.setFilename(key, key + ".mp3");
            new File(map.getFilePath(key)).createNewFile();
        }
        String pathOfB = map.getFilePath("b");
        // Reading a makes it more recent than b, so adding c as a third key evicts b, not a.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertTrue(map.containsKey("a") && map.containsKey("c"));
        assertFalse(map.containsKey("b"));
        // The deletion is reported later, so the test waits for the callback instead of checking
        // at once.
        host.await(() -> !deleted.isEmpty());
        assertEquals("b true", deleted.get(0));
        assertFalse(new File(pathOfB).exists());
    }

    @Test
    public void mergeReplacesEntriesWithTheSameKey() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilename("a", "old.mp3");
        map.setFilename("b", "b.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilename("a", "new.mp3");
        other.setFilename("c", "c.mp3");
        map.mergeFrom(other);
        // On a shared key, the entry from the merged-in map wins.
        assertEquals("new.mp3", map.getItem("a").filename);
        assertTrue(map.containsKey("b") && map.containsKey("c"));
    }

    @Test
    public void filenamesAreUniqueWithinTheMap() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilename("http://one.example/track.mp3", map.makeFilename("http://one.example/track.mp3"));
        // A key that asks again gets back its own name. Only other keys get numbered names:
        // track-1 first, then track-2 once track-1 is taken.
        assertEquals("track.mp3", map.makeFilename("http://one.example/track.mp3"));
        String second = map.makeFilename("http://two.example/track.mp3");
        assertEquals("track-1.mp3", second);
        map.setFilename("http://two.example/track.mp3", second);
        assertEquals("track-2.mp3", map.makeFilename("http://three.example/track.mp3"));
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilename("a", "a.mp3");
        map.setDownloaded("a", true);
        // b never had a filename; setting progress and status alone creates its entry.
        map.setProgressAndStatus("b", 40, CacheItem.Status.ERROR);
        map.save(host.app, "cache");
        AudioCacheMap loaded = AudioCacheMap.load(host.app, "cache");
        assertEquals("a.mp3", loaded.getItem("a").filename);
        assertTrue(loaded.getItem("a").downloaded);
        assertEquals(40, loaded.getItem("b").progress);
        assertEquals(CacheItem.Status.ERROR, loaded.getStatus("b"));
        try {
            AudioCacheMap.load(host.app, "none");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // An empty file fails to load with an IOException, while a missing file fails with the
        // narrower FileNotFoundException.
        host.app.openFileOutput("broken", 0).close();
        try {
            AudioCacheMap.load(host.app, "broken");
            fail();
        } catch (IOException expected) {
        }
    }
}
