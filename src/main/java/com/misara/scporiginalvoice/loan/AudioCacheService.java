/*
 * Runs an Android service that owns the current AudioCacheMap, which maps remote audio URIs to
 * downloaded files, and passes the work to the FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater services. Requests arrive as start intents in onStartCommand or as direct
 * calls on the instance that onBind wraps. Results come back as local broadcasts to the four inner
 * receivers registered in onCreate. Those receivers update item statuses, keep activeUrls and
 * activeDownloads in step with the foreground notification, and re-broadcast outcomes under this
 * class's own BROADCAST_ actions. Caches pass between services by name through the static
 * registry, and pending changes are saved when the last download ends and in onDestroy.
 */
package com.misara.scporiginalvoice.loan;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that downloads audio files and keeps named caches of the downloads
 * in sync with their saved files.
 *
 * @see FileDownloader
 */

public class AudioCacheService extends Service implements CacheEventListener {
    /**
     * Does nothing; all setup waits for onCreate, because registering receivers, notifications and
     * preferences all need the service's Context.
     */
    public AudioCacheService() {
    }
    /**
     * Static registry of caches keyed by saved file name, shared by registerCache, getCache and
     * mergeAndDelete across every instance. startSaver registers a map here before starting the
     * saver with only the file name in the intent, so the name is the handle between services. The
     * registry is created lazily on the first registration and stays null until then, which
     * getCache treats as no match.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the save in flight, or empty when none. startSaver refuses to start a second save
     * under this same name, and each saver receiver action is accepted only when its file name
     * equals this value, after which it is cleared.
     */
    private String savingFileName;
    /**
     * hasPendingChanges compares these two. lastChangeTime is stamped on every status change and
     * lastSaveTime only when a save completes, with the time that save started (saveStartTime).
     */
    private long lastSaveTime;
    /**
     * Overwritten by each startSaver call. A SAVED result is accepted only for the name in
     * savingFileName, so the time it records belongs to the most recently started save.
     */
    private long saveStartTime;
    /**
     * Besides statusListener, the loader receiver stamps this after a load or merge, so those also
     * count as unsaved changes for hasPendingChanges.
     */
    private long lastChangeTime;
    /**
     * Name of the load started by startLoader, or empty. It blocks a repeated load of the same
     * name and filters the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR results. Merge
     * loads started by loadCache do not set it.
     */
    private String loadingFileName;
    /**
     * URIs of downloads this service started or saw start. Null, rather than empty, when nothing
     * is tracked: each receiver sets it back to null after removing the last URI, and
     * trackDownload recreates it.
     */
    private Set<String> activeUrls;
    /**
     * Optional extra listener that statusListener notifies after the broadcast, checked for null
     * on each change.
     */
    private CacheEventListener.CacheStatusListener statusCallback;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Obtained in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Saved file name that the current cache belongs to. Empty means the cache has no file yet,
     * which makes selectFile overlay the in-memory entries onto the chosen file's cache instead of
     * saving first. It also travels with each download so results can be matched to this cache.
     */
    private String currentFileName = "";
    /**
     * Count of downloads started under the foreground notification. Incremented in showForeground
     * and decremented by the receivers when a tracked download ends. Reaching zero or below clamps
     * it to 0, flushes a pending save and stops the foreground state.
     */
    private int activeDownloads;
    /**
     * A load waiting for the current save to end. Each of the three saver receiver outcomes starts
     * it and then clears it. startLoader also clears it when it starts that same name.
     */
    private String pendingLoadFileName = "";
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so the start notification and every
     * progress update share one builder and its settings.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to every cache map this service creates or adopts. A successful eviction is
     * reported as a DELETED broadcast, and a failed one as an ERROR broadcast with the
     * unable_to_delete_file message. It is declared before currentCache because Java runs field
     * initialisers in order, and the map created on the next field needs it non-null.
     */
    private AudioCacheMap.EvictionListener deleteCallback = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onEvicted(String fromUri, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Created at construction so the field is usable before onCreate. Its statusListener is
     * attached only in onCreate, because statusListener is declared below and is still null at
     * this point.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Stamps lastChangeTime first so hasPendingChanges sees the change. It then broadcasts
     * STATUS_CHANGE with the URI, and finally forwards the change to statusCallback when one is
     * set.
     */
    private CacheEventListener.CacheStatusListener statusListener = new CacheEventListener.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastChanged(status, fromUri);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The low-importance channel keeps the
        // download notification quiet, with no badge, lights or vibration, and hides it from the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifyChannel = new NotificationChannel(NOTIFICATION_CHANNEL_AUDIO_CACHE,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notifyChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notifyChannel.setShowBadge(false);
            notifyChannel.enableLights(false);
            notifyChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notifyChannel);
        }
        // Guards against a map that is null or EMPTY, so the listener below is always attached to
        // a usable map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusListener;
        // Each receiver is registered at most once, guarded by its null field, and onDestroy
        // unregisters it and nulls the field again. This filter covers all five FileDownloader
        // result actions.
        if (downloaderReceiver == null) {
            IntentFilter filterDown = new IntentFilter("com.misara.scporiginalvoice.loan.FileDownloader.broadcast.DOWNLOADED");
            filterDown.addAction("com.misara.scporiginalvoice.loan.FileDownloader.broadcast.DOWNLOADING");
            filterDown.addAction("com.misara.scporiginalvoice.loan.FileDownloader.broadcast.PROGRESS");
            filterDown.addAction("com.misara.scporiginalvoice.loan.FileDownloader.broadcast.CANCELLED");
            filterDown.addAction("com.misara.scporiginalvoice.loan.FileDownloader.broadcast.ERROR");
            filterDown.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filterDown);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.misara.scporiginalvoice.loan.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.misara.scporiginalvoice.loan.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.misara.scporiginalvoice.loan.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resets the save guard so the first startSaver call is allowed for any name.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Resets the load guard so the first startLoader call is allowed for any name.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // The updater's results are received here because downloads that belong to another
            // cache file are recorded through AudioCacheUpdater.
            IntentFilter updaterFilter = new IntentFilter("com.misara.scporiginalvoice.loan.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.misara.scporiginalvoice.loan.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.misara.scporiginalvoice.loan.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM have empty branches, so those
        // intents only start the service and run onCreate.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to currentFileName. If that is empty too,
            // startSaver ignores the empty or null name and nothing is saved.
            String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            if (saveFileName == null || saveFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) saveFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save. Without it, a save is requested every time, still subject to
            // startSaver's guards.
            boolean changesOnly = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!changesOnly || hasPendingChanges()) {
                saveFile(saveFileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saving. startLoader then skips a name that is already loading.
            String changeFileName = intent.getStringExtra(EXTRA_FILENAME);
            if (changeFileName == null || changeFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) changeFileName = currentFileName;
            }
            startLoader(changeFileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The overwrite, autoplay and PendingIntent extras go straight to enqueueDownload. Its
            // boolean result is dropped here, so a start intent gets no direct answer; the outcome
            // appears only through broadcasts.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String deleteUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The result of deleteFile is dropped. A real deletion is reported later by the
            // DELETED or ERROR broadcast.
            deleteFile(deleteUri);
        }
        // START_NOT_STICKY means that if the system kills the service, it is not recreated just to
        // receive a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Counts one more active download and posts the same notification id in the foreground each
     * time, so concurrent downloads share one notification. The matching decrements are in the
     * receivers.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName only when something changed after the last completed save began.
     * With an empty currentFileName, startSaver does nothing.
     */
    private void flushPendingSave() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }
    private void saveFile(final String fileName) {
        startSaver(fileName, currentCache);
    }
    /**
     * Needs a non-empty name, a non-null map and no save already running under that same name. The
     * map is registered under the name before the saver starts, because only the name is sent in
     * the intent. ContextCompat.startForegroundService uses startForegroundService from API 26, so
     * the saver service must enter the foreground itself soon after it starts.
     */
    private void startSaver(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, cacheMap);
            saver.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless that name is already loading. The result arrives
     * later as a LOADED broadcast, which the loader receiver applies only while the name still
     * equals currentFileName. A pending load of the same name is cleared, since it is now running.
     */
    final void startLoader(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            final Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loader.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(loader);
            if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
        }
    }

    /**
     * Null or empty names are ignored. A null cache removes the entry instead of storing null,
     * which a ConcurrentHashMap would reject. Example: registerCache("a", m) followed by
     * registerCache("a", null) leaves getCache("a") returning null.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Get a cache by name. Used to retrieve and pass between services.
     * @param fileName Name of the saved file.
     * @return null if no matching file name was found.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Start loading a saved cache file so that it is merged into the current cache and then deleted.
     * Files that were already reported as not found are skipped.
     * @param fileName Name of the file to check and to load
     */

    public final void loadCache(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                // The flag is written by markNotFound, both when a merge load reports
                // FILE_NOT_FOUND and after mergeAndDelete succeeds, so after either outcome the
                // same name is not loaded again through this method.
                SharedPreferences notFoundPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                if (notFoundPrefs != null) {
                    notFound = notFoundPrefs.getBoolean(PREF_NOTFOUND_PREFIX + fileName, false);
                }
            }
            // Loading the current file into itself is skipped. The MERGE_AND_DELETE extra routes
            // the LOADED result to mergeAndDelete. loadingFileName is not touched, so this load
            // neither blocks nor clears an ordinary load.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra(EXTRA_FILENAME, fileName);
                loader.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loader);
            }
        }
    }

    /**
     * When no map is registered for the name, an empty map becomes current, is registered, and the
     * file is loaded. The later LOADED result calls back here and finds whatever map is then
     * registered under the name. When a map is found, it takes this service's listeners; with
     * overlay true, the current map is first merged into it. In both cases currentFileName ends as
     * the new name.
     */
    private void switchCache(final String fileName, final boolean overlay) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            cache.evictionListener = deleteCallback;
            cache.statusListener = statusListener;
            if (overlay && currentCache != null) {
                // The identity check keeps a map from merging into itself when the registered map
                // is already current.
                if (cache != currentCache) cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Switch to the cache stored under the given file name. The current cache is saved first
     * when it already belongs to a file.
     * @param fileName Name of the preferences file
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                // Selecting the current file again does nothing, which also prevents a needless
                // save.
                if (fileName.equals(currentFileName)) return;
                // A cache that already has a file is registered and saved under its old name, and
                // the new file's cache then replaces it without overlay. A cache with no file yet
                // is overlaid onto the new file's cache instead, so entries made before any file
                // was chosen carry over. With no current cache at all, the switch runs without
                // overlay.
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCache(currentFileName, currentCache);
                    saveFile(currentFileName);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Example: a change stamped at 5000 ms with lastSaveTime at 4000 returns true. After a save
     * that started at 6000 completes, lastSaveTime is 6000 and 5000 > 6000 returns false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set lazily because the receivers reset it to null when it empties. Adding a URI
     * that is already present changes nothing.
     */
    private void trackDownload(final String fromUri) {
        if (activeUrls == null)
            activeUrls = new ArraySet<>();
        activeUrls.add(fromUri);
    }

    /**
     * A null URI, or no tracked set, counts as not downloading.
     */
    final boolean isDownloading(final String fromUri) {
        return activeUrls != null && fromUri != null && activeUrls.contains(fromUri);
    }

    /**
     * Convenience form that does not overwrite, does not autoplay and passes no PendingIntent.
     */
    public final boolean downloadFile(final String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Uses the application context and the channel created in onCreate. The notification is
     * ongoing and alerts only once, so later progress updates replace it silently. Callers set the
     * text and progress on this shared builder, so the values set last remain for the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final Context ctx = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_AUDIO_CACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, is already on disk, or a download was
     * started. Returns false for a null or empty URI, a null cache, or no connectivity. Without
     * overwrite, an entry whose file exists is marked READY and answered with ALREADY_IN_CACHE
     * instead of being downloaded again. An entry whose file is gone falls through to a new
     * download.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && currentCache.hasEntry(fromUri)) {
                String filePath = currentCache.getFilePath(fromUri);
                boolean alreadyDownloaded = new File(filePath).exists();
                if (alreadyDownloaded) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            // When offline nothing is queued and the item's status is left as it was.
            if (ConnectivityChecker.isAvailable()) {
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // mkdirs creates the cache folder if it is missing. Its result is not checked, so
                // a failure only shows up later in the download.
                File cacheFolder = new File(currentCache.getCachePath());
                cacheFolder.mkdirs();
                // A fresh file name is generated and stored for the URI, and TO_PATH is then read
                // back through getFilePath, so the downloader writes to the same path the cache
                // records.
                final String tempFilePath = currentCache.generateFileName(fromUri);
                currentCache.setFileName(fromUri, tempFilePath);
                final Intent download = new Intent(this, FileDownloader.class);
                download.putExtra(EXTRA_FROM_URI, fromUri);
                download.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
                download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                download.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The current file name travels with the download so results can be matched to
                // this cache, or handed to AudioCacheUpdater if the file has been switched in the
                // meantime.
                download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                download.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoPlayIntent != null) download.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                // The downloader always receives false here. The caller's overwrite flag only
                // decides whether the existing-file shortcut above is skipped.
                download.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
                // Counted only here, so a call that starts no download leaves the count alone.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(download);
                // Tracked after the service starts, so isDownloading now returns true and a
                // repeated call returns early without counting again.
                trackDownload(fromUri);
                return true;
            }
        }
        return false;
    }
    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The outcome comes back as the
     * downloader's CANCELLED broadcast, where the status and the counters are updated.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelReq = new Intent("com.misara.scporiginalvoice.loan.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelReq.putExtra(EXTRA_FROM_URI, fromUri);
                cancelReq.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelReq.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelReq);
            }
        }
    }

    /**
     * Returns false for a null or empty URI, no cache, no connectivity, or an unknown entry, and
     * true otherwise. A true result does not mean the file is gone: FileDeleter finishes later and
     * reports through a DELETED or ERROR broadcast.
     */
    public final boolean deleteFile(final String fromUri) {
        boolean canDelete = fromUri != null && fromUri.length() > 0;
        if (!canDelete || currentCache == null) return false;
        canDelete = ConnectivityChecker.isAvailable();
        if (!canDelete) return false;
        canDelete = currentCache.hasEntry(fromUri);
        if (!canDelete) return false;
        final String filePath = currentCache.getFilePath(fromUri);
        // An empty path still returns true and leaves the entry unchanged.
        if (filePath != null && filePath.length() > 0) {
            File downloadedFile = new File(filePath);
            // An existing file is removed in the background. A missing file only has its entry
            // reset at once, which produces status broadcasts but no DELETED broadcast.
            if (downloadedFile.exists()) {
                final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean deleted) {
                        // After onDestroy there is no cache left to update.
                        if (currentCache == null) return;
                        if (deleted) {
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, filePath);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });
                deleter.execute(filePath);
            } else {
                currentCache.setDownloaded(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Each accessor below forwards to currentCache and falls back to an empty string, false,
     * CacheItem.empty() or no action when it is null, as after onDestroy.
     */
    public final String getCachePath() {
        return currentCache != null ? currentCache.getCachePath() : "";
    }
    public final CacheItem getItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }
    public final boolean isCached(String fromUri) {
        return currentCache != null ? currentCache.isCached(fromUri) : false;
    }
    public final boolean hasEntry(String fromUri) {
        return currentCache != null ? currentCache.hasEntry(fromUri) : false;
    }
    public final void setEntryFlag(String fromUri, boolean flag) {
        if (currentCache != null) currentCache.setDownloaded(fromUri, flag);
    }
    public final void setEntryProgress(String fromUri, int percentComplete) {
        if (currentCache != null) currentCache.setProgress(fromUri, percentComplete);
    }
    public final void setEntryStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) currentCache.setStatus(fromUri, status);
    }
    public final void setEntryProgressStatus(String fromUri, int percentComplete, CacheItem.Status status) {
        if (currentCache != null) currentCache.setProgressStatus(fromUri, percentComplete, status);
    }
    public final String getFilePath(String fileName) {
        return currentCache != null ? currentCache.getFilePath(fileName) : "";
    }
    public final String getTempPath(String fileName) {
        return currentCache != null ? currentCache.getTempPath(fileName) : "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast reaches a cache that is being
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before flushPendingSave means the final save is not blocked
            // by a save of the same name that is still running.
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
        // The flush runs while currentCache is still set, and startSaver registers the map under
        // its name, so the saver can still find it by name after this method nulls the field.
        flushPendingSave();
        if (currentCache != null) {
            // Detaching the listeners stops a map that stays in the static registry from calling
            // back into this stopped service.
            currentCache.statusListener = null;
            currentCache.evictionListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this same service instance.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    /**
     * All broadcast helpers send local broadcasts with CATEGORY_DEFAULT, so only receivers
     * registered through LocalBroadcastManager in this process see them.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Sent by enqueueDownload in place of a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as its enum name, and the URI from statusListener goes under EXTRA_FILE
     * rather than EXTRA_FROM_URI.
     */
    private void broadcastChanged(CacheItem.Status status, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic ERROR with an empty EXTRA_FILE and no message. broadcastErrorMessage is the form
     * with a message and a name.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(final String fileName, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Applies the downloader's results to the current cache when they carry the current file name
     * or the URI is cached in the current map. DOWNLOADED results from another file are also
     * handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String incomingFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A download started before selectFile switched files carries the old name and is no
            // longer current.
            boolean isCurrent = incomingFileName != null && incomingFileName.equals(currentFileName);
            if ("com.misara.scporiginalvoice.loan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // DOWNLOADING tracks the URI again, so a download seen here counts in
                // isDownloading even if this instance did not start it.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isCached(fromUri))) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.misara.scporiginalvoice.loan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isCached(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download is
                                    // still recorded as finished.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException err) {
                                }
                            }
                        }

                        // Whether this download counted toward activeDownloads is decided before
                        // the URI is removed from activeUrls, because after removal isDownloading
                        // would always be false.
                        boolean hasActiveDownload = isCurrent || isDownloading(fromUri);
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with two downloads running, the first result takes
                        // activeDownloads from 2 to 1 and the notification stays. The second takes
                        // it to 0, flushes a pending save and stops the foreground state, removing
                        // the notification.
                        if (hasActiveDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushPendingSave();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another file is forwarded even when the URI was also found in
                    // the current map, in which case both caches are updated.
                    if (!isCurrent) {
                        // the download belongs to another cache file, so let the updater record it there
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values must be non-empty, or the result is not forwarded to
                        // the updater.
                        if (incomingFileName != null && !incomingFileName.isEmpty() && fromUri != null &&
                                !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterService = new Intent("com.misara.scporiginalvoice.loan.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // The downloader's extras are copied first, so autoplay and its
                            // PendingIntent reach the updater. The cache file name, key and path
                            // are then set explicitly on top.
                            if (intent != null) updaterService.putExtras(intent.getExtras());
                            updaterService.putExtra(EXTRA_AUDIO_CACHE_FILENAME, incomingFileName);
                            updaterService.putExtra(EXTRA_KEY, fromUri);
                            updaterService.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterService);
                        }
                    }
                }
            } else if ("com.misara.scporiginalvoice.loan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress is shown only for results that match the current cache, using the same
                // test as DOWNLOADING.
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isCached(fromUri))) {
                    final long bytesDownloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long bytesTotal = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String downloadProgressTxt = "";
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown, splitting on '/' and then on '\\' if
                    // there is none. For example, /data/cache/abc.mp3 becomes abc.mp3. A missing
                    // path leaves the text empty.
                    if (toPath != null) {
                        downloadProgressTxt = toPath;
                        int slashPos = downloadProgressTxt.lastIndexOf('/');
                        if (slashPos < 0) slashPos = downloadProgressTxt.lastIndexOf('\\');
                        if (slashPos >= 0) downloadProgressTxt = downloadProgressTxt.substring(slashPos + 1);
                    }
                    // Byte counts are cast to int for setProgress, and missing extras default to
                    // 0.
                    Notification progress =
                            getNotificationBuilder()
                                    .setContentText(downloadProgressTxt)
                                    .setProgress((int)bytesTotal, (int)bytesDownloaded, false)
                                    .build();
                    // Posted under the same id as the foreground notification, so the progress
                    // replaces it in place.
                    notificationManager.notify(R.id.audio_download_notification, progress);
                }
            } else if ("com.misara.scporiginalvoice.loan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isCached(fromUri))) {
                    // The status becomes CANCELLED for any matching result. The counters are
                    // changed only for current-file or tracked downloads, in the same way as
                    // DOWNLOADED.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isDownloading(fromUri)) {
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.misara.scporiginalvoice.loan.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isCached(fromUri))) {
                    // The downloader's message is forwarded with the URI as EXTRA_FILE when one is
                    // present. Otherwise the generic error is sent.
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ERROR);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    // Releases the URI and the foreground count exactly as DOWNLOADED and
                    // CANCELLED do, so a failed download also ends the notification once it is the
                    // last one.
                    if (isCurrent || isDownloading(fromUri)) {
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles the updater's results for downloads recorded into another file's cache. SAVED fires
     * autoplay and broadcasts DOWNLOADED in either case. All three actions release the URI and the
     * foreground count only while the URI is still tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.misara.scporiginalvoice.loan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // If the downloader receiver already released this URI, isDownloading is false
                    // here and only the broadcast is sent, so the count is not decremented a
                    // second time.
                    if (isDownloading(fromUri)) {
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.misara.scporiginalvoice.loan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (activeUrls != null) {
                        activeUrls.remove(fromUri);
                        if (activeUrls.isEmpty()) {
                            activeUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushPendingSave();
                        stopForeground(true);
                    }
                }
            } else if ("com.misara.scporiginalvoice.loan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (activeUrls != null) {
                        activeUrls.remove(fromUri);
                        if (activeUrls.isEmpty()) {
                            activeUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushPendingSave();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * A LOADED result with MERGE_AND_DELETE goes to mergeAndDelete. An ordinary LOADED result is
     * applied only while the name is still currentFileName, so a load overtaken by a later
     * selectFile is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // LOADED is broadcast only when the merge found a registered map.
                        // Otherwise the result is ignored.
                        if (mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Overlay merges entries made while loading into the loaded map before it
                        // becomes current.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // Stamping lastChangeTime makes the merged state count as unsaved, so the
                        // next flush writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing merge file is remembered in preferences so loadCache skips it later. A
                // missing ordinary load is reported as a generic error only if it is the load in
                // progress.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Each outcome is accepted only for the name in savingFileName. All three clear it and then
     * start any load that was waiting for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.misara.scporiginalvoice.loan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime. After a cancel or an error,
                    // hasPendingChanges stays true and a later flush tries again. A change made
                    // while the save ran stays pending.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // startLoader already clears pendingLoadFileName when the names match.
                    // Clearing it here as well covers a load that was skipped because that name
                    // was already loading.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.misara.scporiginalvoice.loan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancel is broadcast with the file name but does not move lastSaveTime.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.misara.scporiginalvoice.loan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Stores true under notfound_ followed by the file name in the service's private preferences.
     * apply updates the in-memory value at once and writes to disk in the background. Null or
     * empty names are ignored.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences notFoundPrefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            if (notFoundPrefs != null) {
                final SharedPreferences.Editor editor = notFoundPrefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Merge the current cache into the loaded cache of another file, make it the current one
     * and delete the other file.
     * @return true if a loaded cache was found for the file name.
     */
    private boolean mergeAndDelete(final String fileName) {
        // The current file is never merged into itself, and a null or empty name returns false.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cache = getCache(fileName);
            // The loaded map must already be registered under the other name. If it is not,
            // nothing changes and false is returned, so no LOADED broadcast follows.
            if (cache != null) {
                cache.evictionListener = deleteCallback;
                cache.statusListener = statusListener;
                if (cache != currentCache && currentCache != null) {
                    cache.merge(currentCache);
                }
                currentCache = cache;
                // The merged map is registered under currentFileName, not under the merged name,
                // so the current file keeps its name while holding both sets of entries.
                registerCache(currentFileName, currentCache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion runs in the background and its result is ignored.
                File mergedFile = getFileStreamPath(fileName);
                String absolutePath = mergedFile.getAbsolutePath();
                if (mergedFile.exists()) {
                    new FileDeleter(new FileDeleter.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean deleted) {
                            // the outcome of removing the merged file is not reported
                        }
                    }).execute(absolutePath);
                }
                // The name is flagged as not found and dropped from the registry, so later
                // loadCache calls skip it and getCache returns null for it.
                markNotFound(this, fileName);
                if (cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Channel id shared by the channel created in onCreate and the notification builder.
     */
    static final String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM have empty branches there.
     */
    public static final String ACTION_START = "com.misara.scporiginalvoice.loan.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.misara.scporiginalvoice.loan.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.misara.scporiginalvoice.loan.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.misara.scporiginalvoice.loan.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.misara.scporiginalvoice.loan.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.misara.scporiginalvoice.loan.AudioCache.action.SET_ITEM";

    /**
     * Extra keys shared with the worker services and the receivers. KEY and PATH are the names the
     * updater intents and results use for the URI and its file path.
     */
    public static final String EXTRA_FROM_URI = "com.misara.scporiginalvoice.loan.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.misara.scporiginalvoice.loan.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.misara.scporiginalvoice.loan.extra.OVERWRITE";
    public static final String EXTRA_FILENAME = "com.misara.scporiginalvoice.loan.extra.FILENAME";
    public static final String EXTRA_FILE = "com.misara.scporiginalvoice.loan.extra.FILE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.misara.scporiginalvoice.loan.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.misara.scporiginalvoice.loan.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.misara.scporiginalvoice.loan.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.misara.scporiginalvoice.loan.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ACCEPT_HEADER = "com.misara.scporiginalvoice.loan.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.misara.scporiginalvoice.loan.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.misara.scporiginalvoice.loan.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.misara.scporiginalvoice.loan.extra.TIMESTAMP";
    public static final String EXTRA_STATUS = "com.misara.scporiginalvoice.loan.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.misara.scporiginalvoice.loan.extra.ERROR_MESSAGE";
    public static final String EXTRA_KEY = "com.misara.scporiginalvoice.loan.extra.KEY";
    public static final String EXTRA_PATH = "com.misara.scporiginalvoice.loan.extra.PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.misara.scporiginalvoice.loan.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.misara.scporiginalvoice.loan.extra.TOTAL_BYTES";

    /**
     * Actions this service broadcasts locally. Listeners filter on these together with
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.misara.scporiginalvoice.loan.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.misara.scporiginalvoice.loan.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.misara.scporiginalvoice.loan.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.misara.scporiginalvoice.loan.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.misara.scporiginalvoice.loan.AudioCache.broadcast.CANCELLED";

    public static final String BROADCAST_DELETED = "com.misara.scporiginalvoice.loan.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.misara.scporiginalvoice.loan.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_LOADED = "com.misara.scporiginalvoice.loan.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.misara.scporiginalvoice.loan.AudioCache.broadcast.SAVED";

    /**
     * PREF_NAME is the private preferences file that holds the not-found flags, each stored under
     * PREF_NOTFOUND_PREFIX followed by the cache file name.
     */
    public static final String PREF_NAME = "AudioCacheService";
    public static final String PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Passed as the size argument of every new AudioCacheMap this service creates. It is static so
     * the field initialiser can call it before onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
}
