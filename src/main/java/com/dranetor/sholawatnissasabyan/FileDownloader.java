/*
 * Downloads one requested URL at a time on the IntentService worker thread. onHandleIntent reads
 * the request extras and hands them to downloadFile, which resolves the target file, holds a wifi
 * lock and runs Downloader.download with a fresh ProgressListener. Results go out as local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED), and each carries the request's
 * extras plus FROM_URI. Cancel intents are acted on right away on the main thread in
 * onStartCommand, since the worker may be busy. That handler sets the service's flag and the
 * listener's flag, and the listener returns its flag to the downloader from onProgress. fromUri,
 * timestamp and cancelled are shared between the two threads.
 */
package com.dranetor.sholawatnissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Intent service that downloads a file with progress reporting and detection of unacceptable content types
 */
public class FileDownloader extends IntentService {
    /**
     * These are volatile because the worker thread writes fromUri and timestamp while
     * onStartCommand reads them on the main thread, and cancelled is written the other way round.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * This is replaced for each download, and onStartCommand and onDestroy use it to pass a cancel
     * on to the running download.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when it was downloaded, or when it already exists and overwrite is
     * false. Returns null for null inputs or after an IOException, which has already been
     * broadcast as ERROR. Throws IllegalArgumentException when no file name can be derived for a
     * directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;

        if (fromUri == null || toPath == null)
            return result;

        File file = new File(toPath);

        // If saving to a directory, try to determine a filename
        if (file.isDirectory()) {
            // The name is guessed from the URL alone, with no content disposition or MIME type.
            // For example, toPath "/sdcard/Music" with a URL ending in "/track.mp3" becomes
            // "/sdcard/Music/track.mp3".
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, fileName);
            }
        }

        // An existing file with overwrite off skips the network entirely but still counts as a
        // result, so the caller broadcasts DOWNLOADED.
        if (overwrite || !file.exists()) {

            // the download could potentially take some time, so hold a wifi lock
            final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // With reference counting off, one release frees the lock however often it was
                    // acquired. A failed acquire is only logged, and the download goes ahead
                    // without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String absolutePath = file.getAbsolutePath();

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) downloadingIntent.putExtras(originalIntent.getExtras());
                downloadingIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(downloadingIntent);

                // The listener gets a copy of the request intent so that every PROGRESS broadcast
                // carries the request's extras.
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));

                // The accept header and the list of unacceptable MIME types are passed to
                // Downloader unchanged. Failures reach the catch below as IOException.
                Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

                // This is reached only when download returns normally. onHandleIntent still checks
                // cancelled before it reports success.
                result = file;

            } catch (IOException e) {
                e.printStackTrace();
                // result stays null here, so onHandleIntent sends no DOWNLOADED after this ERROR.
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Release the wifi lock
                if (wifiLock != null && wifiLock.isHeld()) {
                    // The isHeld check also covers the case where acquire threw and the lock was
                    // never taken.
                    wifiLock.release();
                }
            }
        } else {
            result = file;
        }

        return result;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The request extras are copied first, so the FROM_URI set next overrides any value with
        // the same key.
        if (intent != null && intent.getExtras() != null) i.putExtras(intent.getExtras());
        i.putExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) i.putExtras(intent.getExtras());
        i.putExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI", fromUri);
        // The message can be null, for example when the exception carries none.
        i.putExtra("com.dranetor.sholawatnissasabyan.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any intent is handled, and every broadcast goes through it, so they
        // stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker sees these flags and can stop early.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were handled in onStartCommand. They reach the worker only so that their
        // start id is stopped in turn, and must not replace the download's fromUri and timestamp.
        if ("com.dranetor.sholawatnissasabyan.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // These are written before downloading so a concurrent cancel can compare against the
        // current request.
        fromUri = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI");
        // A timestamp of 0 means none was given, and onStartCommand treats it as matching any
        // cancel.
        timestamp = intent.getLongExtra("com.dranetor.sholawatnissasabyan.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dranetor.sholawatnissasabyan.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.dranetor.sholawatnissasabyan.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may itself be null in this ERROR broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // This is checked before the file result, so a cancel that arrives even as the download
        // finishes is reported as CANCELLED, never as DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (file != null) {
            String fromUri = this.fromUri;
            String absolutePath = file.getAbsolutePath();

            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.dranetor.sholawatnissasabyan.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which lets a cancel interrupt
        // a download the worker is busy with.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.dranetor.sholawatnissasabyan.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI");
                // With a current timestamp of 1000, an incoming 999 does not match, while 1000,
                // 1500 or 0 all match.
                long incomingTimestamp = intent.getLongExtra("com.dranetor.sholawatnissasabyan.extra.TIMESTAMP", 0);

                // If either timestamp is zero, treat the timestamps as matching. Otherwise, the incoming timestamp must not be older than the current timestamp
                boolean timestampsMatch = incomingTimestamp == 0 || timestamp == 0 || incomingTimestamp >= timestamp;

                // If no fromUri is given, we will cancel regardless of any fromUri that is actually downloading
                // Otherwise, cancel if this fromUri is non-empty and matches an actual current fromUri and it matches the current timestamp
                boolean allowCancellingDownload = fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampsMatch;
                // && binds tighter than ||, so a null fromUri always cancels and an empty one
                // never does. Otherwise both the URI and the timestamp must match the current
                // download.
                if (allowCancellingDownload) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // This reports this.fromUri, the download actually running, so a cancel sent
                    // without a URI still names it.
                    broadcastCancelled(this.fromUri, intent);
                    // stopSelf without a start id asks the service to stop, and onDestroy then
                    // sets the flags again.
                    stopSelf();
                }
            }
        }

        // Every intent is passed on, so ordinary requests still get queued for onHandleIntent.
        // Cancel intents are queued too, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connects Downloader's callbacks to PROGRESS broadcasts for a single download, and carries
     * that download's cancel flag.
     */
    final class ProgressListener implements Downloader.Listener {
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // computeChunkSize depends on this, so it must be set before any chunk size is asked
            // for.
            this.totalBytes = totalBytes;
        }

        @Override
        public final int computeChunkSize() {
            // For example, 104857600 bytes gives 5242880, which exceeds 2097152 and wins. A 10 MB
            // file gives about 0.5 MB, so 2 MB is used. An unknown size of 0 also yields 2 MB.
            return Math.max((int) (.05 * totalBytes), 2 * 1024 * 1024); // at least 2MB or 5% of the file size, whichever is bigger
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts go out, and true is returned to the
            // downloader.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dranetor.sholawatnissasabyan.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Both byte counts are sent as longs, so receivers must read them with getLongExtra.
        if (intent != null) i.putExtras(intent.getExtras());
        i.putExtra("com.dranetor.sholawatnissasabyan.extra.FROM_URI", fromUri);
        i.putExtra("com.dranetor.sholawatnissasabyan.extra.PROGRESS_BYTES", progressBytes);
        i.putExtra("com.dranetor.sholawatnissasabyan.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(i);
    }
}
