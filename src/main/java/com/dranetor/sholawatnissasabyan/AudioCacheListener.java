package com.dranetor.sholawatnissasabyan;

/**
 * Told of every status change of an item in an audio cache.
 */
public interface AudioCacheListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
