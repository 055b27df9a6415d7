/*
 * Calls File.delete on a new thread and posts its boolean result through a main-looper Handler, so
 * onDeleteFinished runs on the main thread.
 */
package com.dranetor.sholawatnissasabyan;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a background thread and reports the outcome on the main
 * thread.
 */
public class FileDeleter {
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    public final void execute(final String path) {
        // Bound to the main looper, so execute may be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // False both when no file existed and when removal failed, so the callback cannot
                // tell these apart.
                final boolean deleted = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleteFinished(deleted);
                    }
                });
            }
        }).start();
    }
}
