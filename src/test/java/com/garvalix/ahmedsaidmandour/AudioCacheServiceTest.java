/*
 * Drives AudioCacheService through ServiceHost, with downloads served by ServiceHost.server. Each
 * test sets items or starts intents and runs what the app started with host.runStarted. It then
 * checks the service's getters, the broadcasts host recorded, Robolectric's shadows for started
 * services and foreground state, and the files on disk.
 */
package com.garvalix.ahmedsaidmandour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String URL = "http://127.0.0.1/a.mp3";

    /**
     * ACTION_START must create the "audio_cache" channel, titled by the string resource. A
     * hand-made FileDownloader DOWNLOADING broadcast with an empty AUDIO_CACHE_FILENAME is then
     * expected to come back as the service's own DOWNLOADING for the same URL.
     */
    @Test
    public void startCreatesTheChannelAndAnswersTheHelpers() throws Exception {
        ServiceHost host = new ServiceHost();
        host.create();
        host.start(new Intent(AudioCacheService.ACTION_START));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(host.app.getString(R.string.audio_manager_notification_channel),
                nm.getNotificationChannel("audio_cache").getName());

        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast.DOWNLOADING")
                        .putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, URL)
                        .putExtra("com.garvalix.ahmedsaidmandour.extra.AUDIO_CACHE_FILENAME", ""));
        host.runStarted();
        assertEquals(URL, host.last(AudioCacheService.BROADCAST_ACTION_DOWNLOADING)
                .getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI));
    }

    /**
     * A status change from a bound client is expected to reach the callback and a STATUS_CHANGE
     * broadcast that names the URL as FILE and the status by name; the path stays "" because only
     * the flag and status were set.
     */
    @Test
    public void boundClientSetsAndReadsItems() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.create();
        List<String> changes = new ArrayList<>();
        service.setCallback((url, status) -> changes.add(url + " " + status));
        service.setItemFlag(URL, true);
        service.setItemStatus(URL, CacheItem.Status.DOWNLOADED);
        host.runStarted();

        Intent change = host.last(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE);
        assertEquals("DOWNLOADED", change.getStringExtra(AudioCacheService.BROADCAST_EXTRA_STATUS));
        assertEquals(URL, change.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILE));
        assertEquals(Collections.singletonList(URL + " DOWNLOADED"), changes);
        assertTrue(service.isAvailable(URL));
        assertTrue(service.isCached(URL));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(URL).status);
        assertEquals("", service.getFilePath(URL));
    }

    /**
     * Two downloads go into the "downloads" file, and only the first has autoplay. Each file must
     * hold its URL's part from the last slash, e.g. "/first.mp3". Both DOWNLOADED broadcasts must
     * carry the stored path, PLAY must name only the first, and the cache file must exist.
     */
    @Test
    public void downloadFetchesFilesIntoTheCache() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.create();
        service.setCurrentFile("downloads", false);
        String first = ServiceHost.server() + "/first.mp3";
        String second = ServiceHost.server() + "/second.mp3";
        host.start(host.download(first, false, true));
        host.start(host.download(second, false, false));
        host.runStarted();

        for (String url : new String[] {first, second}) {
            String path = service.getFilePath(url);
            assertEquals(url.substring(url.lastIndexOf('/')), new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
            assertTrue(service.isCached(url));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        }
        int downloaded = 0;
        for (Intent intent : host.broadcasts) {
            if (AudioCacheService.BROADCAST_ACTION_DOWNLOADED.equals(intent.getAction())) {
                assertEquals(service.getFilePath(intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI)),
                        intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH));
                downloaded++;
            }
        }
        assertEquals(2, downloaded);
        assertEquals(first, host.last(ServiceHost.PLAY).getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI));
        // Null means the service shows no foreground notification once both downloads are done.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(host.app.getFileStreamPath("downloads").exists());
    }

    /**
     * A 404 and an HTML page both fail: the error message must contain "404" or "text/html", the
     * item must end in ERROR, and no file may remain at its generated path.
     */
    @Test
    public void failedDownloadsReportTheirErrorAndLeaveNoFile() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.create();
        for (String url : new String[] {ServiceHost.server() + "/missing", ServiceHost.server() + "/page.html"}) {
            host.start(host.download(url, false, false));
            host.runStarted();

            Intent error = host.last(AudioCacheService.BROADCAST_ACTION_ERROR);
            assertEquals(url, error.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE)
                    .contains(url.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    /**
     * A second request for a URL that is already cached must start no service and answer
     * ALREADY_IN_CACHE instead.
     */
    @Test
    public void cachedItemIsNotDownloadedAgain() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.create();
        String url = ServiceHost.server() + "/cached.mp3";
        host.start(host.download(url, false, false));
        host.runStarted();
        host.start(host.download(url, false, false));

        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(url, host.last(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The request left the download counter as it was, so the next download ends the foreground.
        host.start(host.download(ServiceHost.server() + "/next.mp3", false, false));
        host.runStarted();
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * With no active network, a download request must start nothing, leave the earlier CANCELLED
     * status as it was and enter no foreground.
     */
    @Test
    public void offlineStartsNoDownload() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.create();
        service.setItemStatus(URL, CacheItem.Status.CANCELLED);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.start(host.download(URL, false, false));

        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(URL).status);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * Deleting a downloaded URL must remove its file, clear the cached flag, reset the status to
     * READY and answer DELETED with the URL and the old path.
     */
    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.create();
        String url = ServiceHost.server() + "/deleted.mp3";
        host.start(host.download(url, false, false));
        host.runStarted();
        String path = service.getFilePath(url);
        host.start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, url));
        host.runStarted();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        Intent deleted = host.last(AudioCacheService.BROADCAST_ACTION_DELETED);
        assertEquals(url, deleted.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH));
    }

    @Test
    public void failedDeleteReportsTheError() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.create();
        // File.delete cannot remove a directory that still holds a file, so the delete is made to
        // fail on purpose.
        File directory = new File(host.app.getFilesDir(), "not-empty");
        assertTrue(new File(directory, "file").mkdirs());
        service.currentMap.setPath(URL, directory.getPath());
        service.setItemFlag(URL, true);
        host.start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, URL));
        host.runStarted();

        // The error text must be unable_to_delete_file formatted with the path, and the item must
        // stay cached after the failure.
        Intent error = host.last(AudioCacheService.BROADCAST_ACTION_ERROR);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, directory.getPath()),
                error.getStringExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE));
        assertTrue(service.isCached(URL));
    }
}
