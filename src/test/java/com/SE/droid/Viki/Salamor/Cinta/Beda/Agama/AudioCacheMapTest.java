/*
 * Checks two behaviours of the audio cache map under Robolectric: how merging another map's
 * entries treats downloaded items, replaced files and new keys, and how a file name is derived
 * from an address. The merge test calls CachePreferences.init before anything asks for a file
 * path.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static CacheItem item(AudioCacheMap map, String key, String fileName, boolean downloaded) {
        map.setFileName(key, fileName);
        map.setDownloaded(key, downloaded);
        return map.getItem(key);
    }

    @Test
    public void mergeKeepsDownloadedItemsAndDeletesReplacedFiles() throws Exception {
        CachePreferences.init(RuntimeEnvironment.getApplication());
        List<String> deleted = new ArrayList<>();
        // The callback records each deletion as key and success flag, so the test can check that
        // only the replaced file was reported.
        AudioCacheMap mine = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + ok));
        item(mine, "kept", "kept.mp3", true);
        item(mine, "moved", "old.mp3", true);
        item(mine, "plain", "plain.mp3", false);
        // Only the moved item's old file is created on disk, so it is the one file the merge can
        // delete.
        File old = new File(mine.getFilePath("moved"));
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        AudioCacheMap theirs = new AudioCacheMap(null);
        item(theirs, "kept", "other.mp3", false);
        item(theirs, "moved", "new.mp3", true);
        item(theirs, "plain", "fetched.mp3", true);
        item(theirs, "fresh", "fresh.mp3", false);

        mine.mergeFrom(theirs);

        // Traced: kept keeps mine's name because mine is downloaded and theirs is not; moved takes
        // theirs' new.mp3 and old.mp3 is deleted; plain, not downloaded here, takes the downloaded
        // fetched.mp3; fresh is added.
        assertEquals("kept.mp3", mine.getItem("kept").fileName);
        assertTrue(mine.isCached("kept"));
        assertEquals("new.mp3", mine.getItem("moved").fileName);
        assertFalse(old.exists());
        assertEquals("[moved true]", deleted.toString());
        assertTrue(mine.isCached("plain"));
        assertEquals("fetched.mp3", mine.getItem("plain").fileName);
        assertTrue(mine.hasItem("fresh"));
    }

    @Test
    public void fileNamesComeFromTheAddress() {
        AudioCacheMap map = new AudioCacheMap(null);
        String song = "http://h/a/My Song (live).mp3?x=1#t";
        String longName = new String(new char[100]).replace('\0', 'n') + ".ogg";

        // Expected shape: eight hex digits of the whole address's hashCode, an underscore, then
        // the last path segment without query or fragment, with spaces and brackets turned into
        // underscores.
        assertEquals(String.format(Locale.US, "%08x_My_Song__live_.mp3", song.hashCode()), map.makeFileName(song));
        // The hash prefix keeps same-named files in different folders apart.
        assertNotEquals(map.makeFileName("http://h/a/s.mp3"), map.makeFileName("http://h/b/s.mp3"));
        // A path with no file name falls back to the name audio after the prefix.
        assertTrue(map.makeFileName("http://h/?list=2").endsWith("_audio"));
        // The 104-character name is cut to 64 from its end so the extension survives: 9 characters
        // of prefix and underscore plus 64 gives 73.
        assertEquals(9 + 64, map.makeFileName("http://h/" + longName).length());
        assertTrue(map.makeFileName("http://h/" + longName).endsWith("nnn.ogg"));
    }
}
