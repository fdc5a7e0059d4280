/*
 * Saves a registered audio cache on the IntentService worker thread. onHandleIntent looks up the
 * cache AudioCacheService holds under the file name, writes it as JSON and broadcasts SAVED,
 * CANCELLED or ERROR along with the request's extras. write, reply and foregroundNotification are
 * static so AudioCacheLoader and AudioCacheUpdater can reuse them.
 */
package com.misara.scporiginalvoice.loan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under EXTRA_FILENAME to the app's private file
 * of that name, as JSON. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.misara.scporiginalvoice.loan.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.misara.scporiginalvoice.loan.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.misara.scporiginalvoice.loan.AudioCacheSaver.broadcast.ERROR";
    /**
     * AudioCacheUpdater uses id 3, so the two services post separate foreground notifications.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set when the service is destroyed, so a save still running reports CANCELLED instead of writing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after
        // starting, so it is done as soon as the service is created.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR stays the result when no cache is registered under the name or when writing
        // throws.
        String result = BROADCAST_ERROR;
        if (cache != null) {
            try {
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else {
                    write(this, fileName, cache);
                    result = BROADCAST_SAVED;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        reply(this, result, intent);
    }

    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException, JSONException {
        // The JSON bytes are built under the map's lock before the file is opened; because
        // openFileOutput truncates the file, a failure here leaves the old file untouched.
        final byte[] json = cache.toJson().toString().getBytes("UTF-8");
        // MODE_PRIVATE replaces any earlier content of the app-private file.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json);
        }
    }

    /**
     * Broadcasts the result with the request's extras, so the receiver finds its file name and flags.
     */
    static void reply(Context context, String action, Intent request) {
        final Intent broadcast = new Intent(action);
        // Every category on a broadcast must appear in a receiver's filter for it to match, so
        // receivers need CATEGORY_DEFAULT in their filters.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras returns null for a request without extras, hence the check.
        if (request.getExtras() != null) broadcast.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    static Notification foregroundNotification(Context context) {
        // setOngoing keeps the notification from being swiped away while the service runs in the
        // foreground.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_AUDIO_CACHE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOngoing(true)
                .build();
    }
}
