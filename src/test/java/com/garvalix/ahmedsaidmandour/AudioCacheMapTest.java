/*
 * Tests AudioCacheMap on its own: the merge rules with the delete callback, and the JSON round
 * trip through write and read.
 */
package com.garvalix.ahmedsaidmandour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeAddsTakesCachedItemsAndDeletesDuplicateFiles() throws Exception {
        ServiceHost host = new ServiceHost();
        File duplicate = new File(host.app.getFilesDir(), "duplicate.mp3");
        assertTrue(duplicate.createNewFile());
        List<String> deleted = new ArrayList<>();
        // The listener records "url path result" for each delete that merge reports, so the
        // expected list shows that exactly one file was deleted.
        AudioCacheMap map = new AudioCacheMap((url, filename, result) -> deleted.add(url + " " + filename + " " + result));
        AudioCacheMap other = new AudioCacheMap(null);
        // Four URLs, one per merge case: added exists only in other; taken is uncached here but
        // cached there; kept is cached on both sides at different paths; mine is cached here and
        // uncached there.
        other.setStatus("added", CacheItem.Status.QUEUED);
        map.setStatus("taken", CacheItem.Status.ERROR);
        other.setCached("taken", true);
        other.setPath("taken", "taken.mp3");
        map.setCached("kept", true);
        map.setPath("kept", "kept.mp3");
        other.setCached("kept", true);
        other.setPath("kept", duplicate.getPath());
        map.setCached("mine", true);
        other.setPath("mine", "other.mp3");

        map.merge(other);
        // The delete runs as a FileDeleteTask, so the checks come only after host.runStarted has
        // let what was started finish.
        host.runStarted();
        assertEquals(CacheItem.Status.QUEUED, map.getItem("added").status);
        assertTrue(map.isCached("taken"));
        assertEquals("taken.mp3", map.getPath("taken"));
        assertEquals("kept.mp3", map.getPath("kept"));
        assertFalse(duplicate.exists());
        assertEquals(Collections.singletonList("kept " + duplicate.getPath() + " true"), deleted);
        // mine keeps this map's empty path; other.mp3 is not taken because their item is not
        // cached.
        assertEquals("", map.getPath("mine"));
    }

    @Test
    public void fileFormatKeepsPathCachedFlagAndStatus() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("http://127.0.0.1/a.mp3", "/music/a.mp3");
        map.setCached("http://127.0.0.1/a.mp3", true);
        map.setStatus("http://127.0.0.1/a.mp3", CacheItem.Status.DOWNLOADED);
        // b has only a status, so it is written with path "" and cached false and still reads back
        // as ERROR.
        map.setStatus("http://127.0.0.1/b.mp3", CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("/music/a.mp3", read.getPath("http://127.0.0.1/a.mp3"));
        assertTrue(read.isCached("http://127.0.0.1/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, read.getItem("http://127.0.0.1/a.mp3").status);
        assertFalse(read.isCached("http://127.0.0.1/b.mp3"));
        assertEquals(CacheItem.Status.ERROR, read.getItem("http://127.0.0.1/b.mp3").status);
    }
}
