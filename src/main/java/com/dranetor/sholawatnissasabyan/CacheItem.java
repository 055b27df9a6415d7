package com.dranetor.sholawatnissasabyan;

/**
 * One entry of the audio cache: the local path of the file, its size, its
 * status and whether it has been downloaded.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int size;
    public CacheItemStatus status = CacheItemStatus.READY;
    public boolean downloaded;

    /**
     * Returns a new item that is in no cache
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
