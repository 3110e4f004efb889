/*
 * A mutable record whose public fields AudioCacheMap sets under its lock and writes out field by
 * field. A new item has an empty file name, READY and usable false.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

/**
 * One cached sound: the name of its file in the cache directory, its size, its status and whether
 * its file is usable.
 */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public int size;
    public ItemStatus status = ItemStatus.READY;
    public boolean usable;

    /**
     * What getItem gives for a key that is not cached.
     */
    public static CacheItem empty() {
        // A new instance on each call, so changing it affects nothing else.
        return new CacheItem();
    }
}
