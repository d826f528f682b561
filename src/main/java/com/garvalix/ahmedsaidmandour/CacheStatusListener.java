/*
 * Lets a client register a Callback that receives the URL and new Status of each changed item.
 */
package com.garvalix.ahmedsaidmandour;

/**
 * A client hands in its Callback to hear of every status change of a cached item.
 */
public interface CacheStatusListener {

    void setCallback(Callback callback);

    interface Callback {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
