package com.dranetor.sholawatnissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that reads the app's private file named by the FILENAME extra
 * into a new cache and registers it under that name, answering LOADED,
 * FILE_NOT_FOUND or ERROR with the MERGE_AND_DELETE extra echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result = "ERROR";
        try {
            cache.readFile(this, fileName);
            AudioCacheService.registerCache(fileName, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent("com.dranetor.sholawatnissasabyan.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dranetor.sholawatnissasabyan.extra.FILENAME", fileName);
        i.putExtra("com.dranetor.sholawatnissasabyan.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.dranetor.sholawatnissasabyan.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
