package com.dranetor.sholawatnissasabyan;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache by key, least recently used first. Past
 * maxItems the least recently used item is dropped and its file deleted.
 * Downloads go to the "audio_cache" folder under java.io.tmpdir, which Android
 * sets to the app's cache directory. The methods are synchronized because the
 * saver and updater services write the map from their worker threads.
 */
public class AudioCacheMap {
    /**
     * Told when an evicted item's file was deleted, or could not be
     */
    public interface EvictionListener {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheListener statusListener;
    public EvictionListener evictionListener;

    private final String directory =
        new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, final EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxItems) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                if (eldest.getValue().path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.evictionListener != null) {
                        AudioCacheMap.this.evictionListener.onFileDeleted(eldest.getKey(),
                            eldest.getValue().path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Returns the item of the key, adding a new one if there is none
     */
    private CacheItem itemFor(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the items of the other cache, replacing items of the same key
     */
    public synchronized void merge(final AudioCacheMap other) {
        items.putAll(other.items);
    }

    public synchronized boolean isDownloaded(final String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(final String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(final String key,
        final CacheItem.CacheItemStatus status) {
        itemFor(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSize(final String key, final int size) {
        itemFor(key).size = size;
    }

    public synchronized void setSizeAndStatus(final String key, final int size,
        final CacheItem.CacheItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized String getPath(final String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(final String key, final String path) {
        itemFor(key).path = path;
    }

    /**
     * Returns the path in the cache directory for the key's file: the hash of
     * the key, then the last part of the key, for example "1a2b3c_song.mp3"
     */
    public String createPath(final String key) {
        String name = key.substring(key.lastIndexOf('/') + 1)
            .replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name)
            .getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Returns the key's item, or an empty item if the key is not in the cache
     */
    public synchronized CacheItem getItem(final String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the key of the item stored at the path, or "" if there is none
     */
    public synchronized String getKey(final String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Writes the items, least recently used first, to the app's private file
     */
    synchronized void writeFile(final Context context, final String fileName)
        throws IOException {
        DataOutputStream out = new DataOutputStream(
            context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads the items written by writeFile from the app's private file;
     * FileNotFoundException if there is no such file
     */
    synchronized void readFile(final Context context, final String fileName)
        throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }
}
