/*
 * Runs each of the three playlist manager IntentServices through load, expand-and-save, stale
 * file, save with nothing current, and cancel. For every manager it records the broadcasts it
 * sends and, at each SharedPreferences write, a snapshot of its stored status with three busy
 * flags. M bundles what differs between managers, and the tests loop over MANAGERS, calling begin
 * before each manager's turn. listen registers the per-manager listener and receiver before each
 * test, and forget removes them afterwards. The last tests exercise Playlist.PlaylistBuilder and
 * Playlist.PlaylistStore directly.
 */
package com.misara.scporiginalvoice.loan;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.*;
import java.util.function.*;

/** The three playlist managers' jobs, each manager in turn, and the Playlist rules under them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** One manager: its service, prefixes, player, static playlist and the name of its status getter. */
    private static final class M {
        /**
         * The manager's IntentService, which TestSupport.run drives through its onHandleIntent.
         */
        final Class<? extends IntentService> cls;
        /**
         * prefix starts action and broadcast names and, without its last character, names the
         * preferences file; extra starts extra keys; player starts resource names and labels every
         * assertion.
         */
        final String prefix, extra, player, statusGetter;
        /**
         * Getter and setter of the manager's static current playlist.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * The manager's own factory for a load intent.
         */
        final BiFunction<Context, String, Intent> loadIntent;

        M(Class<? extends IntentService> cls, String prefix, String extra, String player, String statusGetter,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, BiFunction<Context, String, Intent> loadIntent) {
            this.cls = cls;
            this.prefix = prefix;
            this.extra = extra;
            this.player = player;
            this.statusGetter = statusGetter;
            this.current = current;
            this.setCurrent = setCurrent;
            this.loadIntent = loadIntent;
        }
    }

    /**
     * Extra prefix shared by the first two managers; the third uses its own.
     */
    private static final String EXTRA = "com.misara.scporiginalvoice.loan.PlaylistManager.extra.";
    private static final M[] MANAGERS = {
            new M(Audioplayer_1607281580_ac6116448b_PlaylistManager.class,
                    Audioplayer_1607281580_ac6116448b_PlaylistManager.getPrefix(), EXTRA,
                    "Audioplayer_1607281580_ac6116448b", "readStatus",
                    Audioplayer_1607281580_ac6116448b_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1607281580_ac6116448b_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1607281580_ac6116448b_PlaylistManager::createLoadIntent),
            new M(Audioplayer_Service_PlaylistManager.class, Audioplayer_Service_PlaylistManager.getActionPrefix(), EXTRA,
                    "Audioplayer_1607281582_fc04b5a44c", "getStatus",
                    Audioplayer_Service_PlaylistManager::getPlaylist, Audioplayer_Service_PlaylistManager::setPlaylist,
                    Audioplayer_Service_PlaylistManager::createLoadIntent),
            new M(Audioplayer_1607281584_d2b877740e_PlaylistManager.class,
                    Audioplayer_1607281584_d2b877740e_PlaylistManager.getActionPrefix(),
                    "com.example.scporiginalvoice.loan.PlaylistManager.extra.", "Audioplayer_1607281584_d2b877740e",
                    "readStatus",
                    Audioplayer_1607281584_d2b877740e_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1607281584_d2b877740e_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1607281584_d2b877740e_PlaylistManager::createLoadIntent),
    };
    /** The resource arrays of a player, in the order tracks() shows their values. */
    private static final List<String> ARRAYS = asList("titles", "descriptions", "files", "track_types");

    private final Application app = TestSupport.app();
    private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
    /**
     * Each broadcast heard, as the action suffix followed by its status and playlist id when
     * present.
     */
    private final List<String> got = new ArrayList<>();
    /** status(m) each time a manager stored a status. */
    private final List<String> stored = new ArrayList<>();
    /**
     * Unregistration steps, one per manager, run by forget.
     */
    private final List<Runnable> undo = new ArrayList<>();

    @Before
    public void listen() {
        for (M m : MANAGERS) {
            // The prefs are cleared so the first write a test sees comes from the manager under
            // test.
            SharedPreferences prefs = app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), 0);
            prefs.edit().clear().commit();
            // Fires on every write, so stored lists the statuses in the order they were written.
            SharedPreferences.OnSharedPreferenceChangeListener onStore = (p, key) -> stored.add(status(m));
            prefs.registerOnSharedPreferenceChangeListener(onStore);
            IntentFilter filter = new IntentFilter();
            // Lets broadcasts that carry the default category still match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String b : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    String status = i.getStringExtra(m.extra + "STATUS"), id = i.getStringExtra(m.extra + "PLAYLIST_ID");
                    // For example "PLAYLIST_NOT_LOADED NOT_FOUND" for a not-loaded broadcast with
                    // a status and no id.
                    got.add(i.getAction().substring((m.prefix + "broadcast.").length())
                            + (status == null ? "" : " " + status) + (id == null ? "" : " " + id));
                }
            };
            broadcasts.registerReceiver(receiver, filter);
            undo.add(() -> {
                prefs.unregisterOnSharedPreferenceChangeListener(onStore);
                broadcasts.unregisterReceiver(receiver);
            });
        }
    }

    @After
    public void forget() {
        // Unregisters first, so nothing heard during the reset is recorded.
        undo.forEach(Runnable::run);
        TestSupport.reset();
    }

    /** The stored status, then E, L, S where isExpanding, isLoadingOrExpanding, isSavingOrExpanding hold. */
    private String status(M m) {
        try {
            // The status getter is static and takes a ContextWrapper, so it is called reflectively
            // by name.
            StringBuilder s = new StringBuilder(m.cls.getDeclaredMethod(m.statusGetter, ContextWrapper.class).invoke(null, app) + " ");
            for (String helper : asList("isExpanding", "isLoadingOrExpanding", "isSavingOrExpanding")) {
                // The third character of each helper name gives E, L or S, and a false helper
                // gives '-', so "EXPANDING ELS" means all three flags held.
                s.append((Boolean) m.cls.getDeclaredMethod(helper, ContextWrapper.class).invoke(null, app) ? helper.charAt(2) : '-');
            }
            return s.toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clears what was heard and the static playlists before a manager's turn. */
    private void begin(M m) {
        // Drops live services, such as the cancelled one from the previous turn, so each manager
        // starts fresh.
        TestSupport.reset();
        got.clear();
        stored.clear();
        m.setCurrent.accept(null);
        // Expand and load also publish the playlist here, and the assertions compare against it.
        AudioService.playlist = null;
    }

    /** The broadcasts delivered since the last call. */
    private List<String> sent() {
        // Broadcasts are delivered on the main looper; idle delivers all that are queued before
        // they are copied out.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>(got);
        got.clear();
        return sent;
    }

    private Intent intent(M m, String action, String filename) {
        // An explicit intent to the manager's class with its prefixed action and filename extra.
        return new Intent(m.prefix + "action." + action, null, app, m.cls).putExtra(m.extra + "FILENAME", filename);
    }

    private int array(M m, String kind) {
        // Looks up the array named after the player and kind; getIdentifier returns 0 when no such
        // resource exists.
        return app.getResources().getIdentifier(m.player + "_" + kind, "array", app.getPackageName());
    }

    private static List<String> tracks(Playlist p) {
        List<String> tracks = new ArrayList<>();
        // One "title|description|url|type" string per track, so whole playlists compare as lists.
        for (AudioItem t : p.tracks) tracks.add(t.title + "|" + t.description + "|" + t.url + "|" + t.type);
        return tracks;
    }

    private void saveFile(String filename) throws Exception {
        Playlist p = new Playlist("saved", "Saved");
        p.tracks.add(new AudioItem("t", "d", "https://example.com/t.mp3", "audio/mpeg"));
        new Playlist.PlaylistStore(p).save(app, filename);
    }

    @Test
    public void loadOfMissingOrUnreadableFileIsNotLoaded() throws Exception {
        try (OutputStream out = app.openFileOutput("unreadable.json", Context.MODE_PRIVATE)) {
            // A truncated JSON document, which reading cannot parse.
            out.write("{\"id\": \"x\", \"tracks\": [".getBytes("UTF-8"));
        }
        for (M m : MANAGERS) {
            begin(m);
            TestSupport.run(intent(m, "LOAD", "missing.json"));
            assertEquals(m.player, asList("PLAYLIST_NOT_LOADED NOT_FOUND"), sent());
            assertEquals(m.player, asList("LOADING -L-", "NOT_FOUND ---"), stored);
            assertNull(m.player, m.current.get());
            // Cleared so the next check sees only the second load's statuses.
            stored.clear();
            TestSupport.run(intent(m, "LOAD", "unreadable.json"));
            assertEquals(m.player, asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), sent());
            assertEquals(m.player, asList("LOADING -L-", "ERROR_LOADING ---"), stored);
        }
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackFresh() throws Exception {
        for (M m : MANAGERS) {
            begin(m);
            String filename = m.player + ".json", id = "pl-" + m.player;
            // Asks the manager to save to filename once expansion ends, which adds the SAVING and
            // SAVED steps.
            Intent expand = intent(m, "EXPAND", filename).putExtra(m.extra + "SAVE_AFTER_EXPANDING", true);
            List<String[]> arrays = new ArrayList<>();
            for (String kind : ARRAYS) {
                // Keys such as TITLES_RES_ID and TRACK_TYPES_RES_ID each carry one resource array
                // id.
                expand.putExtra(m.extra + kind.toUpperCase(Locale.ROOT) + "_RES_ID", array(m, kind));
                arrays.add(app.getResources().getStringArray(array(m, kind)));
            }
            List<String> expected = new ArrayList<>();
            // The expected two tracks, one column taken from each array.
            for (int i = 0; i < 2; i++) expected.add(String.join("|", arrays.get(0)[i], arrays.get(1)[i], arrays.get(2)[i], arrays.get(3)[i]));
            // A playlist with an id and a name but no tracks; expansion must keep both and add the
            // tracks.
            m.setCurrent.accept(new Playlist(id, "Bare"));

            TestSupport.run(expand);
            assertEquals(m.player, asList("PLAYLIST_EXPANDED " + id, "PLAYLIST_SAVED"), sent());
            assertEquals(m.player, expected, tracks(m.current.get()));
            assertEquals(m.player, "Bare", m.current.get().name);
            assertSame(m.player, m.current.get(), AudioService.playlist);
            // The expand busy flag covers loading and saving too; then the save alone holds S.
            assertEquals(m.player, asList("EXPANDING ELS", "EXPANDED ---", "SAVING --S", "SAVED ---"), stored);

            begin(m);
            // Loads through the manager's own intent factory rather than a hand-built LOAD intent.
            TestSupport.run(m.loadIntent.apply(app, filename));
            assertEquals(m.player, asList("PLAYLIST_LOADED " + id), sent());
            assertEquals(m.player, asList("LOADING -L-", "FRESH ---"), stored);
            assertEquals(m.player, expected, tracks(m.current.get()));
            assertSame(m.player, m.current.get(), AudioService.playlist);
        }
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        for (M m : MANAGERS) {
            begin(m);
            String filename = "old-" + m.player + ".json";
            saveFile(filename);
            // Makes the file older than the 10 ms max age given below.
            Thread.sleep(20);
            TestSupport.run(intent(m, "LOAD", filename).putExtra(m.extra + "MAX_AGE_MILLISECS", 10L));
            assertEquals(m.player, asList("PLAYLIST_NOT_LOADED STALE"), sent());
            assertEquals(m.player, asList("LOADING -L-", "STALE ---"), stored);
            assertNull(m.player, m.current.get());
            assertNull(m.player, AudioService.playlist);
            // The same file within a generous max age loads.
            TestSupport.run(intent(m, "LOAD", filename).putExtra(m.extra + "MAX_AGE_MILLISECS", 3600000L));
            // "saved" is the id that saveFile gives the playlist.
            assertEquals(m.player, asList("PLAYLIST_LOADED saved"), sent());
        }
    }

    @Test
    public void saveWithNothingCurrentIsAnError() throws Exception {
        for (M m : MANAGERS) {
            begin(m);
            String filename = "nothing-" + m.player + ".json";
            TestSupport.run(intent(m, "SAVE", filename));
            // With no current playlist the manager broadcasts an error and writes no file.
            assertEquals(m.player, asList("ERROR ERROR_SAVING"), sent());
            assertEquals(m.player, asList("SAVING --S", "ERROR_SAVING ---"), stored);
            assertFalse(m.player, app.getFileStreamPath(filename).exists());
        }
    }

    @Test
    public void cancelStopsTheLoadThatFollows() throws Exception {
        for (M m : MANAGERS) {
            begin(m);
            String filename = "cancel-" + m.player + ".json";
            saveFile(filename);
            // The cancel goes to the live instance, and run then hands the load to that same
            // instance, so the flag set here stops it.
            TestSupport.startLive(m.cls).onStartCommand(new Intent(m.prefix + "action.CANCEL", null, app, m.cls), 0, 1);
            TestSupport.run(m.loadIntent.apply(app, filename));
            assertEquals(m.player, asList("ERROR CANCELLED_LOADING"), sent());
            // Only the last status is checked; the load writes others before it.
            assertEquals(m.player, "CANCELLED_LOADING ---", stored.get(stored.size() - 1));
            assertNull(m.player, m.current.get());
        }
    }

    @Test
    public void builderPadsShortArraysAndBuildsNothingOnceCancelled() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        // The arrays are urls, titles, descriptions and types; two tracks come out, and each
        // missing entry becomes an empty string, giving "||u2|y2".
        Playlist built = builder.addTracks(new String[] {"u1", "u2"}, new String[] {"t1"}, new String[0],
                new String[] {"y1", "y2"}).build();
        assertEquals(asList("t1||u1|y1", "||u2|y2"), tracks(built));
        builder.cancel();
        // Once cancelled, build returns null instead of a playlist.
        assertNull(builder.build());
    }

    @Test
    public void storeFailsOnUnreadableContent() throws Exception {
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"x\", \"tracks\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "broken.json");
        // The failure is reported through hasFailed.
        assertTrue(store.hasFailed());
    }

    @Test
    public void storeKeepsEveryField() throws Exception {
        Playlist p = new Playlist("id", "name");
        p.url = "url";
        p.title = "title";
        p.description = "description";
        p.icon = "icon";
        p.author = "author";
        p.category = "category";
        p.languageCode = "de";
        p.thumbnailUri = "thumb";
        p.currentTrack = 1;
        p.playOrder = 2;
        // A value above the int range, to check the position is kept as a long.
        p.trackPosition = 5000000000L;
        p.repeatMode = 3;
        p.tracks.add(new AudioItem("t1", "d1", "u1", "y1"));
        p.tracks.add(new AudioItem("t2", "d2", "u2", "y2"));
        Playlist.PlaylistStore saver = new Playlist.PlaylistStore(p), loader = new Playlist.PlaylistStore();
        saver.save(app, "all.json");
        loader.load(app, "all.json");
        assertEquals(describe(p), describe(loader.createPlaylist(app)));
        // The timestamp written on save is the one read back.
        assertEquals(saver.timestamp, loader.timestamp);
    }

    private static String describe(Playlist p) {
        // Every field and the tracks in one list, so a single comparison covers them all.
        return asList(p.id, p.name, p.url, p.title, p.description, p.icon, p.author, p.category, p.languageCode,
                p.thumbnailUri, p.currentTrack, p.playOrder, p.trackPosition, p.repeatMode, tracks(p)).toString();
    }
}
