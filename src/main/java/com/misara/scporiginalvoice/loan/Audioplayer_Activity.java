/*
 * onCreate registers for the playlist manager's broadcasts, binds AudioCacheService and asks the
 * manager to load the saved playlist. If no playlist is saved, it asks the manager to build and
 * save one from string arrays, and once loaded the tracks are listed. Tapping a track selects and
 * plays it, and the menu acts on that selection. Track info uses a request token plus a 10-second
 * timeout, so only the newest request can update the screen. Subclasses supply the manager hooks
 * and may replace the listener factories and the state accessors.
 */
package com.misara.scporiginalvoice.loan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen over the playlist of its own PlaylistManager: lists the tracks, plays the one
 * tapped (its cached file when downloaded), shows its track info and downloads it into the cache.
 */
public abstract class Audioplayer_Activity extends Activity {
    /**
     * Managed dialog ids, used with showDialog, removeDialog and onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * 10000 ms, so the track info dialog opens with partial info after 10 seconds if the read has
     * not answered.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Set only by PlayPreparedListener on source or player errors and never reset in this class,
     * so once set it is shown on every later status from play.
     */
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Read and written through isTrackInfoReady and setTrackInfoReady, so a subclass can keep the
     * flag elsewhere.
     */
    boolean trackInfoShown;

    /**
     * Starts empty, so the info dialog has a blank message until the first info arrives.
     */
    String trackInfoText = "";
    /**
     * requestTrackInfo compares it by reference to decide whether cached info can be reused.
     */
    AudioItem trackInfoItem;
    /**
     * Token of the current info read; callbacks from a read whose token was replaced or cleared
     * are dropped.
     */
    TrackInfoListener trackInfoRequest;
    Runnable trackInfoTimeout;
    /**
     * A Handler built with no arguments uses the looper of the thread creating the activity, so
     * timeouts run on the main thread.
     */
    final Handler handler = new Handler();
    /**
     * Released before it is replaced and when the activity is destroyed.
     */
    PreparedMedia preparedMedia;
    AudioItem selectedItem;
    /**
     * Null until the service connects and after it disconnects; getSource then plays from the URL.
     */
    AudioCacheService cacheService;
    TextView statusView;
    /**
     * Positions match the list adapter, so a tapped row's index selects the same track.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    /** Its PlaylistManager's createLoadIntent. */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Class<?> getPlaylistManagerClass();

    /** The prefix of its PlaylistManager's actions and broadcasts. */
    abstract String getActionPrefix();

    /** The prefix of its PlaylistManager's extras. */
    abstract String getExtraPrefix();

    /** The string arrays of its tracks: files, titles, descriptions, track types. */
    abstract int[] getTrackArrays();

    /**
     * Named after the concrete class, for example Audioplayer_1607281580_ac6116448b_playlist, so
     * each player keeps its own file.
     */
    String getPlaylistFileName() {
        return getClass().getSimpleName() + "_playlist";
    }

    String getCacheFileName() {
        return getClass().getSimpleName() + "_cache";
    }

    /**
     * The four factories below are the defaults; a subclass overrides them to keep track info in
     * its own fields.
     */
    MediaPreparer.Listener createPrepareListener(AudioItem item) {
        return new PlayPreparedListener(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new ShowTrackInfoListener(this, item);
    }

    Runnable createTrackInfoTimeout(AudioItem item) {
        return new TrackInfoTimeout(this, item);
    }

    Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    boolean isTrackInfoReady() {
        return trackInfoShown;
    }

    void setTrackInfoReady(boolean ready) {
        trackInfoShown = ready;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The previous media is released before the new one is kept and started, so only one plays at
     * a time.
     */
    static void playPrepared(Audioplayer_Activity activity, AudioItem item, PreparedMedia media) {
        if (activity.preparedMedia != null) activity.preparedMedia.release();
        activity.preparedMedia = media;
        media.start();
        activity.statusView.setText(activity.getString(R.string.status_playing, item.title));
    }

    /**
     * Fills the track_info_text format with six fields, in the order the string resource expects.
     */
    static void formatTrackInfo(Audioplayer_Activity activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_text, activity.trackTitle, activity.trackArtist,
                activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackDescription);
    }

    /**
     * Safe to call when nothing is pending; the handle is nulled either way.
     */
    static void cancelTrackInfoTimeout(Audioplayer_Activity activity) {
        if (activity.trackInfoTimeout != null) activity.handler.removeCallbacks(activity.trackInfoTimeout);
        activity.trackInfoTimeout = null;
    }

    /**
     * Clearing the token makes any later callback of the current read do nothing.
     */
    static void clearTrackInfoRequest(Audioplayer_Activity activity) {
        activity.trackInfoRequest = null;
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the manager's prefix, so a prefix followed by broadcast.PLAYLIST_LOADED
            // leaves broadcast.PLAYLIST_LOADED.
            final String action = intent.getAction().substring(getActionPrefix().length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist yet, so one is built from the string arrays.
                expandPlaylist();
            } else if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The list comes from the manager's current playlist, not from the intent.
                showTracks(getCurrentPlaylist());
            } else {
                // Only four actions are registered, so this branch handles broadcast.ERROR and
                // shows its STATUS text.
                statusView.setText(intent.getStringExtra(getExtraPrefix() + "STATUS"));
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type is ignored, so cacheService stays null.
            if (binder instanceof ServiceBinder) {
                cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
                // Points the service at this player's cache file, the same name onStop asks it to
                // save.
                cacheService.selectFile(getCacheFileName());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * The receiver is registered before the load starts, so the load's reply cannot arrive while
     * no receiver exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusView = (TextView) findViewById(R.id.status);
        final ListView trackList = (ListView) findViewById(R.id.track_list);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's index picks the track at the same position in tracks.
                play(tracks.get(position));
            }
        });
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(getActionPrefix() + "broadcast." + name);
        }
        // Broadcasts that carry CATEGORY_DEFAULT only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE creates AudioCacheService if it is not running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        statusView.setText(R.string.status_loading);
        startService(createLoadIntent(getPlaylistFileName()));
    }

    /**
     * Makes a bare playlist current in the manager and asks it to fill it from the string arrays
     * and save it.
     */
    void expandPlaylist() {
        // The bare playlist is made current first, so the EXPANDED broadcast later shows what the
        // manager fills into it.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        final int[] arrays = getTrackArrays();
        final Intent expand = new Intent(getActionPrefix() + "action.EXPAND", null, this, getPlaylistManagerClass());
        expand.putExtra(getExtraPrefix() + "FILES_RES_ID", arrays[0]);
        expand.putExtra(getExtraPrefix() + "TITLES_RES_ID", arrays[1]);
        expand.putExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", arrays[2]);
        expand.putExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", arrays[3]);
        expand.putExtra(getExtraPrefix() + "FILENAME", getPlaylistFileName());
        // The manager is asked to save under getPlaylistFileName, the name onCreate loads from.
        expand.putExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    void showTracks(Playlist playlist) {
        // A null playlist leaves the current list and status untouched.
        if (playlist == null) return;
        tracks.clear();
        // tracks is replaced with the playlist's tracks and the titles are built from it, so rows
        // and tracks stay in the same order.
        tracks.addAll(playlist.tracks);
        final List<String> titles = new ArrayList<>();
        for (AudioItem item : tracks) titles.add(item.title);
        ((ListView) findViewById(R.id.track_list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        statusView.setText(playlist.name);
    }

    /**
     * The track's cached file when it is downloaded, else its URL.
     */
    String getSource(AudioItem item) {
        // When the service is not connected, or the track is not downloaded, it plays from the
        // URL.
        return cacheService != null && cacheService.isCached(item.url) ? cacheService.getFilePath(item.url) : item.url;
    }

    void play(AudioItem item) {
        // The track is selected before preparing, so the menu acts on it even if preparing fails.
        selectedItem = item;
        final MediaPreparer.Listener listener = createPrepareListener(item);
        // The wrapper forwards to the subclass listener first, so getErrorMessage already reflects
        // this status when it is checked.
        MediaPreparer.prepare(getSource(item), new MediaPreparer.Listener() {
            @Override
            public void onPrepared(PreparedMedia media) {
                listener.onPrepared(media);
            }

            @Override
            public void onStatus(String message, int code) {
                listener.onStatus(message, code);
                if (getErrorMessage() != null) statusView.setText(getErrorMessage());
            }
        });
    }

    /**
     * Shows the progress dialog while the track's info is read, then the track info dialog with
     * it; a second request for the same track shows the track info dialog at once.
     */
    void requestTrackInfo(AudioItem item) {
        // Reuse needs the same item object and a finished earlier request; otherwise the info is
        // read again.
        if (item == trackInfoItem && isTrackInfoReady()) {
            showDialog(DIALOG_TRACK_INFO);
            return;
        }
        // Drops an earlier request's pending timeout before the new one is posted.
        cancelTrackInfoTimeout(this);
        trackInfoItem = item;
        setTrackInfoReady(false);
        showDialog(DIALOG_PROGRESS);
        final TrackInfoListener request = createTrackInfoListener(item);
        final Runnable failure = createTrackInfoFailure();
        // Replacing the token makes callbacks from any earlier read do nothing.
        trackInfoRequest = request;
        trackInfoTimeout = createTrackInfoTimeout(item);
        // If neither callback arrives first, the timeout shows the dialog with only the item's own
        // fields after 10 seconds.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        TrackInfo.read(getSource(item), new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                // A result is dropped once a timeout, failure or newer request has changed the
                // token.
                if (trackInfoRequest == request) request.onTrackInfo(trackInfo);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (trackInfoRequest == request) {
                    // The timeout is cancelled and the token cleared before the failure runs, so
                    // neither a late result nor the timeout can follow it.
                    cancelTrackInfoTimeout(Audioplayer_Activity.this);
                    clearTrackInfoRequest(Audioplayer_Activity.this);
                    failure.run();
                }
            }
        });
    }

    private Intent createCacheIntent(String action, AudioItem item) {
        final Intent intent = new Intent(action, null, this, AudioCacheService.class);
        // The cache service keys entries by the track URL.
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, item.url);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();
        // Without a selected track, every menu item falls through to the default handling.
        if (selectedItem == null) return super.onOptionsItemSelected(menuItem);
        if (id == R.id.track_info) {
            requestTrackInfo(selectedItem);
        } else if (id == R.id.download) {
            startService(createCacheIntent(AudioCacheService.ACTION_DOWNLOAD, selectedItem));
        } else if (id == R.id.delete_download) {
            startService(createCacheIntent(AudioCacheService.ACTION_DELETE, selectedItem));
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // A managed dialog is created once and reused, so onPrepareDialog refreshes its
            // message on each show.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == DIALOG_PROGRESS) {
            // removeDialog discards this dialog, so each request builds a fresh one.
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Needed because a reused info dialog would otherwise keep the text of an earlier track.
        if (id == DIALOG_TRACK_INFO) ((AlertDialog) dialog).setMessage(trackInfoText);
    }

    @Override
    protected void onStop() {
        final Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, this, AudioCacheService.class);
        save.putExtra(AudioCacheService.EXTRA_FILENAME, getCacheFileName());
        // Asks the service to write the cache only if it changed, under the same name passed to
        // selectFile.
        save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        startService(save);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timeout is cancelled and the token cleared so no pending callback touches the
        // destroyed activity.
        cancelTrackInfoTimeout(this);
        clearTrackInfoRequest(this);
        if (preparedMedia != null) preparedMedia.release();
        preparedMedia = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Default prepare listener: plays the media for its item and records error messages in
     * errorMessage.
     */
    static final class PlayPreparedListener implements MediaPreparer.Listener {
        final Audioplayer_Activity audioplayer;
        final AudioItem audioItem;

        PlayPreparedListener(Audioplayer_Activity activity, AudioItem item) {
            audioplayer = activity;
            audioItem = item;
        }

        @Override
        public final void onPrepared(PreparedMedia media) {
            // Passes the item with the prepared media so the activity knows which track it
            // belongs to.
            Audioplayer_Activity.playPrepared(audioplayer, audioItem, media);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only the source and player error codes store the message; other codes are ignored.
            if (code == MediaPreparer.STATUS_PLAYER_ERROR || code == MediaPreparer.STATUS_SOURCE_ERROR)
                audioplayer.errorMessage = message;
        }
    }

    /**
     * Default info listener: fills the base track fields from the item and the info, then shows
     * the info dialog.
     */
    static final class ShowTrackInfoListener implements TrackInfoListener {
        final Audioplayer_Activity audioplayer;
        final AudioItem audioItem;

        ShowTrackInfoListener(Audioplayer_Activity activity, AudioItem item) {
            audioplayer = activity;
            audioItem = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed before the track info dialog is shown, so the two
            // never appear together.
            audioplayer.removeDialog(DIALOG_PROGRESS);
            Audioplayer_Activity.cancelTrackInfoTimeout(audioplayer);
            // The title comes from the item, not from the read info.
            audioplayer.trackTitle = audioItem.title;
            if (trackInfo != null) {
                audioplayer.trackArtist = trackInfo.artist;
                audioplayer.trackAlbum = trackInfo.album;
                audioplayer.trackGenre = trackInfo.genre;
            } else {
                audioplayer.trackArtist = "";
                audioplayer.trackAlbum = "";
                audioplayer.trackGenre = "";
            }
            // The comment is always cleared, even when track info is present.
            audioplayer.trackComment = "";
            // The description comes from the item whether or not info was read.
            audioplayer.trackDescription = audioItem.description;

            Audioplayer_Activity.formatTrackInfo(audioplayer);
            // Set before showDialog, so a repeat request for this item reuses the text.
            audioplayer.trackInfoShown = true;
            Audioplayer_Activity.clearTrackInfoRequest(audioplayer);
            audioplayer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Runs after 10 seconds with the same result as a null info: only the item's title and
     * description are shown.
     */
    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_Activity audioplayer;
        final AudioItem audioItem;

        TrackInfoTimeout(Audioplayer_Activity activity, AudioItem item) {
            audioplayer = activity;
            audioItem = item;
        }

        @Override
        public final void run() {
            audioplayer.removeDialog(DIALOG_PROGRESS);
            Audioplayer_Activity.cancelTrackInfoTimeout(audioplayer);
            Audioplayer_Activity.clearTrackInfoRequest(audioplayer);
            audioplayer.trackTitle = audioItem.title;
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
            audioplayer.trackComment = "";
            audioplayer.trackDescription = audioItem.description;

            Audioplayer_Activity.formatTrackInfo(audioplayer);
            // Set even without details, so a repeat request for the item opens the dialog without
            // reading again.
            audioplayer.trackInfoShown = true;
            audioplayer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Failure path: it leaves the fields and the ready flag alone, and the flag is still false
     * from requestTrackInfo, so the next request reads again.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_Activity audioplayer;

        TrackInfoFailure(Audioplayer_Activity activity) {
            audioplayer = activity;
        }

        @Override
        public final void run() {
            audioplayer.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
