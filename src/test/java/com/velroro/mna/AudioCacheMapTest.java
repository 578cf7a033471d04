package com.velroro.mna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheMapTest {

    @Test
    public void pastItsSizeTheLeastRecentlyUsedEntryIsDroppedAndItsFileDeleted() throws IOException {
        final List<String> deleted = new ArrayList<String>();
        // Capacity 2; the listener records each dropped key and whether deleting its file
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File older = File.createTempFile("older", ".mp3");
        map.setFilePath("older", older.getPath());
        map.setCached("older", true);
        map.setCached("used", true);
        // Reading older makes used the least recently used, so the third entry drops used.
        map.getItem("older");
        map.setStatus("newest", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.hasItem("used"));
        assertTrue(map.hasItem("older"));
        // A fourth entry drops older; its temp file exists, so its deletion reports true.
        map.setStatus("last", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.hasItem("older"));
        assertFalse(older.exists());
        // used never had a file path, so its deletion reports false.
        assertEquals(Arrays.asList("used false", "older true"), deleted);
    }

    @Test
    public void mergeTakesInTheOtherMapsEntriesAndTheyWin() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setFilePath("shared", "old.mp3");
        map.setFilePath("kept", "kept.mp3");
        other.setFilePath("shared", "new.mp3");
        other.setCached("added", true);
        // On a shared key the other map's path replaces this map's.
        map.merge(other);
        assertEquals("new.mp3", map.getFilePath("shared"));
        assertEquals("kept.mp3", map.getFilePath("kept"));
        assertTrue(map.isCached("added"));
    }
}
