package com.misara.scporiginalvoice.loan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  * The PlaylistManager runs on a background worker thread.
  * It provides methods to load, expand and save a Playlist,
  * and notifies any subscribers via local broadcasts
  * after each load, expansion or save and on errors.
  * It stores the current status in the SharedPreferences,
  * so other components can recover it after an Activity
  * stops and is later recreated.
  */
public class Audioplayer_1607281580_ac6116448b_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix. Extra keys below use a different, shorter
     * prefix, so senders and receivers must use the constants rather than rebuild the strings.
     */
    private static final String PREFIX =
            "com.misara.scporiginalvoice.loan.Audioplayer_1607281580_ac6116448b.PlaylistManager.";

    public static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    public static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    /**
     * Receivers register for these actions through LocalBroadcastManager. They are never delivered
     * outside this process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    /**
     * Resource-id extras default to 0 when absent. Filename extras may be absent and arrive as
     * null.
     */
    public static final String EXTRA_FILENAME =
            "com.misara.scporiginalvoice.loan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.misara.scporiginalvoice.loan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.misara.scporiginalvoice.loan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID =
            "com.misara.scporiginalvoice.loan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.misara.scporiginalvoice.loan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.misara.scporiginalvoice.loan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.misara.scporiginalvoice.loan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.misara.scporiginalvoice.loan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.misara.scporiginalvoice.loan.PlaylistManager.extra.STATUS";

    /**
     * true, if the loading or expanding operation has been cancelled.
     * False otherwise.
     */
    private volatile boolean cancelled;
    /**
     * Stores the LoadStatus of the most recent operation.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * The PlaylistStore that is loading or saving a Playlist.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * The PlaylistBuilder that is expanding a Playlist.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Assigned in onCreate(), which always runs before onHandleIntent(), so the broadcast helpers
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The Playlist that has been loaded or expanded last.
     * Null before any such background work has finished.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates a new PlaylistManager.
     */
    public Audioplayer_1607281580_ac6116448b_PlaylistManager() {
        // IntentService uses this name for its single worker thread. Intents are therefore handled
        // one at a time, in arrival order.
        super(Audioplayer_1607281580_ac6116448b_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets the current Playlist.
     * @param playlist The new Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so it outlives a destroyed service instance for as long as the
        // process lives.
        currentPlaylist = playlist;
    }

    /**
     * Obtains the current Playlist.
     * @return The Playlist that has been loaded or expanded last.
     * Can be null when the Playlist is not available in memory.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
    }

    /**
     * A running save is left alone so the file on disk is not left half written. Loading is
     * stopped by setting the store's state directly, and expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // PlaylistManager is stopped. Cancel pending work, but let a save finish.
        if (status != LoadStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending()
                    || loader.isRunning()) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread, so a CANCEL can reach a LOAD or EXPAND that is busy on the
     * worker thread. The flags are volatile so the worker sees them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if a LOAD or EXPAND operation is to be cancelled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super and later reaches onHandleIntent(), which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a single Playlist.
                setStatus(LoadStatus.LOADING);
                // A missing or empty filename ends in ERROR_LOADING with no attempt to read.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if (filename != null && !"".equals(filename)) { // filename has been set?
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Was the load operation cancelled externally?
                    // (By an onStartCommand() with ACTION_CANCEL)
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        // This check must come before the null test below. loadPlaylist() also
                        // returns null when cancelled, and without it a cancel would be reported
                        // as "not loaded".
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // Loading finished in time and successfully.
                    if (newPlaylist != null) {
                        // Broadcast the successful load.
                        broadcastPlaylistLoaded(newPlaylist, filename);
                    }
                    else {
                        // Broadcast that nothing was loaded, along with the status.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    // No loading since we had no filename to load from.
                    setStatus(LoadStatus.ERROR_LOADING);
                    // The filename here is null or empty. broadcastError() omits a null one.
                    broadcastError(filename, null);
                }
                return; // Done.
            }
            if (ACTION_EXPAND.equals(action)) {
                // Expand the current Playlist.
                setStatus(LoadStatus.EXPANDING);
                // Read the static field once, so a concurrent setCurrentPlaylist() cannot swap the
                // source partway through.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String expandedPlaylistId = source.id;
                    // All four ids must name string-array resources. getStringArray() throws
                    // Resources.NotFoundException for an id of 0 or an unknown id.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist() then rejects it and reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    }
                    else {
                        // Check, if the expansion would make sense at all.
                        // It is useless, if there is no source Playlist.
                        if (source != null && this.getResources() != null) {
                            // Create the PlaylistBuilder to run the expansion.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            // Check if a new expander has been instantiated.
                            if (expander != null) {
                                // Get file contents of the resources as String arrays.
                                final String[] titles = this.getResources().getStringArray(titlesResId);
                                final String[] descriptions = this.getResources().getStringArray(descriptionsResId);
                                final String[] files = this.getResources().getStringArray(filesResId);
                                final String[] trackTypes = this.getResources().getStringArray(trackTypesResId);
                                // Expand the Playlist.
                                final Playlist.PlaylistBuilder builder = expander;
                                // The expanded Playlist keeps the source's metadata. Only its
                                // tracks come from the resource arrays.
                                builder.title = source.title;
                                builder.description = source.description;
                                builder.languageCode = source.languageCode;
                                builder.thumbnailUri = source.thumbnailUri;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Was the expand operation cancelled externally?
                    // (By an onStartCommand() with ACTION_CANCEL)
                    if (expander != null && expander.isCancelled()) {
                        // The expander has been cancelled externally.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        // Errors carry the source id, because the expanded Playlist is kept under
                        // the same id.
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }
                    // Expansion finished successfully?
                    if (expandedPlaylist != null) {
                        // The status is stored before any notification, so receivers calling
                        // readStatus() already see EXPANDED.
                        setStatus(LoadStatus.EXPANDED);
                        // Notify AudioService about the expanded Playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Notify any subscribers that we're done.
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Do we need to save the expanded Playlist to disk?
                        if (save == true) {
                            // Saving runs after the EXPANDED broadcast, so the stored status moves
                            // on to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                    return; // Done.
                }
                // There is no Playlist to expand.
                setStatus(LoadStatus.ERROR_EXPANDING);
                // With no source there is neither a filename nor an id to report.
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Save the current Playlist to disk.
                setStatus(LoadStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // After the process restarts this is null until a load or expansion finishes.
                // savePlaylist() then reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
                return;
            }
            // Nothing to do here. The flag and the cancel calls already took effect in
            // onStartCommand().
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Try to load a Playlist from disk unless
     * its age exceeds a given maximum age in milliseconds.
     * @param filename The name of the file from which to load the Playlist.
     * @param maxAgeMillisecs The maximum number of milliseconds elapsed
     *                        since its last modification after which
     *                        the Playlist may not be load again.
     * @return The newly loaded Playlist.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        // Try to load the Playlist. If it is too old, the status becomes LoadStatus.STALE.
        loader = new Playlist.PlaylistStore();
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                // let the PlaylistStore do its work
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Status is left unchanged here. onHandleIntent() sets CANCELLED_LOADING once it
                // sees the cancel.
                if (loader.isCancelled()) {
                    // The operation has been cancelled
                    // by onStartCommand() with ACTION_CANCEL.
                    return null;
                }
                if (!loader.hasFailed()) {
                    // Check, if the time elapsed after the last update
                    // to the Playlist is longer than a maximum number
                    // of milliseconds. if so, the status becomes LoadStatus.STALE.
                    // (When maxAgeMillisecs is 0 or negative,
                    // we will not refuse loading)
                    final long elapsedSinceModified = now - loader.timestamp;
                    // A negative age (modified in the future) also counts as stale. Example:
                    // maxAgeMillisecs 86400000 with the file modified 90000000 ms ago gives STALE.
                    if (maxAgeMillisecs > 0
                            && (elapsedSinceModified < 0
                                || elapsedSinceModified > maxAgeMillisecs)) {
                        // The file is not read into a Playlist, so the caller gets null and
                        // broadcasts NOT_LOADED with STALE.
                        setStatus(LoadStatus.STALE);
                    } else {
                        // Otherwise, fetch the new Playlist.
                        newPlaylist = loader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // Notify AudioService about the loaded Playlist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
                else {
                    // The read failed without an exception.
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Source file does not exist.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // This catch must stay after the FileNotFoundException catch, which is a subclass
                // of IOException.
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Saves a Playlist to disk.
     * @param playlist The Playlist to save.
     * @param filename The filename under which to write the Playlist.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // Try to save the Playlist.
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The field is replaced so onDestroy() can see the running store, and skips cancelling
            // it while the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the current LoadStatus with the SharedPreferences
     * and updates the internal member status.
     * @param status The LoadStatus to store.
     */
    private void setStatus(LoadStatus status) {
        // The in-memory field is set first. onDestroy() and the broadcast helpers read it, not the
        // stored copy.
        this.status = status;
        // The key must stay "STATUS" to match readStatus().
        storeStatus("STATUS", status);
    }

    /**
     * Saves the current LoadStatus in the SharedPreferences.
     * That allows other components to recover the current
     * status after an Activity has been destroyed and
     * recreated, for instance.
     * @param key The preference key under which to store the status.
     * @param status The status to store via SharedPreferences.
     */
    private void storeStatus(final String key, final LoadStatus status) {
        // The preferences file name must match the one in readStatus().
        final SharedPreferences prefs = getSharedPreferences(
                "com.misara.scporiginalvoice.loan.Audioplayer_1607281580_ac6116448b.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last LoadStatus entered by the PlaylistManager
     * from the PlaylistManager's SharedPreferences.
     * @return The LoadStatus that was entered last.
     */
    static LoadStatus readStatus(final ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        "com.misara.scporiginalvoice.loan.Audioplayer_1607281580_ac6116448b.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf() throws IllegalArgumentException for a name not in LoadStatus. Renaming
                // a constant breaks statuses already stored on the device.
                status = LoadStatus.valueOf(
                        prefs.getString(
                                "STATUS",
                                LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Checks if the PlaylistManager has an EXPANDING
     * operation in progress according to the last
     * status saved in SharedPreferences.
     * @return true, if the PlaylistManager has an EXPANDING
     * operation in progress. false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reads stored state. If the process died mid-expansion, EXPANDING can still be
        // reported afterwards.
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * Checks if the PlaylistManager is LOADING a Playlist
     * now or has been doing it most recently
     * or EXPANDING an existing Playlist.
     * @return true, if the PlaylistManager has been LOADING
     * or EXPANDING a Playlist now or most recently.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING;
    }

    /**
     * Checks if the PlaylistManager is SAVING a Playlist
     * now or has been doing it most recently
     * or EXPANDING an existing Playlist.
     * @return true, if the PlaylistManager has been SAVING
     * or EXPANDING a Playlist now or most recently.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING;
    }

    /**
     * Creates an Intent that tells the PlaylistManager to load
     * a Playlist from a file regardless of its age.
     * @param context The Context from which the PlaylistManager
     *                will be started.
     * @param filename The filename of the Playlist on
     *                 device storage.
     * @return The LOAD Intent.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {

        final Intent load =
                new Intent(Audioplayer_1607281580_ac6116448b_PlaylistManager.ACTION_LOAD,
                        null,
                        context,
                        Audioplayer_1607281580_ac6116448b_PlaylistManager.class);
        load.putExtra(Audioplayer_1607281580_ac6116448b_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist().
        load.putExtra(Audioplayer_1607281580_ac6116448b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Broadcasts that a Playlist has been saved to disk.
     */
    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                Audioplayer_1607281580_ac6116448b_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // IntentFilter matching requires every category of the Intent to be in the filter.
        // Receivers must therefore add CATEGORY_DEFAULT to their filters.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                Audioplayer_1607281580_ac6116448b_PlaylistManager.EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts that a Playlist has been expanded.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    Audioplayer_1607281580_ac6116448b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current Playlist is set before sending, so receivers calling
            // getCurrentPlaylist() get the expanded one.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(
                    Audioplayer_1607281580_ac6116448b_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcasts that a new Playlist has been loaded from disk.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist,
                                         final String filename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    Audioplayer_1607281580_ac6116448b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current Playlist is set before sending, so receivers calling
            // getCurrentPlaylist() get the newly loaded one.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(
                    Audioplayer_1607281580_ac6116448b_PlaylistManager.EXTRA_FILENAME,
                    filename);
            broadcastIntent.putExtra(
                    Audioplayer_1607281580_ac6116448b_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcasts that no Playlist has been loaded from disk, along with the current status.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                Audioplayer_1607281580_ac6116448b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                Audioplayer_1607281580_ac6116448b_PlaylistManager.EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(
                Audioplayer_1607281580_ac6116448b_PlaylistManager.EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an error that occurred either during saving/loading/expanding a Playlist.
     */
    private void broadcastError(
            final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                Audioplayer_1607281580_ac6116448b_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                Audioplayer_1607281580_ac6116448b_PlaylistManager.EXTRA_STATUS, status.name());
        // Filename and id extras are omitted when null, so receivers must handle their absence.
        if (filename != null) {
            broadcastIntent.putExtra(
                    Audioplayer_1607281580_ac6116448b_PlaylistManager.EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    Audioplayer_1607281580_ac6116448b_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getPrefix() { return PREFIX; }
}
