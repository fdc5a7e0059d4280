package com.misara.scporiginalvoice.loan;

/**
 * Events of an audio cache.
 */
public interface CacheEventListener {

    /**
     * Told of every status change of a cache entry.
     */
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
