/*
 * Loads a saved audio cache on the IntentService worker thread. read turns the named private file
 * into an AudioCacheMap, and onHandleIntent registers that map with AudioCacheService unless the
 * service was destroyed in the meantime. It then broadcasts one result through
 * AudioCacheSaver.reply, with the request's extras attached. AudioCacheUpdater also uses read when
 * no cache is registered under a name.
 */
package com.misara.scporiginalvoice.loan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache saved under EXTRA_FILENAME and registers it with AudioCacheService.registerCache.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.misara.scporiginalvoice.loan.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it must be volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            final AudioCacheMap cache = read(this, fileName);
            // Checked after the read, so a cache read while the service was being destroyed is
            // never registered.
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        // Each request gets exactly one broadcast, whichever branch set the result.
        AudioCacheSaver.reply(this, result, intent);
    }

    /**
     * @throws FileNotFoundException when no cache is saved under the name.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            // Appends chunks of up to 8192 bytes until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
        }
        // The map has the default size and no eviction listener, so saved entries beyond that size
        // are evicted while reading, which deletes their files.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.read(new JSONObject(text.toString("UTF-8")));
        return cache;
    }
}
