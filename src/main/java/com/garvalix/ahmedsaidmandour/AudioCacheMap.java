/*
 * Holds the download state of each URL and moves it to and from JSON. Getters never return null
 * and fall back to a fresh empty CacheItem, while setters create and store an item on first use;
 * only setStatus also notifies statusListener. merge folds another map in and hands redundant
 * files to FileDeleteTask, whose result reaches deleteListener later. read and write round-trip
 * path, cached and status only, so progress lives in memory and is 0 after a read.
 */
package com.garvalix.ahmedsaidmandour;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached items of one cache file, by URL. Items are kept in a concurrent map because the saver
 * reads them on its worker thread while the main thread changes them. A cache file holds one JSON
 * object: each URL names an object with its path, cached flag and status.
 */
public class AudioCacheMap {

    /**
     * A single static instance, so anything set through it is seen by every holder of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDeleted(String url, String filename, boolean result);
    }

    DeleteListener deleteListener;
    CacheStatusListener.Callback statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    /**
     * Returns CacheItem.empty() for a URL without an item.
     */
    public CacheItem getItem(String url) {
        // The fallback item is not stored, so changing its fields does not add the URL to the map;
        // the setters do that.
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String url) {
        return getItem(url).cached;
    }

    public String getPath(String url) {
        return getItem(url).path;
    }

    /**
     * The setters create the item when it is absent.
     */
    private CacheItem item(String url) {
        // url must not be null here, since ConcurrentHashMap rejects null keys; only getItem and
        // hasItem check for null first.
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    public void setPath(String url, String path) {
        item(url).path = path;
    }

    public void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setStatus(String url, CacheItem.Status status) {
        item(url).status = status;
        // The item changes before the listener runs, so a listener that calls getItem already sees
        // the new status.
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    /**
     * The app's own audio folder.
     */
    public static String getDirectory() {
        return AudioCacheApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * The name is made from the whole URI, so distinct URIs get distinct files, and ends with its
     * last path segment.
     */
    public String generatePath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + "_" + (segment != null ? segment : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Adds the items of other that this map lacks, and takes other's item where only that one is
     * cached. Where both are cached at different paths, this map's item stays and other's file is
     * deleted; deleteListener is told of the outcome.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(url);
            // An absent URL takes their item, and their cached item replaces an uncached one here;
            // in every other case this map's item stays, e.g. mine cached and theirs not, or both
            // uncached. Their object is stored as is, not copied, so both maps then share it.
            if (mine == null || (theirs.cached && !mine.cached)) {
                items.put(url, theirs);
            } else if (theirs.cached && !theirs.path.equals(mine.path)) {
                final String path = theirs.path;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean result) {
                        if (deleteListener != null) {
                            deleteListener.onDeleted(url, path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Writes one UTF-8 JSON object keyed by URL, without progress; the caller owns the stream and
     * closes it.
     */
    void write(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("cached", item.cached)
                    .put("status", item.status.name()));
        }
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies chunks of up to 8192 bytes until read reports no more, because JSONObject parses
        // only complete text.
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        // Each entry needs path, cached and status: a missing key makes the getter throw
        // JSONException, and the status text must name a Status constant for valueOf.
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject object = json.getJSONObject(url);
            CacheItem item = map.item(url);
            item.path = object.getString("path");
            item.cached = object.getBoolean("cached");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
        }
        return map;
    }
}
