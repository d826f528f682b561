/*
 * Checks how the service's cache files outlast service restarts. Each test builds a ServiceHost,
 * drives AudioCacheService through setters and started intents, calls host.runStarted to run what
 * the app started, then inspects the broadcasts host recorded and the files in app storage.
 */
package com.garvalix.ahmedsaidmandour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private static final String URL = "http://127.0.0.1/a.mp3";

    /**
     * Reads a cache file straight from app storage, without the service or its registry.
     */
    private static AudioCacheMap read(Context context, String filename) throws Exception {
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }

    /**
     * A save writes "saved"; after destroy and clearing the registry, making "saved" current again
     * must load it from disk, answer LOADED and restore the cached flag and the status.
     */
    @Test
    public void savedCacheLoadsInAFreshService() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.create();
        service.setCurrentFile("saved", false);
        service.setItemFlag(URL, true);
        service.setItemStatus(URL, CacheItem.Status.DOWNLOADED);
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, "saved"));
        host.runStarted();
        assertEquals("saved", host.last(AudioCacheService.BROADCAST_ACTION_SAVED)
                .getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME));

        host.controller.destroy();
        AudioCacheService.putCacheMap("saved", null); // a new process holds no maps
        service = host.create();
        service.setCurrentFile("saved", false);
        host.runStarted();
        assertEquals("saved", host.last(AudioCacheService.BROADCAST_ACTION_LOADED)
                .getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME));
        assertTrue(service.isCached(URL));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(URL).status);
    }

    /**
     * The "other" file holds b.mp3 as cached. Loading it with MERGE_AND_DELETE must merge it into
     * the current map, keep a.mp3, remove the file and make isNotFound true for it, while LOADED
     * still names "other".
     */
    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.create();
        service.setCurrentFile("current", false);
        // Lets whatever setting the current file started finish before the item is flagged.
        host.runStarted();
        service.setItemFlag(URL, true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("http://127.0.0.1/b.mp3", true);
        try (OutputStream out = host.app.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.write(out);
        }
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, "other")
                .putExtra(AudioCacheService.BROADCAST_EXTRA_MERGE_AND_DELETE, true));
        host.runStarted();

        assertTrue(service.isCached(URL));
        assertTrue(service.isCached("http://127.0.0.1/b.mp3"));
        assertFalse(host.app.getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "other"));
        assertEquals("other", host.last(AudioCacheService.BROADCAST_ACTION_LOADED)
                .getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME));
    }

    /**
     * A download requested while "before" was current finishes after "after" became current; the
     * test expects the result in the "before" file, at the path that DOWNLOADED reports, and not
     * in the current map.
     */
    @Test
    public void downloadForAFileNoLongerCurrentUpdatesThatFile() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.create();
        service.setCurrentFile("before", false);
        host.runStarted();
        String url = ServiceHost.server() + "/late.mp3";
        host.start(host.download(url, false, false));
        service.setCurrentFile("after", false);
        host.runStarted();

        AudioCacheMap before = read(host.app, "before");
        assertTrue(before.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, before.getItem(url).status);
        assertEquals(before.getPath(url), host.last(AudioCacheService.BROADCAST_ACTION_DOWNLOADED)
                .getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH));
        assertFalse(service.isAvailable(url));
    }

    /**
     * With no "changes" file yet, making it current answers a single ERROR; a save with
     * ONLY_IF_CHANGED and nothing changed writes no file; after a status change, destroying the
     * service is expected to write it.
     */
    @Test
    public void savesFollowChangesAndMissingFilesReportErrors() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.create();
        service.setCurrentFile("changes", false);
        host.runStarted();
        assertEquals(1, host.broadcasts.size());
        assertEquals(AudioCacheService.BROADCAST_ACTION_ERROR, host.broadcasts.get(0).getAction());

        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, "changes")
                .putExtra(AudioCacheService.BROADCAST_EXTRA_ONLY_IF_CHANGED, true));
        host.runStarted();
        assertFalse(host.app.getFileStreamPath("changes").exists());

        service.setItemStatus(URL, CacheItem.Status.DOWNLOADED);
        host.controller.destroy();
        host.runStarted();
        assertEquals(CacheItem.Status.DOWNLOADED, read(host.app, "changes").getItem(URL).status);
    }
}
