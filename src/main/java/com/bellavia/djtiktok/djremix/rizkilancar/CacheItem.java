/*
 * A mutable cache entry with a filename, a downloaded flag, a status and a progress value; a new
 * entry starts with an empty filename, READY, not downloaded and progress 0.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

/**
 * One entry of an {@link AudioCacheMap}.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
