/*
 * Downloads files one at a time on an IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras. downloadFile resolves the target
 * file, holds a Wi-Fi lock, broadcasts DOWNLOADING and passes the transfer to Fetcher.start along
 * with a DownloadCallback. onHandleIntent then broadcasts DOWNLOADED or CANCELLED. Cancel intents
 * are matched in onStartCommand on the main thread, which sets the volatile cancelled flags that
 * the worker and the callback read. Each broadcast carries the extras of the request that
 * triggered it, plus its own keys.
 */
package com.evretec.smoke.detector.sounds;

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

    private static final String ACTION_CANCEL = "com.evretec.smoke.detector.sounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.evretec.smoke.detector.sounds.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.evretec.smoke.detector.sounds.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.evretec.smoke.detector.sounds.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.evretec.smoke.detector.sounds.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.evretec.smoke.detector.sounds.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_FROM_URI = "com.evretec.smoke.detector.sounds.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.evretec.smoke.detector.sounds.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.evretec.smoke.detector.sounds.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.evretec.smoke.detector.sounds.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evretec.smoke.detector.sounds.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.evretec.smoke.detector.sounds.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.evretec.smoke.detector.sounds.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.evretec.smoke.detector.sounds.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.evretec.smoke.detector.sounds.extra.TOTAL_BYTES";

    /**
     * Callback of the current download, kept so that a cancel or onDestroy on the main thread can
     * flag it; it is null until the first download starts.
     */
    volatile DownloadCallback callback;
    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast helper can
     * rely on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URL and timestamp of the current request, which onStartCommand uses to decide whether a
     * cancel applies; a timestamp of 0 means the request carried none.
     */
    private volatile String currentUrl;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null in two cases. One is when fromUri or toPath is null. The
     * other is when the fetch throws IOException, and then an ERROR broadcast has already been
     * sent.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite,
                              final Intent triggerIntent) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // When toPath names an existing directory, the file name is guessed from the URL and
            // the file is placed inside that directory.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // With overwrite off, an existing file is returned at once, with no network use and no
            // DOWNLOADING broadcast.
            if (! overwrite && toFile.exists()) {
                return toFile;
            }
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiManager.WifiLock wifiLock = wm.createWifiLock(
                                                      WifiManager.WIFI_MODE_FULL,
                                                      "Andromo-FileDownloader"
                                                  );
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock.
                    wifiLock.setReferenceCounted(false);
                    // If acquire throws UnsupportedOperationException, the exception is logged and
                    // the download goes on without the lock.
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toFilePath = null;
                try {
                    toFilePath = toFile.getAbsolutePath();
                    // DOWNLOADING is sent before the fetch starts and carries the resolved
                    // absolute path rather than the requested toPath.
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (triggerIntent != null) {
                        intent.putExtras(triggerIntent.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toFilePath);
                    broadcastManager.sendBroadcast(intent);
                    // Stored in the field before Fetcher.start, so a cancel that arrives during
                    // the fetch can reach it; it gets its own copy of the trigger intent for
                    // progress broadcasts.
                    callback = new DownloadCallback(fromUri, new Intent(triggerIntent));
                    Fetcher.start(
                        fromUri, toFile, acceptHeader, unacceptableMimeTypes, callback
                    );
                    // Reached only if Fetcher.start returns without throwing; the caller then
                    // checks the cancelled flag to tell a cancel from a finished download.
                    return toFile;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), triggerIntent);
                }
            }
            finally {
                // Released only if held, because the lock may be null or acquire may have thrown.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * The trigger extras are copied first, so the putExtra calls after them overwrite any keys
     * with the same name.
     */
    private void broadcastCancelled(final String fromUri, final Intent triggerIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null && triggerIntent.getExtras() != null) {
            intent.putExtras(triggerIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for missing request parameters and for an IOException from the fetch.
     */
    private void broadcastError(final String fromUri, final String errorMessage, final Intent triggerIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null) {
            intent.putExtras(triggerIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called only from DownloadCallback.onProgress; totalBytes is whatever setTotalBytes last
     * stored, or 0 if it was never called.
     */
    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes,
                                   final Intent triggerIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null) {
            intent.putExtras(triggerIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running callback, so progress broadcasts stop and the
        // worker reports CANCELLED once downloadFile returns.
        cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel request was handled in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields rather than locals so that onStartCommand on the main thread can match
        // cancel requests against this download.
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is missing.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A missing URL or path ends in an ERROR broadcast and no download.
        if (currentUrl == null || toPath == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            final File outFile = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked after downloadFile returns, so a cancelled download gets CANCELLED instead
            // of DOWNLOADED even when outFile is set.
            if (cancelled) {
                broadcastCancelled(currentUrl, intent);
                return;
            }
            // outFile is null only after a failure that has already broadcast ERROR, so nothing
            // more is sent.
            if (outFile != null) {
                final Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_DOWNLOADED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    doneIntent.putExtras(intent.getExtras());
                }
                doneIntent.putExtra(EXTRA_FROM_URI, currentUrl);
                doneIntent.putExtra(EXTRA_TO_PATH, outFile.getAbsolutePath());
                broadcastManager.sendBroadcast(doneIntent);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                final long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel applies when either timestamp is 0 or the cancel is at least as new as
                // the current request. For example, while a download stamped 1000 runs, a cancel
                // stamped 900 is ignored, but one stamped 1000 or 1200 applies.
                final boolean tsOk = ts == 0L || timestamp == 0L || (ts >= timestamp);
                // A null URI cancels whatever is running. An empty URI never matches. Any other
                // URI must equal the current URL.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUrl) && tsOk)) {
                    cancelled = true;
                    if (callback != null) {
                        callback.cancelled = true;
                    }
                    broadcastCancelled(currentUrl, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel or not, goes to super, which queues it for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download bridge that stores the total size, picks a buffer size from it and turns
     * progress reports into PROGRESS broadcasts.
     */
    final class DownloadCallback implements Fetcher.Callback {

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        /**
         * Set on the main thread by a cancel or by onDestroy, and read by onProgress on the
         * fetching thread.
         */
        volatile boolean cancelled;

        DownloadCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * For a 100 MB total (104857600 bytes) this gives 5242880. For 10 MB, 5% is 524288, so
         * 2097152 is used. Before setTotalBytes is called, the result is 2097152.
         */
        @Override
        public final int getBufferSize() {
            // 5% of total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        /**
         * Returns the cancelled flag, so the caller learns of a cancel at every progress step; no
         * PROGRESS is broadcast once the flag is set.
         */
        @Override
        public final boolean onProgress(final long progressBytes) {
            if (! cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
