/*
 * A new item has path "", cached false, status READY and progress 0; empty() builds a new instance
 * on every call and never shares one.
 */
package com.garvalix.ahmedsaidmandour;

/**
 * The state that an AudioCacheMap keeps for one URL.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
