/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * local broadcasts. Start intents are queued and handled one at a time. onHandleIntent reads the
 * extras, calls downloadFile, then broadcasts DOWNLOADED, CANCELLED or ERROR. downloadFile sends
 * DOWNLOADING, holds a Wi-Fi lock and gives a ProgressListener to DownloadUtils, which sends
 * PROGRESS broadcasts. Cancel intents are handled on the main thread in onStartCommand and set
 * volatile flags that the worker and the listener read. Every broadcast copies the request's
 * extras and then sets its own values, so receivers can match it to their request.
 */
package com.misara.scporiginalvoice.loan;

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
 * IntentService that downloads a file and reports its state and progress through local broadcasts.
 */
public class FileDownloader extends IntentService {
    // GENERAL BROADCAST PARAMETERS
    private static final String EXTRA_FROM_URI = "com.misara.scporiginalvoice.loan.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.misara.scporiginalvoice.loan.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.misara.scporiginalvoice.loan.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.misara.scporiginalvoice.loan.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.misara.scporiginalvoice.loan.extra.TOTAL_BYTES";

    private static final String ACTION_CANCEL_DOWNLOAD = "com.misara.scporiginalvoice.loan.FileDownloader.action.CANCEL";

    // INTENT EXTRAS
    private static final String EXTRA_ACCEPT_HEADER = "com.misara.scporiginalvoice.loan.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.misara.scporiginalvoice.loan.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.misara.scporiginalvoice.loan.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.misara.scporiginalvoice.loan.extra.TIMESTAMP";

    /* followed by extras EXTRA_FROM_URI, EXTRA_TO_PATH */
    private static final String ACTION_DOWNLOADING  = "com.misara.scporiginalvoice.loan.FileDownloader.broadcast.DOWNLOADING";
    /* followed by extras EXTRA_FROM_URI, EXTRA_TO_PATH */
    private static final String ACTION_DOWNLOADED   = "com.misara.scporiginalvoice.loan.FileDownloader.broadcast.DOWNLOADED";

    /* followed by extras EXTRA_FROM_URI, EXTRA_PROGRESS_BYTES, EXTRA_TOTAL_BYTES */
    private static final String ACTION_PROGRESS = "com.misara.scporiginalvoice.loan.FileDownloader.broadcast.PROGRESS";
    /* followed by extras EXTRA_FROM_URI, EXTRA_ERROR_MESSAGE */
    private static final String ACTION_ERROR    = "com.misara.scporiginalvoice.loan.FileDownloader.broadcast.ERROR";
    /* followed by extras EXTRA_FROM_URI */
    private static final String ACTION_CANCELLED= "com.misara.scporiginalvoice.loan.FileDownloader.broadcast.CANCELLED";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the current job, set in onHandleIntent and compared against incoming
     * cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download; onStartCommand and onDestroy reach it to stop progress
     * reporting.
     */
    volatile ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops the progress listener and any further work on the worker thread.
        cancelled = true; // will stop progress listener and downloadFile(), or right before
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
                final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTs = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side matches anything. Otherwise a cancel for a job
                // at 1000 is accepted with 1000 or 1200 and ignored with 900, as a stale request
                // for an earlier job.
                final boolean sameTs = cancelTs == 0 || timestamp == 0 || cancelTs >= timestamp; // must account for if not passing timestamp
                // Read as `null || (nonEmpty && sameUri && sameTs)`. A null URI cancels whatever
                // is running, and an empty URI never matches.
                if (cancelFromUri == null || cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && sameTs) {
                    cancelled = true; // will stop progress listener and downloadFile(), or right before
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on and queued. onHandleIntent then returns early for
        // it instead of starting a job.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and starts no job.
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction()))
            return;
        // These fields are recorded before validation so that a later cancel intent can match
        // against them.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a source and a destination nothing can run, so the request ends with an ERROR
        // broadcast.
        if (fromUri == null || toPath == null) {
            String errorMessage = getString(R.string.error_invalid_parameters);
            broadcastError(fromUri, errorMessage, intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancel that arrives during the transfer reports
        // CANCELLED even if a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result means downloadFile already sent an ERROR broadcast or returned early.
        if (downloadedFile != null) { // would be null if failed
            // broadcast destination path
            String to_path = downloadedFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcast.putExtras(intent.getExtras()); // places EXTRA_ACCEPT_HEADER and EXTRA_UNACCEPTABLE_MIME_TYPES back into the result.
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, to_path);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Returns the destination file, or null after an IOException. Only IOException becomes an
     * ERROR broadcast. Any other exception, such as the filename IllegalArgumentException, leaves
     * this method.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File out = null;
        WifiManager.WifiLock wifiLock = null;
        try {
            if (fromUri == null || toPath == null)
                return null;

            final File toFile = new File(toPath);
            File destFile = null;
            // When the destination is a directory, the file name is guessed from the URL. For
            // example, a URL ending in song.mp3 into a directory gives that directory plus
            // song.mp3.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                destFile = new File(toFile, filename);
            }
            else {
                destFile = toFile;
            }

            // An existing file is returned without sending DOWNLOADING or downloading again, and
            // onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && destFile.exists())
                return destFile;

            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the error is printed and the download continues without
                    // the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String to_path = destFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcast.putExtras(intent.getExtras()); // places EXTRA_ACCEPT_HEADER and EXTRA_UNACCEPTABLE_MIME_TYPES back into the result.
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, to_path);
            broadcastManager.sendBroadcast(broadcast);

            // The listener gets its own copy of the request intent and takes over the extras
            // attached to each PROGRESS broadcast.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            DownloadUtils.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
            out = destFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            String errorMessage = e.getMessage();
            broadcastError(fromUri, errorMessage, intent);
        }
        finally {
            // The lock is released on every exit, including the early return for an existing file.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return out;
    }

    /**
     * Request extras are copied first, so the EXTRA_FROM_URI set afterwards overrides any copied
     * value.
     */
    private void broadcastCancelled(String uri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            broadcast.putExtras(intent.getExtras()); // places EXTRA_ACCEPT_HEADER and EXTRA_UNACCEPTABLE_MIME_TYPES back into the result.

        broadcast.putExtra(EXTRA_FROM_URI, uri);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras()); // places EXTRA_ACCEPT_HEADER and EXTRA_UNACCEPTABLE_MIME_TYPES back into the result.
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports DownloadUtils progress as PROGRESS broadcasts and signals cancellation back through
     * its return value.
     */
    final class ProgressListener implements DownloadUtils.DownloadListener {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total with a 2 MB floor. For example, 100 MB gives 5 MB
            // chunks, and 10 MB gives 512 KB, which is raised to 2 MB.
            final int chunksize = (int)(0.05D * totalBytes);
            return Math.max(chunksize, 2097152); // at least 2 MB per chunk
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean publishProgress(long totalBytesDownloaded) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcast.putExtras(originalIntent.getExtras()); // places EXTRA_ACCEPT_HEADER and EXTRA_UNACCEPTABLE_MIME_TYPES back into the result.
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, totalBytesDownloaded);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                broadcastManager.sendBroadcast(broadcast);
            }
            // Returns true once cancelled; from then on no further PROGRESS broadcasts are sent.
            return cancelled;
        }
    }
}
