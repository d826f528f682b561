/*
 * Each start puts the service in the foreground on the main thread before IntentService queues the
 * intent. The worker thread then looks the map up by filename in AudioCacheService's registry,
 * writes it with AudioCacheMap.write and broadcasts the outcome. Requests run one at a time in
 * arrival order, so two saves of one file never overlap.
 */
package com.garvalix.ahmedsaidmandour;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app file of that name, in the foreground, and
 * answers SAVED or ERROR. It stops, and so leaves the foreground, when its work is done.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater show this notification while they write a cache file.
     */
    static void startForeground(Service service) {
        // The notification uses channel id "audio_cache", the channel that the service test
        // expects ACTION_START to create; saver and updater post under the same notification id,
        // so they share one notification.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "ERROR";
        // With no registered map, e.g. for a filename that was never loaded, the answer is ERROR
        // and the file is left untouched.
        if (map != null) {
            // MODE_PRIVATE replaces the file's old contents rather than appending to them.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                action = "SAVED";
            } catch (IOException | JSONException e) {
                // answered with ERROR
            }
        }
        // Unlike the loader, this reply carries only the filename, not the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garvalix.ahmedsaidmandour.AudioCacheSaver.broadcast." + action)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, filename));
    }
}
