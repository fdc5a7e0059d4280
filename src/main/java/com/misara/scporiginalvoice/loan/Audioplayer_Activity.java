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

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen over the playlist of its own PlaylistManager: lists the tracks, plays the one
 * tapped (its cached file when downloaded), shows its track info and downloads it into the cache.
 */
public abstract class Audioplayer_Activity extends Activity {
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoShown;

    String trackInfoText = "";
    AudioItem trackInfoItem;
    TrackInfoListener trackInfoRequest;
    Runnable trackInfoTimeout;
    final Handler handler = new Handler();
    PreparedMedia preparedMedia;
    AudioItem selectedItem;
    AudioCacheService cacheService;
    TextView statusView;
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

    String getPlaylistFileName() {
        return getClass().getSimpleName() + "_playlist";
    }

    String getCacheFileName() {
        return getClass().getSimpleName() + "_cache";
    }

    MediaPreparer.Listener createPrepareListener(AudioItem item) {
        return new Audioplayer_Activity$16(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_Activity$17(this, item);
    }

    Runnable createTrackInfoTimeout(AudioItem item) {
        return new Audioplayer_Activity$18(this, item);
    }

    Runnable createTrackInfoFailure() {
        return new Audioplayer_Activity$19(this);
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

    static void access$2900(Audioplayer_Activity activity, AudioItem item, PreparedMedia media) {
        if (activity.preparedMedia != null) activity.preparedMedia.release();
        activity.preparedMedia = media;
        media.start();
        activity.statusView.setText(activity.getString(R.string.status_playing, item.title));
    }

    static void access$4300(Audioplayer_Activity activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_text, activity.trackTitle, activity.trackArtist,
                activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackDescription);
    }

    static void access$4500(Audioplayer_Activity activity) {
        if (activity.trackInfoTimeout != null) activity.handler.removeCallbacks(activity.trackInfoTimeout);
        activity.trackInfoTimeout = null;
    }

    static void access$4700(Audioplayer_Activity activity) {
        activity.trackInfoRequest = null;
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction().substring(getActionPrefix().length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
                showTracks(getCurrentPlaylist());
            } else {
                statusView.setText(intent.getStringExtra(getExtraPrefix() + "STATUS"));
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
                cacheService.selectFile(getCacheFileName());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusView = (TextView) findViewById(R.id.status);
        final ListView trackList = (ListView) findViewById(R.id.track_list);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(tracks.get(position));
            }
        });
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        statusView.setText(R.string.status_loading);
        startService(createLoadIntent(getPlaylistFileName()));
    }

    /**
     * Makes a bare playlist current in the manager and asks it to fill it from the string arrays
     * and save it.
     */
    void expandPlaylist() {
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        final int[] arrays = getTrackArrays();
        final Intent expand = new Intent(getActionPrefix() + "action.EXPAND", null, this, getPlaylistManagerClass());
        expand.putExtra(getExtraPrefix() + "FILES_RES_ID", arrays[0]);
        expand.putExtra(getExtraPrefix() + "TITLES_RES_ID", arrays[1]);
        expand.putExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", arrays[2]);
        expand.putExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", arrays[3]);
        expand.putExtra(getExtraPrefix() + "FILENAME", getPlaylistFileName());
        expand.putExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    void showTracks(Playlist playlist) {
        if (playlist == null) return;
        tracks.clear();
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
        return cacheService != null && cacheService.isCached(item.url) ? cacheService.getFilePath(item.url) : item.url;
    }

    void play(AudioItem item) {
        selectedItem = item;
        final MediaPreparer.Listener listener = createPrepareListener(item);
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
     * Shows dialog 3 while the track's info is read, then dialog 2 with it; a second request for
     * the same track shows dialog 2 at once.
     */
    void requestTrackInfo(AudioItem item) {
        if (item == trackInfoItem && isTrackInfoReady()) {
            showDialog(DIALOG_TRACK_INFO);
            return;
        }
        access$4500(this);
        trackInfoItem = item;
        setTrackInfoReady(false);
        showDialog(DIALOG_PROGRESS);
        final TrackInfoListener request = createTrackInfoListener(item);
        final Runnable failure = createTrackInfoFailure();
        trackInfoRequest = request;
        trackInfoTimeout = createTrackInfoTimeout(item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        TrackInfo.read(getSource(item), new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                if (trackInfoRequest == request) request.onTrackInfo(trackInfo);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (trackInfoRequest == request) {
                    access$4500(Audioplayer_Activity.this);
                    access$4700(Audioplayer_Activity.this);
                    failure.run();
                }
            }
        });
    }

    private Intent createCacheIntent(String action, AudioItem item) {
        final Intent intent = new Intent(action, null, this, AudioCacheService.class);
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
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == DIALOG_PROGRESS) {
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
        if (id == DIALOG_TRACK_INFO) ((AlertDialog) dialog).setMessage(trackInfoText);
    }

    @Override
    protected void onStop() {
        final Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, this, AudioCacheService.class);
        save.putExtra(AudioCacheService.EXTRA_FILENAME, getCacheFileName());
        save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        startService(save);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        access$4500(this);
        access$4700(this);
        if (preparedMedia != null) preparedMedia.release();
        preparedMedia = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }
}
