/*
 * Captures the application context when the process creates the app; getContext returns null until
 * onCreate has run, so every static caller depends on that order.
 */
package com.garvalix.ahmedsaidmandour;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers that need one.
 */
public class AudioCacheApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
