/*
 * Test harness that stands in for the Android system around AudioCacheService under Robolectric.
 * The constructor clears LocalBroadcastManager's singleton and registers one receiver that records
 * every cache broadcast and PLAY into broadcasts, which last searches. create must run before
 * start, because start drives the controller that create builds; download only builds the intent
 * that is passed to start. runStarted drains the services the app started together with the file
 * tasks on AsyncTask's serial executor, and server lazily starts one local HTTP server shared by
 * all tests.
 */
package com.garvalix.ahmedsaidmandour;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the Android system's part for the tests and the example: creates and binds
 * AudioCacheService, delivers start intents to it, runs every service that the app started until
 * none is left and their work is done, and collects the broadcasts that the app sends.
 */
class ServiceHost {

    /** The broadcast that the autoplay PendingIntent of {@link #download} sends. */
    static final String PLAY = "com.garvalix.ahmedsaidmandour.example.PLAY";

    /**
     * Base URL of the shared server, set once by server() and then kept for the rest of the JVM.
     */
    private static String server;

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Counts start commands; the first start gets id 1, the next 2, as the system numbers
     * successive starts.
     */
    private int startId;

    ServiceHost() throws Exception {
        // LocalBroadcastManager keeps one instance per process, and each test gets a new application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field cleared, getInstance builds a new manager bound to this test's
        // application instead of an earlier one.
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_ACTION_LOADED,
                AudioCacheService.BROADCAST_ACTION_DOWNLOADING, AudioCacheService.BROADCAST_ACTION_DOWNLOADED,
                AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ACTION_DELETED,
                AudioCacheService.BROADCAST_ACTION_SAVED, AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE,
                AudioCacheService.BROADCAST_ACTION_CANCELLED, AudioCacheService.BROADCAST_ACTION_ERROR}) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so intents sent with
        // CATEGORY_DEFAULT match only because of this; intents without categories match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // PendingIntent.getBroadcast sends through the application rather than
        // LocalBroadcastManager, so PLAY needs this second registration; the same receiver records
        // both kinds.
        app.registerReceiver(receiver, new IntentFilter(PLAY));
    }

    @SuppressWarnings("unchecked")
    AudioCacheService create() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The test holds the instance the binder hands out, which is what a bound client would
        // use.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        return service;
    }

    void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    Intent download(String url, boolean overwrite, boolean autoplay) {
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.BROADCAST_EXTRA_OVERWRITE, overwrite)
                .putExtra(AudioCacheService.BROADCAST_EXTRA_AUTOPLAY, autoplay);
        if (autoplay) {
            // The request code url.hashCode() keeps PendingIntents for different URLs apart; with
            // flags 0, the same URL yields a matching existing one.
            intent.putExtra(AudioCacheService.BROADCAST_EXTRA_AUTOPLAY_INTENT, PendingIntent.getBroadcast(
                    app, url.hashCode(), new Intent(PLAY).putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, url), 0));
        }
        return intent;
    }

    /**
     * Runs the started services one by one, each until it stopped itself, and delivers what the
     * services and the file tasks posted to the main thread, until nothing is left.
     */
    void runStarted() throws Exception {
        while (true) {
            // An empty task queued on the serial executor finishes only after every file task
            // queued before it, so get waits for those; after 10 seconds it throws
            // TimeoutException.
            FutureTask<Void> fileTasksDone = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(fileTasksDone);
            fileTasksDone.get(10, SECONDS);
            // Delivers results and broadcasts posted to the main thread, which may start further
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // Throws ClassCastException if the started component is not a Service.
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> started = Robolectric.buildService(type, next).create().startCommand(0, 1);
            // Polls up to 1000 times at 10 ms, about 10 seconds, then carries on even if the
            // service never stopped itself.
            for (int i = 0; i < 1000 && !shadowOf(started.get()).isStoppedBySelf(); i++) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The loop then repeats, since the finished service may have started others.
            started.destroy();
        }
    }

    Intent last(String action) {
        // Scans backwards so the newest matching broadcast wins; returns null when none matches.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** A server on 127.0.0.1 that serves each path's own name: /missing as 404, *.html as text/html, others as audio. */
    static synchronized String server() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; backlog 0 asks for the system default.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The length is body.length, so the 404 for /missing still carries the body
                // "/missing".
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
            server = "http://127.0.0.1:" + http.getAddress().getPort();
        }
        return server;
    }
}
