/*
 * Runs each load request on a worker thread, one at a time. It parses the named private app file
 * with AudioCacheMap.read, stores the result in AudioCacheService's registry under that filename,
 * then reports through a local broadcast whose action ends in the outcome. The map is registered
 * before the broadcast goes out, so a receiver of LOADED can fetch it by the same filename.
 */
package com.garvalix.ahmedsaidmandour;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a map, registers it under that name and answers LOADED,
 * FILE_NOT_FOUND or ERROR with the extras it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
        String action = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            action = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "ERROR";
        }
        // Every request extra is copied back, so a receiver also sees flags such as
        // MERGE_AND_DELETE that the loader itself ignores.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garvalix.ahmedsaidmandour.AudioCacheLoader.broadcast." + action)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
