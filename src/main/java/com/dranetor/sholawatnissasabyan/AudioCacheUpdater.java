package com.dranetor.sholawatnissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that records a finished download in a cache file other than
 * the current one: marks KEY downloaded at PATH in the cache of the
 * AUDIO_CACHE_FILENAME extra (the registered one, else the one read from that
 * file, else a new one) and saves it there. Answers SAVED or ERROR with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.KEY");
        String path = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cache.readFile(this, fileName);
                } catch (FileNotFoundException e) {
                    // no file yet: the cache starts with this item
                }
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cache.writeFile(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent("com.dranetor.sholawatnissasabyan.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
