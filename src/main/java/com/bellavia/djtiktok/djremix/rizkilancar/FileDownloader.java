/*
 * Runs queued download requests on the IntentService worker thread. Each intent supplies a source
 * URI, target path, accept header, rejected MIME types and an overwrite flag, and the file is
 * fetched through NetworkUtils. Each stage is reported as a local broadcast carrying the caller's
 * extras plus the source URI. Cancel requests skip the queue: onStartCommand matches them against
 * the fromUri and timestamp of the current job, then raises the volatile cancelled flags on the
 * service and on the current ProgressListener, whose onProgress returns that flag to the
 * downloader. onCreate must run first, because every broadcast goes through the broadcastManager
 * it sets.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file download tasks in a background thread.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_ACCEPT_HEADER = "com.bellavia.djtiktok.djremix.rizkilancar.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.bellavia.djtiktok.djremix.rizkilancar.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.bellavia.djtiktok.djremix.rizkilancar.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.bellavia.djtiktok.djremix.rizkilancar.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.bellavia.djtiktok.djremix.rizkilancar.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.bellavia.djtiktok.djremix.rizkilancar.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.bellavia.djtiktok.djremix.rizkilancar.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.bellavia.djtiktok.djremix.rizkilancar.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bellavia.djtiktok.djremix.rizkilancar.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Replaced by each downloadFile call, and read on the main thread by onStartCommand and
     * onDestroy to flag cancellation of the running download.
     */
    ProgressListener listener;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand and onDestroy on the main thread, and reset and read on the worker
     * thread running onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Identify the job being handled so onStartCommand can tell whether a cancel request targets
     * it; a timestamp of 0 means the request gave none.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the saved file, or the existing file when overwrite is false and it exists. Returns
     * null when either argument is null, or after broadcasting ERROR for an IOException.
     */
    private File downloadFile(String fromUri, String toPath, String
            acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent
                                      originalIntent) {
        File result = null;
        if (fromUri == null || toPath == null)
            return null;
        File saveFile = new File(toPath);
        // Example: toPath "/dir" is a directory and the URI ends in "/a/song.mp3", so the name
        // guessed from the URI gives /dir/song.mp3.
        if (saveFile.isDirectory()) {
            // Looking for a filename.
            String filename = URLUtil.guessFileName(fromUri,
                    null, null);
            // This exception is not an IOException, so it is not caught below and propagates out
            // of onHandleIntent; the Wi-Fi lock has not been taken yet.
            if (filename == null) { // Filename not found.
                throw new IllegalArgumentException(getString(R
                        .string.unable_to_determine_filename));
            }
            saveFile = new File(saveFile, filename);
        }
        // Skips the network entirely; onHandleIntent then broadcasts DOWNLOADED for the file
        // already there.
        if (!overwrite && saveFile.exists())
            return saveFile;
        final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context
                .WIFI_SERVICE);
        // Keeps Wi-Fi awake for the length of the transfer; the finally block releases it whether
        // the download succeeds or throws.
        WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally fully undoes the
                // acquire.
                lock.setReferenceCounted(false);
                try {
                    // If acquire is unsupported the download continues without the lock; the
                    // isHeld check in finally then skips the release.
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toFileUri = saveFile.getAbsolutePath();
            try {
                // DOWNLOADING is sent before the connection opens and carries the resolved
                // absolute path, not the path the caller passed.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toFileUri);
                broadcastManager.sendBroadcast(intent);
                // Stored in the field, not a local, so a cancel arriving in onStartCommand reaches
                // the listener of this very download; the intent copy keeps the caller's extras
                // for progress broadcasts.
                listener = new ProgressListener(fromUri,
                        new Intent(originalIntent));
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = NetworkUtils.openConnection(fromUri, acceptHeader,
                        null, 30000, 60000);
                if (connection != null) {
                    // Rejects the response by its content type before any body is read.
                    // FileNotFoundException is an IOException, so the catch below reports it as
                    // ERROR and null is returned.
                    if (unacceptableMimeTypes != null
                            && NetworkUtils.hasContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    NetworkUtils.download(connection, saveFile,
                            listener);
                }
                // Reached only when nothing above threw.
                result = saveFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            }
        } finally {
            if (lock != null && lock.isHeld())
                lock.release();
        }
        return result;
    }

    /**
     * Called from the main thread by onStartCommand and from the worker thread by onHandleIntent.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent
                intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent
                intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method relies on this being set before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running download so its next onProgress returns true and the transfer can stop.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is queued only so that the service
        // stops after it.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Clears a cancel aimed at an earlier job, so it does not carry over to this one.
        cancelled = false;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.fromUri = fromUri;
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0l);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so existing files are replaced unless the caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra
                (EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            // this.fromUri was just set from the same extra and may be null here.
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(fromUri, toPath,
                acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over success. When neither holds, downloadFile has already broadcast
        // ERROR, since with both arguments present it returns null only from its IOException
        // handler.
        if (cancelled)
            broadcastCancelled(fromUri, intent);
        else if (downloadedFile != null) {
            Intent
                    downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0l);
                // A missing timestamp on either side matches any job. Otherwise the cancel must
                // not be older than the job: a cancel at 1000 against a job at 1200 is ignored as
                // stale, while 1500 matches.
                boolean timestampOK =
                        timestamp == 0l || this.timestamp ==
                                0l || timestamp >= this.timestamp;
                // A null fromUri cancels whatever is running; an empty string never matches. With
                // no job running the flag is still set, but the next onHandleIntent clears it.
                if (fromUri == null || (fromUri.length() > 0 &&
                        fromUri.equals(this.fromUri) && timestampOK)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // Cancel intents are queued too and ignored by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports progress as broadcasts and tells the downloader, through onProgress's return value,
     * whether to stop.
     */
    final class ProgressListener implements
            NetworkUtils.DownloadListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total, but never below 2097152. For 100,000,000 total bytes that is
            // 5,000,000; for 10,000,000 it is 500,000, so 2097152 is used instead.
            return Math.max((int) (totalBytes * 0.05d),
                    2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress broadcasts stop once cancelled, and the returned flag asks the downloader
            // to stop too.
            if (!cancelled) {
                Intent
                        intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras
                            ());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES,
                        progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes stays 0, so the buffer size is 2097152 and progress
            // broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
