/*
 * Keeps the audio cache in use, starts download, load, save and update services with intents, and
 * turns the results they broadcast into cache changes and local broadcasts for the UI. Requests
 * come from bound clients through the AudioCache methods, or as action intents in onStartCommand.
 * Four receivers, registered in onCreate, handle the results. The methods and receivers share
 * currentCache and currentFileName, the pending download set, a foreground count that keeps the
 * download notification up, and change and save times that decide when a save is due. Static
 * cacheMaps holds caches by file name.
 */
package com.dranetor.sholawatnissasabyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that maintains a list of downloaded or to be downloaded files
 * Also handles user interaction with the download/cache queue
 * and broadcasts messages regarding status of each file to the application's
 * UI thread.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Static, so it outlives any one service instance and is shared by all of them. It is created
     * lazily in registerCache and stays null until the first registration, which is why getCache
     * checks it for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Local in-process broadcast manager, set in onCreate. Every broadcast sent and every receiver
     * registered in this class goes through it, so anything that broadcasts needs onCreate to have
     * run first.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onCreate only while its field is null. onDestroy
     * unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Times in milliseconds. lastChangeTime is stamped by every item status change and by every
     * load or merge. lastSaveTime moves only when a save completes, to that save's saveStartTime.
     * A save is due while lastChangeTime is greater than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Number of open reasons to stay in the foreground. Each startDownload that passes the pending
     * check adds one. The count drops by one when that download finishes, is cancelled or fails,
     * or at once if startDownload queues nothing. It never stays below zero.
     */
    private int foregroundCount;
    /**
     * Name of the cache file a loader was started for through startLoader. startLoader refuses a
     * second start for the same name until a loader result for it resets this to the empty string.
     */
    private String loadingFileName;
    /**
     * Guard for the saver, like loadingFileName for the loader. startSaver sets it, and the saver
     * receiver clears it on SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFileName;
    /**
     * If this is non-empty when a save ends, whatever the outcome, the saver receiver starts the
     * loader for it and clears it. startLoader also clears it when started for this same name.
     */
    private String pendingFileName = "";
    /**
     * Name of the file currentCache belongs to. It is empty until switchToFile picks one. Download
     * and cancel intents carry it as AUDIO_CACHE_FILENAME, so downloader results can be matched
     * against it.
     */
    private String currentFileName = "";
    /**
     * Keys whose download result is still due. Keys are added by startDownload and by DOWNLOADING
     * reports. The set is created lazily and set back to null whenever it empties, so every reader
     * checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * The manager is set in onCreate and posts progress updates. The builder is built once and
     * reused, so every update changes the same notification under
     * R.id.audio_download_notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to each cache this service makes current. A successful deletion becomes a DELETED
     * broadcast with key and path. A failed one becomes an error broadcast whose message names the
     * path.
     */
    private AudioCacheMap.EvictionListener evictionListener =
        new AudioCacheMap.EvictionListener() {
        @Override
        public final void onFileDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Gives the service a usable cache before any switchToFile or onCreate. onCreate replaces it
     * only if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(),
        evictionListener);

    /**
     * Attached as statusListener to the current cache. Each status change stamps lastChangeTime,
     * which is what makes hasChangesSinceSave true. It then broadcasts STATUS_CHANGE and forwards
     * the change to the listener field.
     */
    private AudioCacheListener statusListener =
        new AudioCacheListener() {
        @Override
        public final void onStatusChanged(String key,
            CacheItem.CacheItemStatus itemStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dranetor.sholawatnissasabyan.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum's name string, not as the enum value itself.
            broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.STATUS", itemStatus.name());
            broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);
            // The listener field may be null. The broadcast above is sent either way.
            if (listener != null) {
                listener.onStatusChanged(key, itemStatus);
            }
        }
    };

    /**
     * Default audio cache size
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Adds the specified file key to the set of pending downloads
     */
    private void addPendingDownload(final String fromUri) {
        // The set is null while empty, so it is made here on the first add. ArraySet keeps a key
        // only once, however often it is added.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns whether the specified file key is a pending download
     */
    final boolean isPendingDownload(final String fileKey) {
        // Returns false for a null key, and while the set is null, that is, while no downloads are
        // pending.
        return pendingDownloads != null && fileKey != null &&
            pendingDownloads.contains(fileKey);
    }

    /**
     * Shows foreground notification regarding download progress
     */
    private void showForegroundNotification(final Notification notification) {
        // Each call adds one to the count and posts under the same notification id. A second
        // startForeground with that id updates the shown notification instead of adding another.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back one foreground count. At zero the cache is saved if it changed and the
     * notification is removed.
     */
    private void releaseForegroundCount() {
        // The clamp keeps a stray extra release from leaving the count negative. For example, at
        // -1 a new download would raise it to 0 and a second to 1. The first finishing would then
        // drop it to 0 and stop the foreground while the second still runs.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Registers the cache for the specified file name, or removes the
     * registration if the cache is null
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored, so nothing is ever stored under an empty key. A later
        // registration under the same name replaces the earlier cache, and a null cache removes
        // the entry.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                // ConcurrentHashMap rejects null keys and values. The name check above and the
                // remove branch for a null cache keep nulls out.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the cache registered for the specified file name or null
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, before any registration, and for a name never
        // registered or since removed.
        return filename != null && filename.length() > 0 &&
            cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Remembers in the preferences that the specified cache file
     * should not be loaded again
     */
    private static void markNotFound(final Context context,
        final String fileName) {
        // The flag is stored as the boolean notfound_ plus the name, in the private preferences
        // file named after this class's simple name. This is the same file and key that
        // loadAndMerge reads. apply writes in the background.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + String.valueOf(fileName),
                        true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the audio cache saver for the specified file name and cache
     */
    private void startSaver(final String fileName,
        final AudioCacheMap saveCache) {
        // Skipped for an empty name, a null cache, or a name already being saved, so a repeat
        // request during a save is dropped, not queued. A save for a different name replaces
        // savingFileName, and the saver receiver then ignores results for the earlier name.
        if (fileName != null && fileName.length() > 0 &&
            saveCache != null && !fileName.equals(savingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The cache is registered before the saver starts, so getCache finds it by this name
            // from then on.
            registerCache(fileName, saveCache);
            serviceIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME",
                fileName);
            savingFileName = fileName;
            // The start time is taken before the save begins, so changes made during the save stay
            // unsaved. Example: a save starts at 1000 and a status change comes at 1500. After
            // SAVED, lastSaveTime is 1000 and lastChangeTime is 1500, so the next check saves
            // again.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService uses startForegroundService on API 26 and later
            // and plain startService before that.
            android.support.v4.content.ContextCompat.startForegroundService(this,
                serviceIntent);
        }
    }

    /**
     * Makes the cache of the specified file the current one, starting the
     * loader if it is not registered yet
     */
    private void setCurrentFile(final String fileName,
        final boolean isNew) {
        // There are two callers. switchToFile passes isNew only when no file was current yet. The
        // loader receiver passes isNew when the load of the current file finishes.
        AudioCacheMap newCache = getCache(fileName);
        // No cache is registered under this name yet. An empty one (with isNew, the current one
        // with the items gathered so far) is made current and registered at once, so that items
        // set before the loader finishes have a home, and the loader is started to fill it.
        if (newCache == null) {
            // Without isNew the previous cache object is dropped here. switchToFile has already
            // registered it under its old name and handed it to the saver.
            if (!isNew) {
                currentCache = new AudioCacheMap(defaultCacheSize(),
                    evictionListener);
            }
            // The status listener is set again even when the existing current cache is kept, so
            // its changes keep counting toward saves.
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            // A cache found in the registry may have been created and registered elsewhere.
            // Attaching both listeners here makes its changes broadcast and count as unsaved.
            newCache.evictionListener = evictionListener;
            newCache.statusListener = statusListener;
            // With isNew, items gathered in the current cache are merged into the registered one
            // before it takes over. The identity check skips merging a cache into itself. That can
            // happen because the branch above registers currentCache under the very name later
            // passed back here.
            if (isNew && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        // Set in both branches. Download intents started from now on carry this name.
        currentFileName = fileName;
    }

    /**
     * Saves current cache if there are any changes since the last save
     */
    private void saveCurrentCache() {
        // The save goes under currentFileName. While that name is empty, startSaver does nothing,
        // so changes made before any switchToFile are not saved here.
        if (hasChangesSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Returns whether there is a change to the file list since the last save
     */
    private boolean hasChangesSinceSave() {
        // The comparison is strict. Both times start at 0, so this is false until the first
        // change. A change stamped in the same millisecond that a completed save started counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Gets the download notification builder, creating it on first use
     * @return NotificationCompat.Builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id audio_cache matches the channel created in onCreate on API 26 and later.
        // Because the builder is shared, anything a caller does not set again, such as progress,
        // keeps its last value in the next build.
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current cache data under the specified file name
     */
    private void saveCacheFor(final String fileName) {
        // This always saves currentCache, whatever name is given. The name only decides where the
        // cache is stored and registered.
        startSaver(fileName, currentCache);
    }

    /**
     * Sends out broadcast to all registered listeners that the file was
     * already in cache and no further action was performed
     */
    private void broadcastAlreadyInCache(final String fileKey,
        final String filePath) {
        // Every broadcast in this class goes through the local broadcast manager with
        // CATEGORY_DEFAULT, the same category the receivers here filter on.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dranetor.sholawatnissasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI", fileKey);
        broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out broadcast to all registered listeners that the file was
     * deleted and no longer in the cache.
     */
    final void broadcastDeleted(final String fileKey,
        final String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dranetor.sholawatnissasabyan.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI", fileKey);
        broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out broadcast to all registered listeners that an error occurred
     * while saving/loading a cache, and cache information still stays the
     * same as before.
     */
    final void broadcastError() {
        // Sends an empty FILE, so listeners get no key. It is used for loader and saver errors and
        // for downloader errors that carry no message.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dranetor.sholawatnissasabyan.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out broadcast to all registered listeners that an error occurred
     * for the specified file, together with the error message.
     */
    final void broadcastErrorMessage(final String fileName,
        final String errorMessage) {
        // Uses the same ERROR action as broadcastError, adding ERROR_MESSAGE and putting the key
        // or file name in FILE.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dranetor.sholawatnissasabyan.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out broadcast to all registered listeners that the cache file
     * was loaded
     */
    final void broadcastLoaded(final String fileName) {
        // Sent after a load of the current file and after a merge. Both paths stamp lastChangeTime
        // just before, so the loaded items are saved at the next save check.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dranetor.sholawatnissasabyan.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out broadcast to all registered listeners that saving or
     * loading the cache file was cancelled
     */
    final void broadcastCancelled(final String fileName) {
        // Used for both saver and loader cancellations. Only the file name is sent, so the action
        // alone does not say which of the two was cancelled.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dranetor.sholawatnissasabyan.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out broadcast to inform that file was downloaded
     */
    final void broadcastDownloaded(final String fileKey,
        final String filePath) {
        // Sent by the downloader receiver for items of the current cache, and by the updater
        // receiver once another cache file has been updated.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dranetor.sholawatnissasabyan.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI", fileKey);
        broadcastIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts the audio cache loader for the specified file name
     */
    final void startLoader(final String fileName) {
        // Skipped for an empty name or one whose load is already running. Unlike the saver, the
        // loader is started with plain startService.
        if (fileName != null && fileName.length() > 0 &&
            !fileName.equals(loadingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME",
                fileName);
            loadingFileName = fileName;
            startService(serviceIntent);
            // A pending name that is now loading no longer needs to be started after the next save
            // ends.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /************************************************************
     *      Implementation of the AudioCache functionality      *
     ************************************************************/
    @Override
    public final boolean downloadFile(final String fileKey) {
        // Never overwrites and never autoplays. The result is startDownload's, which is also true
        // when the key was already pending or already in the cache.
        return startDownload(fileKey, false, false, null);
    }

    @Override
    public final boolean deleteFile(final String fileKey) {
        // Returns true for any non-empty key the current cache marks as downloaded. That includes
        // an empty stored path, where nothing is done, and a deletion that later fails. Any other
        // key gives false.
        if (currentCache != null && fileKey != null && fileKey.length() > 0) {
            if (currentCache.isDownloaded(fileKey)) {
                final String filePath = currentCache.getPath(fileKey);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The cache entry changes only in the callback, after a successful delete.
                        // A failed delete leaves the item marked downloaded and sends an error
                        // naming the path.
                        FileDeleter deleter = new FileDeleter(
                            new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteFinished(
                                boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(fileKey, false);
                                    currentCache.setStatus(fileKey,
                                        CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(fileKey, filePath);
                                } else {
                                    broadcastErrorMessage(fileKey,
                                        getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleter.execute(filePath);
                    } else {
                        // A file already gone from disk only needs its cache entry reset. No
                        // DELETED broadcast is sent in this case.
                        currentCache.setDownloaded(fileKey, false);
                        currentCache.setStatus(fileKey,
                            CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(final String fileKey) {
        // Only keys in QUEUED or DOWNLOADING status are passed on. Any other status, including a
        // key the cache does not know, does nothing. The status change and the foreground release
        // wait for the downloader's CANCELLED broadcast.
        if (currentCache != null && fileKey != null && fileKey.length() > 0) {
            final CacheItem.CacheItemStatus cacheItemStatus =
                currentCache.getStatus(fileKey);
            if (cacheItemStatus == CacheItem.CacheItemStatus.QUEUED ||
                cacheItemStatus == CacheItem.CacheItemStatus.DOWNLOADING) {
                Context applicationContext = getApplicationContext();
                Intent serviceIntent =
                    new Intent("com.dranetor.sholawatnissasabyan.FileDownloader.action.CANCEL",
                        null, applicationContext, FileDownloader.class);
                serviceIntent.putExtra(
                    "com.dranetor.sholawatnissasabyan.extra.FROM_URI", fileKey);
                serviceIntent.putExtra(
                    "com.dranetor.sholawatnissasabyan.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra(
                    "com.dranetor.sholawatnissasabyan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(serviceIntent);
            }
        }
    }

    @Override
    public final String getCacheDirectory() {
        // Returns an empty string rather than null when there is no cache. That happens only after
        // onDestroy, since no other path here sets currentCache to null.
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public final boolean startDownload(final String fileKey,
        final boolean overwrite, final boolean autoPlay,
        final PendingIntent autoPlayIntent) {
        // A key already pending is reported as accepted without a second download or a second
        // foreground count.
        if (isPendingDownload(fileKey)) {
            return true;
        }
        // Counted and shown before any check. The paths below that queue no download give the count
        // back at once. Keys already pending return above without being counted again.
        showForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());

        // With an empty key or no cache, the code drops to the end, which gives back the count and
        // returns false.
        if (currentCache != null && fileKey != null && fileKey.length() > 0) {
            // Without overwrite, an item marked downloaded whose file still exists is only set to
            // READY and announced as ALREADY_IN_CACHE. If the file is missing, the download goes
            // ahead as for a new item.
            if (!overwrite && currentCache.isDownloaded(fileKey)) {
                String filePath = currentCache.getPath(fileKey);
                File file = new File(filePath);
                if (file.exists()) {
                    currentCache.setStatus(fileKey, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fileKey, filePath);
                    releaseForegroundCount();
                    return true;
                }
            }
            // When NetworkUtils.isAvailable is false, the item status is left as it was, and false
            // is returned after the count is given back.
            if (NetworkUtils.isAvailable()) {
                currentCache.setStatus(fileKey, CacheItem.CacheItemStatus.QUEUED);
                final String cacheDirectory = currentCache.getDirectory();
                File cacheDir = new File(cacheDirectory);
                // Creates the cache directory and any missing parent directories before the
                // downloader writes into it.
                cacheDir.mkdirs();
                // A new path is created and stored for each download, then read back for TO_PATH,
                // so the downloader writes to exactly the path the cache records.
                String inFilePath = currentCache.createPath(fileKey);
                currentCache.setPath(fileKey, inFilePath);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra(
                    "com.dranetor.sholawatnissasabyan.extra.FROM_URI", fileKey);
                serviceIntent.putExtra(
                    "com.dranetor.sholawatnissasabyan.extra.TO_PATH", currentCache.getPath(fileKey));
                serviceIntent.putExtra(
                    "com.dranetor.sholawatnissasabyan.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra(
                    "com.dranetor.sholawatnissasabyan.extra.AUTOPLAY", autoPlay);
                // With this name, the downloader receiver can tell whether a result belongs to the
                // current cache file or must go to the updater for another file.
                serviceIntent.putExtra(
                    "com.dranetor.sholawatnissasabyan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra(
                    "com.dranetor.sholawatnissasabyan.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    serviceIntent.putExtra(
                        "com.dranetor.sholawatnissasabyan.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                serviceIntent.putExtra(
                    "com.dranetor.sholawatnissasabyan.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                serviceIntent.putStringArrayListExtra(
                    "com.dranetor.sholawatnissasabyan.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(serviceIntent);
                // The key is marked pending only once the downloader start has been requested. Its
                // count is given back by whichever receiver gets the download's result.
                addPendingDownload(fileKey);
                return true;
            }
        }
        releaseForegroundCount();
        return false;
    }

    @Override
    public final void loadAndMerge(final String fileName) {
        // fileName must not be null. The load is skipped when the preferences mark the name as not
        // found, or when it is the current file. After a successful merge the loader receiver
        // marks the name not found, so later calls for it do nothing.
        if (fileName.length() > 0) {
            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                final String prefFileName = AudioCacheService.class.getSimpleName();
                SharedPreferences sharedPreferences =
                    getSharedPreferences(prefFileName,
                    Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    fileNotFound = sharedPreferences.getBoolean(
                        "notfound_" + String.valueOf(fileName), false);
                }
            }
            if (!fileNotFound && !fileName.equals(currentFileName)) {
                // This bypasses startLoader, so loadingFileName is neither checked nor set. The
                // MERGE_AND_DELETE flag steers the loader receiver's handling of the result.
                Intent serviceIntent =
                    new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME",
                    fileName);
                serviceIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.MERGE_AND_DELETE",
                    true);
                startService(serviceIntent);
            }
        }
    }

    @Override
    public final void setItemSize(final String fileKey, final int fileSize) {
        // The item setters write to whatever cache is current at the time of the call, so a call
        // made after switchToFile lands in the new file's cache.
        if (currentCache != null) {
            currentCache.setSize(fileKey, fileSize);
        }
    }

    @Override
    public final void setItemStatus(final String fileKey,
        final CacheItem.CacheItemStatus itemStatus) {
        if (currentCache != null) {
            currentCache.setStatus(fileKey, itemStatus);
        }
    }

    @Override
    public final void setItemSizeAndStatus(final String fileKey,
        final int fileSize, final CacheItem.CacheItemStatus itemStatus) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fileKey, fileSize, itemStatus);
        }
    }

    @Override
    public final void setItemFlag(final String fileKey, final boolean value) {
        if (currentCache != null) {
            currentCache.setDownloaded(fileKey, value);
        }
    }

    @Override
    public final void switchToFile(final String fileName) {
        // fileName must not be null. An empty name does nothing.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                // Switching to the file that is already current does nothing, so no save and no
                // reload starts.
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // With no file current yet, the items gathered so far are kept. setCurrentFile
                // with isNew either merges them into the new name's registered cache or registers
                // them under it.
                if (currentFileName == null ||
                    currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // The outgoing cache is registered and saved under its old name before
                // setCurrentFile replaces currentCache. saveCacheFor always saves currentCache, so
                // this order matters.
                registerCache(currentFileName, currentCache);
                saveCacheFor(currentFileName);
            }
            // Also reached when currentCache is null after onDestroy. Then nothing is saved, and
            // setCurrentFile starts from a new or registered cache.
            setCurrentFile(fileName, false);
        }
    }

    @Override
    public final CacheItem getCacheItem(String fileKey) {
        if (currentCache != null) {
            return currentCache.getItem(fileKey);
        }
        // Returns CacheItem.empty() rather than null when there is no cache.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String fileKey) {
        if (currentCache != null) {
            return currentCache.hasItem(fileKey);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(final String fileKey) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fileKey);
        }
        return false;
    }

    @Override
    public final String getItemPath(final String fileKey) {
        if (currentCache != null) {
            return currentCache.getPath(fileKey);
        }
        return "";
    }

    @Override
    public final String getItemKey(final String filePath) {
        if (currentCache != null) {
            return currentCache.getKey(filePath);
        }
        return "";
    }

    private AudioCacheListener listener;


    /************************************************************
     *          Implementation of service connection methods    *
     ************************************************************/
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Expects an intent that carries an action. The comparisons below call equals on that
        // action.
        final String action = intent.getAction();

        if (action.equals("com.dranetor.sholawatnissasabyan.AudioCache.action.START")) {
            // no-op
        } else if (action.equals("com.dranetor.sholawatnissasabyan.AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to the current file. If both are empty, startSaver ignores
            // the request.
            String fileName = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // ONLY_IF_CHANGED defaults to false, which forces a save even without changes, unless
            // a save for the same name is already running.
            final boolean onlyIfChanged =
                intent.getBooleanExtra("com.dranetor.sholawatnissasabyan.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCacheFor(fileName);
            }
        } else if (action.equals("com.dranetor.sholawatnissasabyan.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Loading the current file's name ends, on LOADED, in setCurrentFile with isNew. That
            // merges the current items into the loaded cache when it is a different object.
            startLoader(fileName);
        } else if (action.equals("com.dranetor.sholawatnissasabyan.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dranetor.sholawatnissasabyan.AudioCache.action.DOWNLOAD")) {
            final String fileKey = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI");
            final boolean overwrite =
                intent.getBooleanExtra("com.dranetor.sholawatnissasabyan.extra.OVERWRITE", false);
            final boolean autoPlay =
                intent.getBooleanExtra("com.dranetor.sholawatnissasabyan.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent =
                intent.getParcelableExtra("com.dranetor.sholawatnissasabyan.extra.AUTOPLAY_INTENT");
            // Same path as a bound startDownload call, so the foreground count and the pending set
            // apply alike. The return value is dropped.
            startDownload(fileKey, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.dranetor.sholawatnissasabyan.AudioCache.action.DELETE")) {
            final String fileKey = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI");
            deleteFile(fileKey);
        }
        // START_NOT_STICKY means the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }


    /**
     * Receiver for file download status from the FileDownloader service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A result is applied to the current cache if it carries currentFileName, or if the
         * current cache already has the key. DOWNLOADED results carrying another file name are
         * also handed to AudioCacheUpdater.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            String cacheFileName =
                intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.AUDIO_CACHE_FILENAME");
            // A result with no cache file name never counts as current, so it is handled only for
            // keys the current cache already has.
            boolean currentFile = cacheFileName != null &&
                cacheFileName.equals(currentFileName);

            if ("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileKey = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0 &&
                    (currentFile || currentCache.hasItem(fileKey))) {
                    final String filePath = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.TO_PATH");
                    currentCache.setStatus(fileKey,
                        CacheItem.CacheItemStatus.DOWNLOADING);
                    // The key joins the pending set, so a startDownload for it from now on returns
                    // at once without starting a new download.
                    addPendingDownload(fileKey);

                    // Forwarded to the UI as the cache's own DOWNLOADING broadcast, with key and
                    // path.
                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction("com.dranetor.sholawatnissasabyan.AudioCache.broadcast.DOWNLOADING");
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI", fileKey);
                    downloadIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(downloadIntent);
                }
            }

            if ("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileKey = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0) {
                    // When neither condition holds, this part is skipped and only the hand-off
                    // below can run.
                    if (currentFile || currentCache.hasItem(fileKey)) {
                        final String filePath = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.TO_PATH");
                        currentCache.setDownloaded(fileKey, true);
                        currentCache.setStatus(fileKey,
                            CacheItem.CacheItemStatus.DOWNLOADED);
                        // Autoplay fires after the item is marked downloaded and before DOWNLOADED
                        // is broadcast. A cancelled PendingIntent is ignored.
                        boolean autoPlay = intent.getBooleanExtra("com.dranetor.sholawatnissasabyan.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.dranetor.sholawatnissasabyan.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cnsl) {
                                    // not much we can do about it ...
                                }
                            }
                        }
                        // Read before the key is removed below, because after removal
                        // isPendingDownload would return false.
                        boolean decrementForegroundCount = currentFile ||
                            isPendingDownload(fileKey);

                        // An emptied set goes back to null, which isPendingDownload treats as no
                        // downloads pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fileKey, filePath);

                        // A result carrying the current file's name gives back a count even if its
                        // key was not pending here.
                        if (decrementForegroundCount) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another file whose key the current cache also has is applied
                    // above and still handed to the updater here.
                    if (!currentFile) {
                        // the download belongs to another cache file, let the updater record it there
                        final String filePath = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.TO_PATH");
                        if (cacheFileName != null &&
                            cacheFileName.length() > 0 &&
                            fileKey != null && fileKey.length() > 0 &&
                            filePath != null && filePath.length() > 0) {
                            Intent updaterIntent =
                                new Intent("com.dranetor.sholawatnissasabyan.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied first, so the updater also
                                // gets AUTOPLAY and AUTOPLAY_INTENT. The cache name, KEY and PATH
                                // are then set on top.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.AUDIO_CACHE_FILENAME",
                                cacheFileName);
                            updaterIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.KEY", fileKey);
                            updaterIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.PATH", filePath);
                            // Started as a foreground service, in the same way as the saver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,
                                updaterIntent);
                        }
                    }
                }
            } else if ("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileKey = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0 &&
                    (currentFile || currentCache.hasItem(fileKey))) {
                    // Missing byte counts default to 0.
                    final long progressBytes =
                        intent.getLongExtra("com.dranetor.sholawatnissasabyan.extra.PROGRESS_BYTES", 0);
                    final long totalBytes =
                        intent.getLongExtra("com.dranetor.sholawatnissasabyan.extra.TOTAL_BYTES", 0);
                    final String filePath = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.TO_PATH");
                    String fileTitle = "";
                    // Only the file name is shown: the part after the last slash, or after the
                    // last backslash if there is no slash, or the whole path if there is neither.
                    // For example, dir/a.mp3 gives a.mp3.
                    if (filePath != null) {
                        int slashIndex = filePath.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = filePath.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            fileTitle = filePath.substring(slashIndex + 1);
                        } else {
                            fileTitle = filePath;
                        }
                    }

                    // Progress goes on the shared builder and is posted under the foreground
                    // notification's id, replacing its content rather than adding a second
                    // notification.
                    final Notification notification =
                        getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(
                        R.id.audio_download_notification,
                        notification);
                }
            } else if ("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileKey = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0 &&
                    (currentFile || currentCache.hasItem(fileKey))) {
                    // Unlike DOWNLOADED, the key leaves the pending set only when a count is given
                    // back, and no broadcast of its own is sent.
                    currentCache.setStatus(fileKey, CacheItem.CacheItemStatus.CANCELLED);
                    boolean decrementForegroundCount = currentFile ||
                        isPendingDownload(fileKey);
                    if (decrementForegroundCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileKey = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0 &&
                    (currentFile || currentCache.hasItem(fileKey))) {
                    // The item is set to ERROR before the error is broadcast. The count is given
                    // back under the same rule as for CANCELLED.
                    currentCache.setStatus(fileKey, CacheItem.CacheItemStatus.ERROR);
                    final String errorText =
                        intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.ERROR_MESSAGE");
                    // A message from the downloader is sent on in the ERROR_MESSAGE extra, with the
                    // key in FILE. Without one, the generic error with an empty FILE is sent.
                    if (errorText != null && errorText.length() > 0) {
                        broadcastErrorMessage(fileKey, errorText);
                    } else {
                        broadcastError();
                    }
                    boolean decrementForegroundCount = currentFile ||
                        isPendingDownload(fileKey);
                    if (decrementForegroundCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
 
    /**
     * Receiver for events sent by the AudioCacheUpdater service
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the updater's results for downloads handed off for other cache files. Only keys
         * still pending give back a foreground count.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dranetor.sholawatnissasabyan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.dranetor.sholawatnissasabyan.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent =
                            intent.getParcelableExtra("com.dranetor.sholawatnissasabyan.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cnsl) {
                                // not much we can do about it ...
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED. Only a pending key is also removed from
                    // the set and gives back its count.
                    if (!isPendingDownload(key)) {
                        broadcastDownloaded(key, path);
                    } else {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dranetor.sholawatnissasabyan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.KEY");
                // CANCELLED and ERROR act only on pending keys and send no broadcast. They just
                // remove the key and give back its count.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.dranetor.sholawatnissasabyan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receiver for events sent by the AudioCacheSaver service
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results for any name other than savingFileName are ignored, including those of a save
         * replaced by a newer one for another name.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dranetor.sholawatnissasabyan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName =
                    intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    savingFileName = "";
                    // Only a completed save moves lastSaveTime forward, to the time it started, so
                    // changes made while it ran still count. Cancelled or failed saves leave
                    // hasChangesSinceSave true.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dranetor.sholawatnissasabyan.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Whatever the outcome, a load waiting in pendingFileName starts once the save
                    // ends. The CANCELLED and ERROR branches below do the same.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.dranetor.sholawatnissasabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName =
                    intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    savingFileName = "";
                    // A cancelled save leaves lastSaveTime unchanged, so the next check still
                    // finds changes to save.
                    broadcastCancelled(fileName);

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.dranetor.sholawatnissasabyan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName =
                    intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    savingFileName = "";
                    broadcastError();

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for events sent by the AudioCacheLoader service
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Results flagged MERGE_AND_DELETE come from loadAndMerge. Other results come from
         * startLoader and count only for the name in loadingFileName, or, for LOADED, the current
         * file.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dranetor.sholawatnissasabyan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName =
                    intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete =
                        intent.getBooleanExtra("com.dranetor.sholawatnissasabyan.extra.MERGE_AND_DELETE", false);
                    // The cache registered under the loaded name takes in the current items and
                    // becomes current, registered under currentFileName. The loaded file is then
                    // deleted, the name marked not found, and its registry entry removed.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0 &&
                            !fileName.equals(currentFileName)) {
                            // With no cache registered under the name, nothing is merged, no
                            // LOADED is sent, and the name stays unmarked, so loadAndMerge may try
                            // it again.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.evictionListener = evictionListener;
                                    cache.statusListener = statusListener;
                                    if (cache != currentCache && currentCache != null) {
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    // Registered under the current file's name, so this merged
                                    // cache replaces the one registered for that file.
                                    registerCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The deletion's result is ignored.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(
                                        new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(
                                            boolean success) {
                                        }
                                    });
                                    deleter.execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 &&
                                    cacheMaps != null) {
                                    // Removed so the registry holds the merged cache only under
                                    // the current file's name.
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped so that the merged items are saved at the next save check.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Reached only for a non-merge LOADED of the current file. A non-merge
                        // LOADED for any other name changes nothing and leaves loadingFileName
                        // set. isNew merges items gathered during the load into the loaded cache
                        // when it is a different object.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.dranetor.sholawatnissasabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName =
                    intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.dranetor.sholawatnissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName =
                    intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME");

                if (intent.getBooleanExtra("com.dranetor.sholawatnissasabyan.extra.MERGE_AND_DELETE", false)) {
                    // loadAndMerge got Broadcast.FILE_NOT_FOUND - make a note so that
                    // we won't keep trying to reload it in the future
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // A normal load that finds no file is reported as a generic error, and the
                    // name is freed for another load.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.dranetor.sholawatnissasabyan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName =
                    intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME");
                // Errors of merge loads are not reported and leave the name unmarked, so
                // loadAndMerge may try it again.
                if (!intent.getBooleanExtra("com.dranetor.sholawatnissasabyan.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before any receiver registration, and before the status listener is attached below,
        // since both depend on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager
            .getInstance(this);

        notificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // create notification channel for API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance means no sound. The channel is also hidden on the lock screen, shows
            // no badge, and uses no lights or vibration. Its id matches the one used in
            // getNotificationBuilder.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null cache, or AudioCacheMap.EMPTY, is replaced by a new cache of the default size
        // before the status listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), evictionListener);
        }
        currentCache.statusListener = statusListener;

        // Each receiver registers only while its field is null, so it is never registered twice on
        // the same instance.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                    downloaderReceiver,
                    intentFilter);
            }
        }
        if (saverReceiver == null) {
            // Create and register broadcast receiver for the saver service
            IntentFilter receiverFilter =
                    new IntentFilter("com.dranetor.sholawatnissasabyan.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.dranetor.sholawatnissasabyan.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.dranetor.sholawatnissasabyan.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                savingFileName = "";    // initially unmarked
            }
        }

        if (loaderReceiver == null) {
            // Create and register broadcast receiver for the loader service
            IntentFilter receiverFilter =
                    new IntentFilter("com.dranetor.sholawatnissasabyan.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.dranetor.sholawatnissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.dranetor.sholawatnissasabyan.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.dranetor.sholawatnissasabyan.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                loadingFileName = "";    // initially unmarked
            }
        }

        if (updaterReceiver == null) {
            // Create and register broadcast receiver for the updater service
            IntentFilter receiverFilter =
                    new IntentFilter("com.dranetor.sholawatnissasabyan.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.dranetor.sholawatnissasabyan.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.dranetor.sholawatnissasabyan.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;    // ---allow rebind
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so later results are not handled by this instance. The load and save
        // guards are cleared along with them.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes are handed to the saver before the cache is dropped. Starting a save
        // registers the cache in the static cacheMaps, which outlives this instance.
        saveCurrentCache();
        if (currentCache != null) {
            // The listeners are detached so the cache, which cacheMaps may still hold, no longer
            // calls back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.evictionListener = null;
        }
        // From here on, the AudioCache getters return empty or false values and the item setters
        // do nothing.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
