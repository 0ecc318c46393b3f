package com.bellavia.djtiktok.djremix.rizkilancar;

/**
 * A cache of downloaded audio whose entries change status as they download.
 */
public interface CacheProvider {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * The listener hears every status change of the current cache; null stops it.
     */
    void setStatusListener(StatusListener listener);
}
