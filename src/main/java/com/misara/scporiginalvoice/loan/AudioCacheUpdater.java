/*
 * Handles only ACTION_SET_DOWNLOADED on the worker thread. It takes the cache name, URL and
 * downloaded file path from the intent and finds that cache: the registered one, else the saved
 * file, else a new empty map. It marks the URL downloaded under the file's name, then writes the
 * whole cache back with AudioCacheSaver.write. The result goes out through AudioCacheSaver.reply;
 * any other action replies ERROR.
 */
package com.misara.scporiginalvoice.loan;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache that is not the current one: marks the entry
 * downloaded in that cache (the registered one, else the saved one) and saves it under its name.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.misara.scporiginalvoice.loan.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.misara.scporiginalvoice.loan.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.misara.scporiginalvoice.loan.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.misara.scporiginalvoice.loan.AudioCacheUpdater.broadcast.ERROR";
    /**
     * AudioCacheSaver uses id 2, so each service has its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // The cache name comes from EXTRA_AUDIO_CACHE_FILENAME, not EXTRA_FILENAME.
            final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // With no registered cache and no saved file, the entry goes into a fresh
                        // map and that map is saved under the name.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Only the last path component is kept, because getFilePath joins it with
                // getCachePath; for example, a path ending in /abc.mp3 is stored as abc.mp3.
                cache.setFileName(fromUri, new File(path).getName());
                cache.setDownloaded(fromUri, true);
                // On a registered cache this also notifies its status listener.
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                // The in-memory changes above stay in a registered cache even when the result is
                // CANCELLED and nothing is written.
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheSaver.write(this, fileName, cache);
                    result = BROADCAST_SAVED;
                }
            } catch (IOException | JSONException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.reply(this, result, intent);
    }
}
