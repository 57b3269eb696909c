/*
 * Downloads one address to a file or directory per queued intent, on the IntentService worker
 * thread, and reports each step through local broadcasts. onStartCommand runs on the main thread,
 * so a cancel request can act there while onHandleIntent is still blocked in a transfer.
 * onHandleIntent reads the extras and calls downloadFile. downloadFile holds a Wi-Fi lock, sends
 * DOWNLOADING and runs DownloadEngine with a ProgressListener that sends PROGRESS. The threads
 * share the volatile fromUri, timestamp and cancelled fields and the listener's own cancelled
 * flag. Each broadcast copies the request's extras, so receivers can match it to their request.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.IntentService;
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
     * Extra keys read from request intents and also written into outgoing broadcasts.
     */
    static final String EXTRA_FROM_URI          = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI";
    static final String EXTRA_TO_PATH           = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TO_PATH";
    static final String EXTRA_PROGRESS_BYTES    = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES       = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TOTAL_BYTES";
    static final String EXTRA_ACCEPT_HEADER     = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.ERROR_MESSAGE";
    static final String EXTRA_OVERWRITE = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TIMESTAMP";

    /**
     * Intent action asking to cancel, followed by the actions of the broadcasts this service
     * sends.
     */
    static final String ACTION_CANCEL = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADED        = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING       = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS          = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_CANCELLED         = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR        = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.ERROR";

    /**
     * The address and timestamp of the request being handled. They are written on the worker
     * thread and read by onStartCommand on the main thread.
     */
    private volatile String fromUri         = null;
    private volatile long timestamp         = 0;
    /**
     * Set by a matching cancel or by onDestroy, and checked once the transfer returns.
     */
    private volatile boolean cancelled      = false;
    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager broadcastManager;
    @SuppressWarnings("WeakerAccess")
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when it already exists and overwrite is false.
     * Returns null on missing arguments or an IOException, which also sends ERROR.
     */
    @SuppressWarnings({"SameParameterValue", "ResultOfMethodCallIgnored"})
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        // A directory target gets a file name derived from the address appended. If no name can be
        // derived, this throws instead of broadcasting an error.
        if (file.isDirectory()) {
            // With no content disposition or MIME type, the name comes from the address alone; for
            // example, a path ending in report.pdf gives report.pdf.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }

        // An existing file with overwrite false is returned untouched, so the caller still
        // broadcasts DOWNLOADED for it.
        if (overwrite || !file.exists()) {
            WifiManager.WifiLock wifiLock = null;
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // Keeps the Wi-Fi radio up during the transfer. Without reference counting, a
                // single release frees the lock whatever number of acquires there were.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged; the download goes ahead without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String path = file.getAbsolutePath();
                sendDownloading(fromUri, path, requestIntent);

                // Stored in the field so onStartCommand and onDestroy can flag it; it holds its
                // own copy of the request intent.
                progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                // The listener's reportProgress returns the cancel flag to the engine.
                DownloadEngine.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), requestIntent);
                return null;
            } finally {
                // Runs on every exit path, including runtime exceptions, so the lock is not left
                // held.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }

        return file;
    }

    /**
     * Copies the request extras, then sets EXTRA_FROM_URI to the given address.
     */
    private void sendCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only by onHandleIntent, with the absolute path of the file actually written, which may
     * include a guessed name.
     */
    private void sendDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message may be null when the IOException carried none.
     */
    private void sendError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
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
        // Sets both flags first, so a transfer still running sees the cancellation.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was already handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Sends ERROR without touching the disk; the address in it may be null.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so CANCELLED is sent even if a file was returned or ERROR
        // was already sent.
        if (cancelled) {
            sendCancelled(fromUri, intent);
        } else  if (file != null)
            sendDownloaded(fromUri, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download is ignored
                boolean proceed = true;
                // Zero on either side turns the check off. A cancel stamped 100 against a download
                // stamped 200 is ignored; one stamped 300 goes through.
                if (cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp)
                    proceed = false;
                // A cancel with no address matches whatever is running. A non-empty address must
                // equal the current one, so an empty string matches nothing.
                if ((cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(this.fromUri))) && proceed) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Reports this.fromUri, the running download, not the address from the cancel
                    // intent.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued as normal, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns engine callbacks into PROGRESS broadcasts. Its cancelled flag is set from another
     * thread and read on each report.
     */
    @SuppressWarnings("WeakerAccess")
    final private class ProgressListener implements DownloadEngine.ProgressCallback {
        private String fromUri;
        private Intent requestIntent;
        /**
         * Stays 0 until the engine calls setTotalBytes.
         */
        private long totalBytes;
        boolean cancelled = false;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // The larger of 5% of the total and 2 MiB: 100,000,000 bytes gives 5,000,000, while 0
            // or small totals give 2,097,152.
            return (int) Math.max(totalBytes * 0.05, 2048 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS is sent, and true is returned to the engine.
            if (!cancelled)
                sendProgress(fromUri, progressBytes, totalBytes, requestIntent);
            return cancelled;
        }

        @SuppressWarnings("WeakerAccess")
        final private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null)
                intent.putExtras(requestIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
