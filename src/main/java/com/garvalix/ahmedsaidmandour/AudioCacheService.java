/*
 * Keeps a table of cached audio items for the current cache file and downloads, loads, saves and
 * deletes them by starting helper services, then follows their progress through local broadcasts.
 * Maps are held in a static concurrent map keyed by file name, so the loader, saver and updater
 * services can find a map by key alone. The download path goes through startDownload to
 * FileDownloader, which reports back to FileDownloaderReceiver. That receiver updates the map, and
 * any download tagged with a different file is handed to AudioCacheUpdater. The activeDownloads
 * counter and the pendingDownloads set decide when the service leaves the foreground. At that
 * point saveIfChanged compares lastChangeTime with lastSaveTime and persists the map. onCreate
 * must run before any other call, because it creates the broadcast manager, the notification
 * channel and every receiver.
 */
package com.garvalix.ahmedsaidmandour;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get this instance through ServiceBinder, and other components send commands
 * through onStartCommand. Every public accessor below works on currentMap and gives an empty or
 * false answer when it is null, which it becomes in onDestroy.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Key under which currentMap is stored in cacheMaps, and the tag put on each download intent.
     * It is empty until setCurrentFile runs. The save and load commands fall back to it when they
     * are given no file name.
     */
    String currentFile = "";
    /**
     * Assigned in onCreate; every broadcast helper below dereferences it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Stamped by statusListener and after each load. hasChanges compares it with lastSaveTime: a
     * change at time 1000 after a save at 900 means unsaved, and a later save confirmed at 1200
     * clears that.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Count of downloads started by startDownload whose end has not yet been seen. Only
     * startDownload raises it, and the receivers lower it. The receivers clamp it at 0, and when
     * it reaches 0 they save and leave the foreground.
     */
    private int activeDownloads;
    /**
     * Name handed to AudioCacheLoader and not yet answered. loadFile drops a repeat request for
     * the same name, and the loader receiver clears the field on each final outcome it accepts.
     */
    private String loadingFile;
    /**
     * Name handed to AudioCacheSaver. startSave refuses a second save under the same name while
     * this is set, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * A load deferred behind a save. Each saver outcome (saved, cancelled or error) starts this
     * load and then clears the field.
     */
    private String queuedFile = "";

    /**
     * Static, so it outlives a single service instance and is shared with the helper services
     * through getCacheMap and putCacheMap. It is created lazily on the first put, so lookups
     * before then return null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional client callback. statusListener calls it after it has sent the STATUS_CHANGE
     * broadcast.
     */
    private CacheStatusListener.Callback listener;

    @Override
    public void setCallback(CacheStatusListener.Callback callback) {
        listener = callback;
    }

    /**
     * Built once and reused, so values set on it carry over between notifications. startDownload
     * resets the text to empty, but a progress bar set by the PROGRESS handler stays until it is
     * set again. The channel id must match the one created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Gives null for a null or empty key and before the first putCacheMap.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * A null map removes the entry instead of storing it, because ConcurrentHashMap rejects null
     * values. Null or empty keys are ignored, which also keeps null keys out.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Name of the preferences file. Each not-found flag is a boolean stored under "notfound_"
     * followed by the key.
     */
    private static final String SHARED_PREFERENCES_KEY = "AudioCacheService";

    /**
     * Called when the loader reports a missing file in merge-and-delete mode, and after a merged
     * file is deleted. apply() writes the flag asynchronously, and a null or empty key is ignored.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + key, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty key or when no flag has been stored for it.
     */
    static boolean isNotFound(Context context, String key) {
        if (key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean("notfound_" + key, false);
            }
        }
        return false;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last confirmed save
     * counts as already saved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Persists currentMap under currentFile. startSave still drops the request when currentFile is
     * empty or a save under that name is already running.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFile, currentMap);
        }
    }

    /**
     * Unlike saveIfChanged this does not check hasChanges, but startSave's guards on the name and
     * the map still apply.
     */
    void saveCache(String filename) {
        startSave(filename, currentMap);
    }

    /**
     * loadingFile is set before startService, so a second call for the same name made while the
     * loader runs is dropped. A load for the queued name also clears the queue, so it does not run
     * twice.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, filename);
                loadingFile = filename;
                startService(serviceIntent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * The map is put into cacheMaps before the saver starts, because the intent carries only the
     * file name and the saver must look the map up by that key. ContextCompat uses
     * startForegroundService on Android O and later and startService before that.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0
                && map != null && !filename.equals(savingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            serviceIntent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Sends no message extra and an empty FILE extra. Listeners can tell it from broadcastFailure
     * by the missing message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The failing key goes in the FILE extra, the same extra that status-change broadcasts use for
     * the URL.
     */
    void broadcastFailure(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(BROADCAST_EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled load or save under the FILENAME extra.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a loaded map has been adopted, both on a plain load and on a merge-and-delete.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source URL and the local path. These are the same pair of extras used by the
     * DOWNLOADING and ALREADY_IN_CACHE broadcasts.
     */
    void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, url);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by deleteCachedFile's task and by mapDeleteListener for deletions the map performs
     * itself.
     */
    void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, url);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is stored under filename yet, a fresh map is stored under it, made current at once
     * and a load is started. When the loader reports LOADED for that name, the receiver calls this
     * method again with load set to true. If a different map is stored under the name by then, it
     * calls merge(currentMap) on that map so items added while loading are kept. Both listeners
     * are reattached each time, so whichever map becomes current reports to this instance. With
     * load set to false an existing map is switched to without any merge.
     */
    void setCurrentFile(String filename, boolean load) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapDeleteListener);
            currentMap.statusListener = statusListener;
            putCacheMap(filename, currentMap);
            loadFile(filename);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            if (load && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFile = filename;
    }

    /**
     * The set is created lazily and the receivers set it back to null when it empties, so each
     * caller checks for null.
     */
    private void trackPending(String item) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(item);
    }

    /**
     * URLs whose download is in flight; null means none. Being a set, a URL tracked twice appears
     * once.
     */
    private Set<String> pendingDownloads;

    /**
     * Null-safe on both the set and the item, so a missing URL extra simply reads as not pending.
     */
    final boolean isPending(String item) {
        return pendingDownloads != null && item != null && pendingDownloads.contains(item);
    }

    /**
     * A URI that is already pending returns true without touching the counter. Otherwise the
     * service goes foreground before any other check; the counter is raised only when a download
     * is started, and the completion receivers lower it again. A request that starts no download
     * leaves the foreground again when no download is active.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean play, PendingIntent pi) {
        if (isPending(uri)) {
            return true;
        }
        // The text is cleared here, but any progress bar left on the shared builder by an earlier
        // PROGRESS update is kept.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The resource id doubles as the notification id. The PROGRESS handler notifies under the
        // same id, which updates this foreground notification in place.
        startForeground(R.id.audio_download_notification, notification);

        if (currentMap != null) {
            if (uri != null && uri.length() > 0) {
                // The cache-hit shortcut runs only without overwrite, and only when the map marks
                // the URL cached and the file still exists on disk. If the file is gone, the
                // request falls through and is downloaded again.
                if (!overwrite && currentMap.isCached(uri)) {
                    String path = currentMap.getPath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        currentMap.setStatus(uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(BROADCAST_EXTRA_FROM_URI, uri);
                        intent.putExtra(BROADCAST_EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(intent);
                        // Leaves the foreground only when no other download is running, so a
                        // download in flight keeps its notification.
                        if (activeDownloads == 0) {
                            stopForeground(true);
                        }
                        return true;
                    }
                }
                // With no connection nothing changes in the map, and the method ends below by
                // returning false.
                if (ConnectivityUtil.isAvailable()) {
                    currentMap.setStatus(uri, CacheItem.Status.QUEUED);
                    // The mkdirs result is ignored, since an existing directory is fine and a
                    // failure surfaces later as a downloader error.
                    File directory = new File(currentMap.getDirectory());
                    directory.mkdirs();
                    // A new path is generated on every download, including re-downloads, and
                    // stored in the map first so getPath returns it for the intent.
                    String path = currentMap.generatePath(uri);
                    currentMap.setPath(uri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(BROADCAST_EXTRA_FROM_URI, uri);
                    intent.putExtra(BROADCAST_EXTRA_TO_PATH, currentMap.getPath(uri));
                    intent.putExtra("com.garvalix.ahmedsaidmandour.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(BROADCAST_EXTRA_AUTOPLAY, play);
                    // Tags the download with the file that is current now. If the user switches
                    // files before it finishes, FileDownloaderReceiver sees a mismatch and
                    // forwards the result to AudioCacheUpdater.
                    intent.putExtra("com.garvalix.ahmedsaidmandour.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.garvalix.ahmedsaidmandour.extra.TIMESTAMP", System.currentTimeMillis());

                    // Forwarded so the receiver can fire it once the file is stored, but only when
                    // the AUTOPLAY extra is true.
                    if (pi != null) {
                        intent.putExtra(BROADCAST_EXTRA_AUTOPLAY_INTENT, pi);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides whether the cache-hit shortcut above is skipped.
                    intent.putExtra(BROADCAST_EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.garvalix.ahmedsaidmandour.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The counter is raised before the downloader starts. LocalBroadcastManager
                    // delivers the matching completion later on the main thread, so the decrement
                    // cannot come before this increment.
                    activeDownloads++;
                    startService(intent);
                    trackPending(uri);
                    return true;
                }
            }
        }
        // Reached when there is no map, when the URI is null or empty, or when there is no
        // connection.
        if (activeDownloads == 0) {
            stopForeground(true);
        }
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true whenever the map marks the URI cached and a connection is available. If the
     * file exists the deletion runs on a FileDeleteTask, and if the path is empty or the file is
     * missing only the flags are reset. It returns false when there is no map, the URI is empty,
     * there is no connection or the item is not cached.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (currentMap != null && uri != null && uri.length() > 0) {
            if (ConnectivityUtil.isAvailable()) {
                if (currentMap.isCached(uri)) {
                    final String path = currentMap.getPath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback reads the currentMap field when it runs, not when the
                            // task was created, so it updates whichever map is current at that
                            // time.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean result) {
                                    if (result) {
                                        currentMap.setCached(uri, false);
                                        currentMap.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastFailure(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        }
                        // The file is already gone, so the entry is reset at once with no task and
                        // no DELETED broadcast.
                        currentMap.setCached(uri, false);
                        currentMap.setStatus(uri, CacheItem.Status.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives CacheItem.empty() when there is no map, so callers never receive null from this
     * method.
     */
    public final CacheItem getItem(String uri) {
        return currentMap != null ? currentMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * The item is known to the map; it may or may not be cached on disk.
     */
    public final boolean isAvailable(String uri) {
        return currentMap != null && currentMap.hasItem(uri);
    }

    public final boolean isCached(String uri) {
        return currentMap != null && currentMap.isCached(uri);
    }

    /**
     * Gives "" when there is no map.
     */
    public final String getFilePath(String uri) {
        return currentMap != null ? currentMap.getPath(uri) : "";
    }

    /**
     * These setters do nothing when there is no map, for example after onDestroy.
     */
    public final void setItemProgress(String uri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress);
        }
    }

    public final void setItemFlag(String uri, boolean value) {
        if (currentMap != null) {
            currentMap.setCached(uri, value);
        }
    }

    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(uri, status);
        }
    }

    /**
     * Assigned to each map that becomes current, so deletions the map performs on its own turn
     * into DELETED or failure broadcasts with the service's message text.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String filename, boolean result) {
            if (result) {
                broadcastDeleted(url, filename);
            } else {
                broadcastFailure(url, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * The field initializer runs before onCreate, so a map exists even before any setCurrentFile
     * call. onCreate replaces it only if it is null or the shared EMPTY instance.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Each status change stamps lastChangeTime, so the next saveIfChanged persists the map. The
     * STATUS_CHANGE broadcast carries the enum name and puts the URL in the FILE extra, and the
     * client callback runs after the broadcast.
     */
    private CacheStatusListener.Callback statusListener = new CacheStatusListener.Callback() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
            intent.putExtra(BROADCAST_EXTRA_FILE, url);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Handles results from AudioCacheUpdater, which stores downloads that finished for a file that
     * was no longer current. SAVED is always rebroadcast as DOWNLOADED, but the counter is lowered
     * only for a key this instance still tracks as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.ahmedsaidmandour.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvalix.ahmedsaidmandour.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garvalix.ahmedsaidmandour.extra.PATH");
                    // A cancelled PendingIntent is ignored, so autoplay simply does not happen.
                    if (intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false)) {
                        PendingIntent pi = intent.getParcelableExtra(BROADCAST_EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try { pi.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Completion bookkeeping shared by every receiver. The key is removed from
                    // pending, the set is dropped when empty and the counter is lowered. At 0 the
                    // map is saved and the service leaves the foreground, and the clamp keeps the
                    // counter from going negative.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not tracked here, so it is only reported and the counter is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.garvalix.ahmedsaidmandour.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results from the updater are not rebroadcast and only run the
                // completion bookkeeping.
                String key = intent.getStringExtra("com.garvalix.ahmedsaidmandour.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garvalix.ahmedsaidmandour.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvalix.ahmedsaidmandour.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader progress. An event is applied when its file tag equals currentFile or
     * when currentMap already holds the URL. The action checks are separate ifs, but an intent has
     * one action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.garvalix.ahmedsaidmandour.extra.AUDIO_CACHE_FILENAME");
            // Example: a download is started while the current file is "a", then the user switches
            // to "b". The tag "a" does not equal "b", so the event is applied only if map "b" also
            // holds the URL, and DOWNLOADED is also forwarded to the updater.
            boolean matchesCurrentFile = filename != null && filename.equals(currentFile);

            if ("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (matchesCurrentFile || currentMap.hasItem(url)) {
                        String path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                        currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // Marks the URL pending even if startDownload here did not track it, but
                        // activeDownloads is not raised. A later completion then lowers the
                        // counter, and the clamp keeps it at 0 or above.
                        trackPending(url);
                        Intent i = new Intent();
                        i.setAction(AudioCacheService.BROADCAST_ACTION_DOWNLOADING);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, url);
                        i.putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }

            if ("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (matchesCurrentFile || currentMap.hasItem(url)) {
                        String path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                        // The cached flag is set before the status changes to DOWNLOADED.
                        currentMap.setCached(url, true);
                        currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false)) {
                            PendingIntent pi = intent.getParcelableExtra(BROADCAST_EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try { pi.send(); } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Read before the URL is removed below, since after removal isPending
                        // would return false. A matching file tag counts as pending on its own.
                        boolean isPending = matchesCurrentFile || isPending(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, path);

                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another file are handed to AudioCacheUpdater with all
                    // the original extras plus KEY and PATH. This happens even if the current map
                    // was updated above, and the updater later answers through
                    // AudioCacheUpdaterReceiver.
                    if (!matchesCurrentFile) {
                        String path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty()) {
                            if (url != null && !url.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent(ACTION_UPDATER_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra("com.garvalix.ahmedsaidmandour.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.garvalix.ahmedsaidmandour.extra.KEY", url);
                                    updaterIntent.putExtra("com.garvalix.ahmedsaidmandour.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            // Shows only the file name, cut after the last '/' or, failing that, the last '\\'.
            // For example "/data/cache/abc.mp3" shows "abc.mp3", and a path with neither separator
            // is shown whole.
            if ("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (matchesCurrentFile || currentMap.hasItem(url)) {
                        long byteCount = intent.getLongExtra("com.garvalix.ahmedsaidmandour.extra.PROGRESS_BYTES", 0l);
                        long totalBytes = intent.getLongExtra("com.garvalix.ahmedsaidmandour.extra.TOTAL_BYTES", 0l);
                        String path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                        String filePath = "";
                        if (path != null) {
                            filePath = path;
                            int sep = filePath.lastIndexOf('/');
                            if (sep < 0) {
                                sep = filePath.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                filePath = filePath.substring(sep + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) totalBytes, (int) byteCount, false).build();
                        // Uses the foreground notification id, so the progress replaces the
                        // notification built in startDownload.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (matchesCurrentFile || currentMap.hasItem(url)) {
                        // The status is set for any matching URL, but the counter is lowered only
                        // for a matching file or a pending URL.
                        currentMap.setStatus(url, CacheItem.Status.CANCELLED);
                        if (matchesCurrentFile || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (matchesCurrentFile || currentMap.hasItem(url)) {
                        currentMap.setStatus(url, CacheItem.Status.ERROR);
                        // A message from the downloader is passed on through broadcastFailure;
                        // without one the generic broadcastError is sent.
                        String error = intent.getStringExtra(BROADCAST_EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            broadcastFailure(url, error);
                        } else {
                            broadcastError();
                        }
                        if (matchesCurrentFile || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles saver results only for the name in savingFile. Every outcome clears savingFile and
     * starts any queued load. lastSaveTime moves only on SAVED, so after a cancelled or failed
     * save hasChanges stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.ahmedsaidmandour.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The stamp is the time the result arrives, and hasChanges compares later
                    // changes against it.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction(AudioCacheService.BROADCAST_ACTION_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garvalix.ahmedsaidmandour.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garvalix.ahmedsaidmandour.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles loader results. Plain results apply only to the file that is still current or still
     * loading. Merge-and-delete results fold another file's map into the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.ahmedsaidmandour.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(BROADCAST_EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the loaded map into the current one and drop its file
                        boolean proceed = false;
                        // Example: currentFile is "new" and the loaded file is "old".
                        // merge(currentMap) is called on the loaded "old" map, which then becomes
                        // currentMap and is stored as cacheMaps["new"]. The file "old" is deleted,
                        // "notfound_old" is recorded and the "old" entry is removed. Loading the
                        // current file's own name is skipped.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = statusListener;
                                if (map != currentMap && currentMap != null) {
                                    map.merge(currentMap);
                                }
                                currentMap = map;
                                putCacheMap(currentFile, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored, and the entry is
                                // marked not found whether or not a file existed.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                proceed = true;
                            }
                        }
                        if (proceed) {
                            // Stamped so the merged map counts as changed and the next
                            // saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Adopts the map the loader stored under this name and merges the previous
                        // currentMap into it when they differ. A LOADED result for a file that is
                        // no longer current is ignored.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.garvalix.ahmedsaidmandour.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    // Only a cancel for the name still loading is reported.
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.garvalix.ahmedsaidmandour.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
                // In merge mode a missing file is only flagged, with no error broadcast.
                // markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra(BROADCAST_EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.garvalix.ahmedsaidmandour.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
                // Loader errors in merge mode are dropped silently.
                if (!intent.getBooleanExtra(BROADCAST_EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel has low importance, no
        // lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY instance is replaced so this service's status listener is never
        // attached to it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapDeleteListener);
        }
        currentMap.statusListener = statusListener;

        // Each receiver is registered once, and its null check pairs with the unregister in
        // onDestroy. Resetting savingFile and loadingFile here starts with no save or load in
        // progress.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.ahmedsaidmandour.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvalix.ahmedsaidmandour.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvalix.ahmedsaidmandour.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.ahmedsaidmandour.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvalix.ahmedsaidmandour.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvalix.ahmedsaidmandour.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.ahmedsaidmandour.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.ahmedsaidmandour.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvalix.ahmedsaidmandour.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvalix.ahmedsaidmandour.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before saveIfChanged. The save it starts still runs, but its
        // SAVED result reaches no receiver of this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The listeners are detached because the map may stay in the static cacheMaps after this
        // service is gone. With currentMap null the public accessors return their defaults.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent and action. Returning START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after it is killed.
        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond creating and starting the service.
        if (action.equals(AudioCacheService.ACTION_START)) {
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
            // A missing name falls back to currentFile. If both are empty, startSave or loadFile
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true; without it the
            // save always runs.
            if (!intent.getBooleanExtra(AudioCacheService.BROADCAST_EXTRA_ONLY_IF_CHANGED, false) || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {

        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(BROADCAST_EXTRA_OVERWRITE, false);
            boolean play = intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false);
            PendingIntent pi = intent.getParcelableExtra(BROADCAST_EXTRA_AUTOPLAY_INTENT);
            // Autoplay and overwrite default to false when their extras are absent.
            startDownload(key, overwrite, play, pi);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String key = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
            deleteCachedFile(key);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * ACTION_ constants are commands handled in onStartCommand. BROADCAST_ACTION_ constants are
     * sent through LocalBroadcastManager to listeners in the app.
     */
    public static final String ACTION_START = "com.garvalix.ahmedsaidmandour.AudioCache.action.START";

    public static final String ACTION_LOAD_CACHE = "com.garvalix.ahmedsaidmandour.AudioCache.action.LOAD_CACHE";
    protected static final String BROADCAST_ACTION_LOADED = "com.garvalix.ahmedsaidmandour.AudioCache.broadcast.LOADED";

    public static final String ACTION_DOWNLOAD = "com.garvalix.ahmedsaidmandour.AudioCache.action.DOWNLOAD";
    protected static final String BROADCAST_ACTION_DOWNLOADING = "com.garvalix.ahmedsaidmandour.AudioCache.broadcast.DOWNLOADING";
    protected static final String BROADCAST_ACTION_DOWNLOADED = "com.garvalix.ahmedsaidmandour.AudioCache.broadcast.DOWNLOADED";
    protected static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.garvalix.ahmedsaidmandour.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String ACTION_DELETE = "com.garvalix.ahmedsaidmandour.AudioCache.action.DELETE";
    protected static final String BROADCAST_ACTION_DELETED = "com.garvalix.ahmedsaidmandour.AudioCache.broadcast.DELETED";

    public static final String ACTION_SAVE_CACHE = "com.garvalix.ahmedsaidmandour.AudioCache.action.SAVE_CACHE";
    protected static final String BROADCAST_ACTION_SAVED = "com.garvalix.ahmedsaidmandour.AudioCache.broadcast.SAVED";

    public static final String ACTION_SET_ITEM = "com.garvalix.ahmedsaidmandour.AudioCache.action.SET_ITEM";

    protected static final String BROADCAST_ACTION_STATUS_CHANGE = "com.garvalix.ahmedsaidmandour.AudioCache.broadcast.STATUS_CHANGE";
    protected static final String BROADCAST_ACTION_CANCELLED = "com.garvalix.ahmedsaidmandour.AudioCache.broadcast.CANCELLED";
    protected static final String BROADCAST_ACTION_ERROR = "com.garvalix.ahmedsaidmandour.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_EXTRA_FROM_URI = "com.garvalix.ahmedsaidmandour.extra.FROM_URI";
    public static final String BROADCAST_EXTRA_TO_PATH = "com.garvalix.ahmedsaidmandour.extra.TO_PATH";
    public static final String BROADCAST_EXTRA_FILENAME = "com.garvalix.ahmedsaidmandour.extra.FILENAME";
    protected static final String BROADCAST_EXTRA_FILE = "com.garvalix.ahmedsaidmandour.extra.FILE";
    protected static final String BROADCAST_EXTRA_STATUS = "com.garvalix.ahmedsaidmandour.extra.STATUS";
    protected static final String BROADCAST_EXTRA_ERROR_MESSAGE = "com.garvalix.ahmedsaidmandour.extra.ERROR_MESSAGE";
    public static final String BROADCAST_EXTRA_ONLY_IF_CHANGED = "com.garvalix.ahmedsaidmandour.extra.ONLY_IF_CHANGED";
    public static final String BROADCAST_EXTRA_AUTOPLAY = "com.garvalix.ahmedsaidmandour.extra.AUTOPLAY";
    public static final String BROADCAST_EXTRA_OVERWRITE = "com.garvalix.ahmedsaidmandour.extra.OVERWRITE";
    public static final String BROADCAST_EXTRA_AUTOPLAY_INTENT = "com.garvalix.ahmedsaidmandour.extra.AUTOPLAY_INTENT";

    /**
     * Set on loader results to choose the merge-and-delete handling over a plain load.
     */
    public static final String BROADCAST_EXTRA_MERGE_AND_DELETE = "com.garvalix.ahmedsaidmandour.extra.MERGE_AND_DELETE";

    /**
     * Action of the intent that hands a download for a non-current file to AudioCacheUpdater.
     */
    public static final String ACTION_UPDATER_SET_DOWNLOADED = "com.garvalix.ahmedsaidmandour.AudioCacheUpdater.action.SET_DOWNLOADED";
}
