/*
 * Robolectric tests of AudioCacheService. They drive the service through its bound instance and
 * through command intents, against a local HttpServer from TestSupport. A Recorder captures the
 * local broadcasts the tests assert on. setUp starts the server, then the recorder, then the bound
 * service. tearDown undoes these in reverse and registers null under every cache name the tests
 * use, so no test sees another's caches. The tests cover downloads, cache hits, offline refusals,
 * cancellation, saving, loading, merging, eviction and file naming.
 */
package com.misara.scporiginalvoice.loan;

import static com.misara.scporiginalvoice.loan.AudioCacheService.*;
import static com.misara.scporiginalvoice.loan.FileDownloaderTest.idle;
import static com.misara.scporiginalvoice.loan.FileDownloaderTest.quiet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private Application app;
    private HttpServer server;
    private FileDownloaderTest.Recorder rec;
    private AudioCacheService svc;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = TestSupport.app();
        server = TestSupport.startServer(1000);
        // Registered before the service starts, so broadcasts sent while the test runs are all
        // captured.
        rec = new FileDownloaderTest.Recorder(BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_DELETED, BROADCAST_LOADED, BROADCAST_SAVED);
        AudioCacheService started = TestSupport.startLive(AudioCacheService.class);
        // onBind hands back a ServiceBinder wrapping the service, so the tests call its methods
        // directly.
        svc = ((ServiceBinder<AudioCacheService>) started.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        svc.onDestroy();
        rec.stop();
        server.stop(0);
        TestSupport.reset();
        // Clears each cache name used below, so a cache registered by one test cannot reach the
        // next.
        for (String name : new String[]{"A", "B", "L", "O", "S", "gone"}) registerCache(name, null);
    }

    @Test
    public void downloadsTrackThenFindsItCachedAndDeletesIt() throws Exception {
        // Selecting A first makes the downloads below land in cache A, which the test later reads
        // back from the file A.
        svc.selectFile("A");
        TestSupport.settle();
        String url = TestSupport.url(server, "/track.mp3");
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent(app, DashboardActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // The autoplay extras carry a PendingIntent to run once the download finishes; the
        // assertion on the next started activity checks it ran.
        TestSupport.run(command(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        TestSupport.settle();
        // Only status broadcasts about this URL are kept, and they must arrive in exactly this
        // order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(svc.isCached(url));
        File file = new File(svc.getFilePath(url));
        assertEquals(1000, file.length());
        assertEquals(url, rec.of(BROADCAST_DOWNLOADED).get(0).getStringExtra(EXTRA_FROM_URI));
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A request for a URL already cached returns true but starts no downloader. The answer is
        // an ALREADY_IN_CACHE broadcast with the cached path, delivered once the looper idles.
        assertTrue(svc.downloadFile(url));
        assertNull(shadowOf(app).getNextStartedService());
        idle();
        assertEquals(file.getPath(), rec.of(BROADCAST_ALREADY_IN_CACHE).get(0).getStringExtra(EXTRA_TO_PATH));

        // neither that nor an offline request counts as a download: the next one ends the foreground and saves
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, downloadFile refuses and returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String second = TestSupport.url(server, "/second.mp3");
        assertFalse(svc.downloadFile(second));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertTrue(svc.downloadFile(second));
        TestSupport.settle();
        // No notification with the download id remains once the second download settles.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        // Reads file A from disk, so this checks that the save happened and not only the in-memory
        // entry.
        assertTrue(AudioCacheLoader.read(app, "A").isCached(second));

        assertTrue(svc.deleteFile(url));
        // Deletion is reported asynchronously, so the test waits for the DELETED broadcast before
        // checking the file.
        TestSupport.await(() -> !rec.of(BROADCAST_DELETED).isEmpty());
        assertFalse(file.exists());
        assertFalse(svc.isCached(url));
    }

    @Test
    public void offlineStartsNothing() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String url = TestSupport.url(server, "/track.mp3");
        assertFalse(svc.downloadFile(url));
        assertNull(shadowOf(app).getNextStartedService());
        // A refused request leaves no entry behind, as well as starting no service.
        assertFalse(svc.hasEntry(url));
    }

    @Test
    public void cancelDownloadMarksEntryCancelled() throws Exception {
        // The gate holds the response before its last 512 KB, so the entry is still DOWNLOADING
        // when the cancel arrives.
        CountDownLatch[] gate = FileDownloaderTest.gate(server);
        String url = TestSupport.url(server, "/gate/long.mp3");
        assertTrue(svc.downloadFile(url));
        Intent download = shadowOf(app).getNextStartedService();
        // quiet stops the downloader's own worker. onHandleIntent then runs only on the thread
        // below, and the cancel reaches only onStartCommand.
        FileDownloader downloader = quiet(Robolectric.buildService(FileDownloader.class).create().get());
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(gate[0].await(10, TimeUnit.SECONDS));
        TestSupport.await(() -> svc.getItem(url).status == CacheItem.Status.DOWNLOADING);
        // cancelDownload starts the downloader with a cancel intent, which getNextStartedService
        // picks up on the next line.
        svc.cancelDownload(url);
        // Android hands the cancel to the running downloader's onStartCommand; its worker is busy.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the rest of the body lets the worker read on, see the cancel and stop.
        gate[1].countDown();
        worker.join(10000);
        TestSupport.settle();
        assertEquals(CacheItem.Status.CANCELLED, svc.getItem(url).status);
        // A cancelled download leaves no file at the cache path.
        assertFalse(new File(svc.getFilePath(url)).exists());
    }

    @Test
    public void savesOnRequestAndOnlyIfChangedSkipsWhenNothingChanged() throws Exception {
        // Adds an entry so the cache has something to save.
        svc.setEntryStatus("http://127.0.0.1/one.mp3", CacheItem.Status.READY);
        TestSupport.run(command(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "S"));
        TestSupport.settle();
        assertEquals("S", rec.of(BROADCAST_SAVED).get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(new File(app.getFilesDir(), "S").exists());
        assertTrue(AudioCacheLoader.read(app, "S").hasEntry("http://127.0.0.1/one.mp3"));

        Intent onlyIfChanged = command(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "S").putExtra(EXTRA_ONLY_IF_CHANGED, true);
        TestSupport.run(onlyIfChanged);
        // With only-if-changed set and nothing changed since the last save, the command starts no
        // service at all.
        assertNull(shadowOf(app).getNextStartedService());

        Thread.sleep(5); // changes are told from saves by the millisecond clock
        // This change is newer than the last save, so the same only-if-changed command now saves.
        svc.setEntryStatus("http://127.0.0.1/two.mp3", CacheItem.Status.READY);
        TestSupport.run(onlyIfChanged);
        TestSupport.settle();
        // One save from the plain request and one from the change: two SAVED broadcasts.
        assertEquals(2, rec.of(BROADCAST_SAVED).size());
        assertTrue(AudioCacheLoader.read(app, "S").hasEntry("http://127.0.0.1/two.mp3"));
    }

    @Test
    public void selectedFileIsLoadedAndBecomesCurrent() throws Exception {
        String url = "http://127.0.0.1/saved.mp3";
        // The cache is written to file L before it is selected, with one entry marked downloaded
        // under the stored name saved.mp3.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setFileName(url, "saved.mp3");
        saved.setDownloaded(url, true);
        AudioCacheSaver.write(app, "L", saved);
        svc.selectFile("L");
        // selectFile names L, and the load command reads it, so the loaded cache becomes the one
        // svc answers from.
        TestSupport.run(command(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "L"));
        TestSupport.settle();
        assertEquals("L", rec.of(BROADCAST_LOADED).get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(svc.isCached(url));
        // The path ends in the stored file name, not one generated from the URL.
        assertTrue(svc.getFilePath(url).endsWith("/saved.mp3"));
    }

    @Test
    public void loadCacheMergesOtherFileAndDeletesIt() throws Exception {
        String both = "http://127.0.0.1/both.mp3", theirs = "http://127.0.0.1/theirs.mp3";
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setDownloaded(both, true);
        other.setDownloaded(theirs, true);
        AudioCacheSaver.write(app, "O", other);
        // Marking "both" as ERROR in the current cache sets up the conflict the merge resolves.
        svc.setEntryStatus(both, CacheItem.Status.ERROR);
        svc.loadCache("O");
        TestSupport.settle();
        assertEquals("O", rec.of(BROADCAST_LOADED).get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(svc.isCached(theirs));
        // the current cache is merged into the loaded one, so its entry wins
        assertEquals(CacheItem.Status.ERROR, svc.getItem(both).status);
        assertFalse(svc.isCached(both));
        // File O is removed asynchronously after the merge, so the test polls until it is gone;
        // getCache then holds nothing under O.
        TestSupport.await(() -> !new File(app.getFilesDir(), "O").exists());
        assertNull(getCache("O"));
    }

    @Test
    public void missingMergeSourceIsFlaggedAndSkippedAfter() throws Exception {
        svc.loadCache("gone");
        TestSupport.settle();
        // The first attempt at a missing file records a not-found flag in the preferences under
        // PREF_NOTFOUND_PREFIX plus the name.
        assertTrue(app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PREF_NOTFOUND_PREFIX + "gone", false));
        svc.loadCache("gone");
        // With the flag set, the second attempt starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishingForFormerCacheIsRecordedInIt() throws Exception {
        svc.selectFile("A");
        TestSupport.settle();
        String url = TestSupport.url(server, "/late.mp3");
        assertTrue(svc.downloadFile(url));
        Intent download = shadowOf(app).getNextStartedService();
        // B is selected after the download is queued for A but before it runs. The result must go
        // to A, in memory and on disk, and never to the now-current B.
        svc.selectFile("B");
        TestSupport.run(download);
        TestSupport.settle();
        assertTrue(getCache("A").isCached(url));
        assertTrue(AudioCacheLoader.read(app, "A").isCached(url));
        assertFalse(svc.isCached(url));
        assertEquals(url, rec.of(BROADCAST_DOWNLOADED).get(0).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void evictionPastDefaultSizeDeletesOldestFile() throws Exception {
        String first = TestSupport.url(server, "/first.mp3");
        svc.downloadFile(first);
        TestSupport.settle();
        File file = new File(svc.getFilePath(first));
        // With default size N, the downloaded first URL plus N−1 flag entries fill the cache
        // exactly, so the file survives. The next entry makes N+1 and evicts the oldest, the
        // downloaded file.
        for (int i = 1; i < getDefaultCacheSize(); i++) svc.setEntryFlag("http://127.0.0.1/" + i, false);
        assertTrue(file.exists());
        svc.setEntryFlag("http://127.0.0.1/last", false);
        // The file is deleted at once, but the DELETED broadcast is only seen after the looper
        // idles.
        assertFalse(file.exists());
        idle();
        assertEquals(first, rec.of(BROADCAST_DELETED).get(0).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void fileNamesKeepExtensionAndDifferPerUrl() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        // The query string is not taken into the extension, so both end in .mp3. Different paths
        // with the same last segment still give different names.
        String a = map.generateFileName("http://h/a/song.mp3?v=1"), b = map.generateFileName("http://h/b/song.mp3");
        assertTrue(a.endsWith(".mp3") && b.endsWith(".mp3"));
        assertNotEquals(a, b);
    }

    /**
     * Builds an explicit intent to the service with the given action.
     */
    private Intent command(String action) {
        return new Intent(app, AudioCacheService.class).setAction(action);
    }

    /**
     * Lists, in arrival order, the status extra of each STATUS_CHANGE broadcast whose file extra
     * equals url.
     */
    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent change : rec.of(BROADCAST_STATUS_CHANGE)) {
            if (url.equals(change.getStringExtra(EXTRA_FILE))) statuses.add(change.getStringExtra(EXTRA_STATUS));
        }
        return statuses;
    }
}
