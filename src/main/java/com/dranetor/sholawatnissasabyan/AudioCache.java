/*
 * Declares, by file key, the download, cancel and delete requests, the setters for an item's size,
 * status and flag, and the lookups a client uses on the audio cache. getItemPath and getItemKey
 * convert between a key and its stored file path in opposite directions. loadAndMerge and
 * switchToFile take a cache file name rather than a key.
 */
package com.dranetor.sholawatnissasabyan;

import android.app.PendingIntent;

/**
 * Calls a bound client makes on the audio cache: downloads, deletions and the
 * state of each cached item.
 */
public interface AudioCache {
    boolean downloadFile(String fileKey);

    boolean deleteFile(String fileKey);

    void cancelDownload(String fileKey);

    String getCacheDirectory();

    boolean startDownload(String fileKey, boolean overwrite, boolean autoPlay,
        PendingIntent autoPlayIntent);

    void loadAndMerge(String fileName);

    void setItemSize(String fileKey, int fileSize);

    void setItemStatus(String fileKey, CacheItem.CacheItemStatus itemStatus);

    void setItemSizeAndStatus(String fileKey, int fileSize,
        CacheItem.CacheItemStatus itemStatus);

    void setItemFlag(String fileKey, boolean value);

    void switchToFile(String fileName);

    CacheItem getCacheItem(String fileKey);

    boolean hasItem(String fileKey);

    boolean isDownloaded(String fileKey);

    String getItemPath(String fileKey);

    String getItemKey(String filePath);
}
