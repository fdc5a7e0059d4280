/*
 * Drives the three audio players through the dashboard under Robolectric. open clicks a grid
 * entry, builds whichever Audioplayer_Activity subclass the started intent names, and then settles
 * the main looper and the started services so the playlist managers finish before any assertion.
 * setUp clears the static playlists and the live-service map, then registers one live
 * AudioCacheService whose binder answers the player's bind, so downloads land in the instance the
 * tests poll. The tests cover array expansion and reload from a saved file, playback from a URL
 * and then from the cache, prepare errors, and the track-info dialog with its timeout fallback.
 */
package com.misara.scporiginalvoice.loan;

import static com.misara.scporiginalvoice.loan.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The one cache instance; its isCached and getFilePath show what the player's menu actions
     * did.
     */
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() {
        // Must run before startLive, so the live map holds only this test's cache.
        TestSupport.reset();
        // Static playlists survive between tests in the same JVM; clearing them makes every player
        // start with no current playlist.
        Audioplayer_1607281580_ac6116448b_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_Service_PlaylistManager.setPlaylist(null);
        Audioplayer_1607281584_d2b877740e_PlaylistManager.setCurrentPlaylist(null);
        cache = TestSupport.startLive(AudioCacheService.class);
        // Robolectric hands the player this binder, so the player and the test share one cache;
        // TestSupport.run skips action-less intents for live services because Robolectric records
        // the bind as a start.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // Only the download test starts a server.
        if (server != null) server.stop(0);
    }

    /** Opens the dashboard's entry and runs what the player starts. */
    private ActivityController<? extends Audioplayer_Activity> open(int entry) throws Exception {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        // Without a layout the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition would return null.
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(entry).itemView.performClick();
        // The clicked entry decides the activity class, which is read back from the started
        // intent's component.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Class<? extends Audioplayer_Activity> player =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Audioplayer_Activity.class);
        ActivityController<? extends Audioplayer_Activity> controller = Robolectric.buildActivity(player, intent).setup();
        // Runs the playlist manager services the player started, so the track list is filled when
        // this returns.
        TestSupport.settle();
        return controller;
    }

    private static List<String> shown(Audioplayer_Activity player) {
        ListView list = player.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        // A list with no adapter yields an empty result instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    private static void tap(Audioplayer_Activity player, int position) {
        shadowOf((ListView) player.findViewById(R.id.track_list)).performItemClick(position);
        // Runs the main-thread work the click posted, such as the MediaPlayer callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void savePlaylist(String file, String url) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved playlist");
        playlist.tracks.add(new AudioItem("Saved track", "From the file", url, "audio/mpeg"));
        // Written under the player's own file name, which the next open of that player reads.
        new Playlist.PlaylistStore(playlist).save(app(), file);
    }

    @Test
    public void eachPlayerExpandsItsArraysFirstAndLoadsItsSavedPlaylistAfter() throws Exception {
        // The first array title of each player, in dashboard order.
        String[] first = {"Chapter 1", "Episode 1", "Reading 1"};
        for (int entry = 0; entry < 3; entry++) {
            Audioplayer_Activity player = open(entry).get();
            assertEquals(first[entry], shown(player).get(0));
            assertEquals(2, shown(player).size());
            // After expansion the status shows the activity title.
            assertEquals(player.getTitle().toString(), player.statusView.getText().toString());
            // Expanding also saved the playlist to the player's file.
            assertTrue(new File(app().getFilesDir(), player.getPlaylistFileName()).exists());

            savePlaylist(player.getPlaylistFileName(), "https://example.com/saved.mp3");
            // Without this the second open would reuse the in-memory playlist and never read the
            // saved file.
            player.setCurrentPlaylist(null);
            Audioplayer_Activity again = open(entry).get();
            assertEquals("[Saved track]", shown(again).toString());
            assertEquals("Saved playlist", again.statusView.getText().toString());
        }
    }

    @Test
    public void aTappedTrackPlaysAndOnceDownloadedPlaysFromTheCache() throws Exception {
        server = TestSupport.startServer(4000);
        String url = TestSupport.url(server, "/one.mp3");
        // Entry 0 reads this file name, so its list holds only the saved track at the server's
        // URL.
        savePlaylist("Audioplayer_1607281580_ac6116448b_playlist", url);
        ActivityController<? extends Audioplayer_Activity> controller = open(0);
        Audioplayer_Activity player = controller.get();
        // ShadowMediaPlayer prepares only sources it has media info for: 1000 ms long, prepared
        // with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(player, 0);
        assertTrue(player.preparedMedia.player.isPlaying());
        assertEquals("Playing: Saved track", player.statusView.getText().toString());

        // await keeps running the looper and the cache's started download until the URL counts as
        // cached.
        shadowOf(player).clickMenuItem(R.id.download);
        TestSupport.await(() -> cache.isCached(url));
        File file = new File(cache.getFilePath(url));
        // Matches the 4000 bytes the server sends.
        assertEquals(4000, file.length());
        // Registers the local path so that the second tap can prepare from the cached file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer before = player.preparedMedia.player;
        tap(player, 0);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player.preparedMedia.player).getDataSource());
        // The first MediaPlayer was released when the second track started, so its shadow is in
        // END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());

        shadowOf(player).clickMenuItem(R.id.delete_download);
        TestSupport.await(() -> !cache.isCached(url));
        assertFalse(file.exists());

        // Stopping the activity starts work that writes the cache file named by getCacheFileName;
        // settle runs it.
        controller.stop();
        TestSupport.settle();
        assertTrue(new File(app().getFilesDir(), player.getCacheFileName()).exists());
    }

    @Test
    public void aTrackThatDoesNotPrepareShowsItsMessage() throws Exception {
        for (int entry = 0; entry < 2; entry++) {
            Audioplayer_Activity player = open(entry).get();
            // Track 0 has no media info here, so prepare fails and the status shows the player's
            // error message.
            tap(player, 0);
            assertEquals(player.getErrorMessage(), player.statusView.getText().toString());
            assertTrue(player.getErrorMessage().length() > 0);

            final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
            // Captures the shadow of the next MediaPlayer created, so the test can fire its error
            // listener.
            ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = shadow);
            // A preparation delay of -1 keeps prepare pending, so the error comes only from
            // invokeErrorListener.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player.tracks.get(1).url), new ShadowMediaPlayer.MediaInfo(1000, -1));
            tap(player, 1);
            // MEDIA_ERROR_UNKNOWN is 1, hence the expected "Media player error 1" prefix.
            created[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            assertTrue(player.statusView.getText().toString().startsWith("Media player error 1"));
        }
    }

    @Test
    public void trackInfoShowsTheTracksTagsOrWhatTheItemKnows() throws Exception {
        for (int entry = 0; entry < 2; entry++) {
            Audioplayer_Activity player = open(entry).get();
            AudioItem first = player.tracks.get(0);
            AudioItem second = player.tracks.get(1);
            ShadowMediaMetadataRetriever.addMetadata(first.url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
            tap(player, 0);
            shadowOf(player).clickMenuItem(R.id.track_info);
            // Track info is fetched in the background, and the progress dialog shows until it
            // arrives.
            assertTrue(showing(player, Audioplayer_Activity.DIALOG_PROGRESS));
            TestSupport.await(() -> Integer.valueOf(Audioplayer_Activity.DIALOG_TRACK_INFO).equals(shadowOf(player).getLastShownDialogId()));
            String info = shadowOf((AlertDialog) shadowOf(player).getDialogById(Audioplayer_Activity.DIALOG_TRACK_INFO)).getMessage().toString();
            assertTrue(info, info.contains("Artist: Artist A") && info.contains(first.title));
            assertFalse(showing(player, Audioplayer_Activity.DIALOG_PROGRESS));

            shadowOf(player).clickMenuItem(R.id.track_info);
            // Checked with no await, so a second request for the same track brings the info dialog
            // up at once.
            assertEquals(Audioplayer_Activity.DIALOG_TRACK_INFO, (int) shadowOf(player).getLastShownDialogId());

            // Makes the metadata lookup for the second track throw, which the player reports with
            // a toast.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(second.url, new java.util.HashMap<>()), new IllegalArgumentException());
            tap(player, 1);
            // Clears earlier toasts so the awaited text can only come from this request.
            ShadowToast.reset();
            shadowOf(player).clickMenuItem(R.id.track_info);
            TestSupport.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(showing(player, Audioplayer_Activity.DIALOG_PROGRESS));

            List<Runnable> held = new ArrayList<>();
            // Holds the AsyncTask instead of running it, so the timeout fires before any metadata
            // arrives.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            ShadowMediaMetadataRetriever.addMetadata(third(player).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Late");
            player.requestTrackInfo(third(player));
            // Moves the clock past the timeout; the fallback is built from the item's own fields
            // and leaves the artist empty.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_Activity.TRACK_INFO_TIMEOUT_MILLIS));
            String fallback = player.trackInfoText;
            assertTrue(fallback, fallback.contains(third(player).title) && fallback.contains("Artist: \n"));
            held.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            // Running the held task late leaves the fallback text unchanged.
            assertEquals(fallback, player.trackInfoText);
            // Restores the default executor for the next entry and for later tests.
            ShadowPausedAsyncTask.reset();
        }
    }

    private static boolean showing(Audioplayer_Activity player, int dialog) {
        // A dialog that was never created comes back as null, which counts as not showing.
        return shadowOf(player).getDialogById(dialog) != null && shadowOf(player).getDialogById(dialog).isShowing();
    }

    /**
     * A fresh item that is not in the track list, with the same title and URL on each call.
     */
    private static AudioItem third(Audioplayer_Activity player) {
        return new AudioItem("Third", "The third track", "https://example.com/third.mp3", "audio/mpeg");
    }
}
