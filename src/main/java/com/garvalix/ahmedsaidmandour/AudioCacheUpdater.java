/*
 * Records a download that finished after its cache file stopped being current. It uses the map
 * registered under AUDIO_CACHE_FILENAME if there is one, otherwise reads that file, otherwise
 * starts empty; it then marks the item downloaded and writes the whole map back. Any read or write
 * failure answers ERROR, and the broadcast returns every request extra, including KEY and PATH.
 */
package com.garvalix.ahmedsaidmandour;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is no longer the
 * current one, in the foreground like the saver. Answers SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvalix.ahmedsaidmandour.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvalix.ahmedsaidmandour.extra.KEY");
        String action = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the map starts empty and the write below
                    // creates the file holding just this item.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.garvalix.ahmedsaidmandour.extra.PATH"));
            map.setCached(key, true);
            // Status is set last, so a statusListener on a registered map finds path and cached
            // already filled in.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is written even when it came from the registry, so the file matches memory.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            action = "SAVED";
        } catch (IOException | JSONException e) {
            // answered with ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garvalix.ahmedsaidmandour.AudioCacheUpdater.broadcast." + action)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
