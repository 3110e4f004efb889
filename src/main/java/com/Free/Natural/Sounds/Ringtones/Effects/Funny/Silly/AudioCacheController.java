/*
 * Gives the owner of a cache one listener that is told, by key, of each item's status change.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    void setStatusListener(StatusListener statusListener);
}
