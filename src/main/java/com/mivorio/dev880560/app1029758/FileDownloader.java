/*
 * Runs downloads one intent at a time on the IntentService worker thread, taking the source URI,
 * destination path, accept header, excluded MIME types and overwrite flag from intent extras, and
 * reports each stage as a local broadcast carrying the caller's extras. onHandleIntent calls
 * downloadFile, which resolves the destination, holds a Wi-Fi lock and hands the transfer to
 * DownloadEngine with a ProgressReporter that sends progress broadcasts. Cancel intents are acted
 * on in onStartCommand on the main thread, which sets the volatile cancelled flags on the service
 * and on the current reporter. sourceUri and timestamp, written by onHandleIntent, let a cancel
 * match only the download in progress. broadcastManager is set in onCreate, which the service
 * lifecycle runs before any intent arrives.
 */
package com.mivorio.dev880560.app1029758;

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

public class FileDownloader extends IntentService {

    /**
     * The action and extra keys form the service's intent protocol; the BROADCAST_ values are the
     * actions receivers filter on.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev880560.app1029758.FileDownloader.action.CANCEL";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev880560.app1029758.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev880560.app1029758.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev880560.app1029758.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.mivorio.dev880560.app1029758.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev880560.app1029758.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev880560.app1029758.extra.ACCEPT_HEADER";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev880560.app1029758.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev880560.app1029758.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev880560.app1029758.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev880560.app1029758.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev880560.app1029758.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev880560.app1029758.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev880560.app1029758.extra.TOTAL_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev880560.app1029758.extra.TIMESTAMP";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after a download; once set, it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag so the running
     * transfer sees the cancel through onProgress.
     */
    ProgressReporter progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Describes the intent being handled and is read from the main thread by onStartCommand to
     * decide whether a cancel applies.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the destination file on success, or when it already exists and overwrite is false;
     * returns null on missing arguments or after an IOException, which also sends an error
     * broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File destFile = new File(toPath);
        // A directory destination gets a name taken from the URL, e.g. a directory
        // /sdcard/Download and a URL ending in /a.pdf give /sdcard/Download/a.pdf.
        if (destFile.isDirectory()) {
            // The file name is guessed from the source URL; no fallback exists when that fails.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, filename);
        }

        // The existing file is returned as if downloaded, without a downloading broadcast, so
        // onHandleIntent still reports it as downloaded.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock whatever
                // number of acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    e.printStackTrace();
                }
            }

            String toFullPath = destFile.getAbsolutePath();
            sendDownloadingBroadcast(fromUri, toFullPath, originalIntent);
            // The copied intent lets progress broadcasts carry the caller's extras.
            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
            // A cancel that came before the reporter was made still stops the download.
            progressListener.cancelled = cancelled;
            DownloadEngine.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
            // Returned even after a cancel; onHandleIntent checks the cancelled flag before
            // sending a downloaded broadcast.
            return destFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // isHeld is checked because the acquire above may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Caller extras, if any, are copied first, so the URI written next overrides any
            // caller value.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The downloading, downloaded and progress broadcasts copy the original extras bundle,
            // while the cancelled and error broadcasts copy from the intent itself; either way the
            // values put afterwards replace caller values under the same keys.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the service is destroyed during a transfer, the reporter's flag makes its onProgress
        // report the cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // handled in onStartCommand
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means the intent has no timestamp, which turns off the timestamp check in
        // onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is fetched again unless the caller
        // passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || toPath == null) {
            // The error broadcast is sent even when the URI itself is null.
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel before or during downloadFile wins over success, so a cancelled download never
        // produces a downloaded broadcast.
        if (cancelled) {
            sendCancelledBroadcast(sourceUri, intent);
            return;
        }

        // Null means the IOException path has already sent an error broadcast.
        if (toFile != null) {
            sendDownloadedBroadcast(sourceUri, toFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker thread is still busy
        // with a download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request stamped earlier than the current download does not apply to it
                boolean timestampOK = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // && binds tighter than ||, so a cancel without a URI stops the current download
                // regardless of timestamp; otherwise the URI must be non-empty, equal sourceUri
                // and pass the timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampOK) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(sourceUri, intent);
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Cancel intents still go to the superclass, so they are queued and later reach
        // onHandleIntent, which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress callback for a single download, holding that download's URI and intent copy;
     * cancelled is written from other threads, hence volatile.
     */
    private final class ProgressReporter implements DownloadEngine.ProgressCallback {
        volatile boolean cancelled;
        private long totalBytes;
        private Intent intent;
        private String uri;

        ProgressReporter(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        @Override
        public final int getReportInterval() {
            // 5% of the total size, but no less than 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // After a cancel no more progress broadcasts go out, and the returned flag reports the
            // cancel to DownloadEngine.
            if (!cancelled) {
                sendProgressBroadcast(uri, bytesRead, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // The total is the value last passed to setTotalBytes, or 0 if it was never called.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

}
