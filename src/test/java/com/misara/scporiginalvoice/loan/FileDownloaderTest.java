/*
 * Robolectric tests that call FileDownloader's onHandleIntent and onStartCommand directly against
 * a local HttpServer, whose /gate/ context can hold a response mid-body. Recorder collects the
 * downloader's local broadcasts so each test can check their order and extras. job builds a
 * download intent, and cancel builds a cancel intent keyed by URL and timestamp.
 * AudioCacheServiceTest uses idle, quiet, gate and Recorder too.
 */
package com.misara.scporiginalvoice.loan;

import static com.misara.scporiginalvoice.loan.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.misara.scporiginalvoice.loan.AudioCacheService.EXTRA_FROM_URI;
import static com.misara.scporiginalvoice.loan.AudioCacheService.EXTRA_PROGRESS_BYTES;
import static com.misara.scporiginalvoice.loan.AudioCacheService.EXTRA_TIMESTAMP;
import static com.misara.scporiginalvoice.loan.AudioCacheService.EXTRA_TO_PATH;
import static com.misara.scporiginalvoice.loan.AudioCacheService.EXTRA_TOTAL_BYTES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of the downloader's broadcast and action names; Recorder.actions strips everything up
     * to the last dot.
     */
    static final String FD = "com.misara.scporiginalvoice.loan.FileDownloader.";
    /**
     * 3 << 20 is 3,145,728 bytes: one full 2 MB chunk plus 1 MB left over.
     */
    static final int BIG = 3 << 20; // over the 2 MB chunk size
    /**
     * Accept header of the latest /gate/ request. It is volatile because the server thread writes
     * it and the test thread reads it.
     */
    static volatile String accept;

    private HttpServer server;
    private Recorder rec;
    private FileDownloader downloader;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(1000);
        rec = new Recorder(FD + "broadcast.DOWNLOADING", FD + "broadcast.PROGRESS", FD + "broadcast.DOWNLOADED",
                FD + "broadcast.ERROR", FD + "broadcast.CANCELLED");
        // quiet stops the service's own worker, so onHandleIntent runs only when a test calls it.
        downloader = quiet(Robolectric.buildService(FileDownloader.class).create().get());
        dir = TestSupport.app().getFilesDir();
    }

    @After
    public void tearDown() {
        rec.stop();
        server.stop(0);
    }

    @Test
    public void downloadsFileReportingEachStep() throws Exception {
        // Opening the second latch first lets the gated body finish without pausing.
        gate(server)[1].countDown();
        String url = TestSupport.url(server, "/gate/song.mp3");
        File to = new File(dir, "song.mp3");
        downloader.onHandleIntent(job(url, to));
        idle();
        assertEquals("audio/*", accept);
        assertEquals(BIG, to.length());
        // one PROGRESS per full 2 MB chunk, then one for the rest
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), rec.actions());
        assertEquals(to.getAbsolutePath(), rec.got.get(0).getStringExtra(EXTRA_TO_PATH));
        // got index 2 is the second PROGRESS, which reports all BIG bytes out of a total of BIG.
        assertEquals(BIG, rec.got.get(2).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(BIG, rec.got.get(2).getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertEquals(url, rec.got.get(3).getStringExtra(EXTRA_FROM_URI));
        assertEquals(to.getAbsolutePath(), rec.got.get(3).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void folderTargetTakesFileNameFromUrl() {
        // The target is the folder itself, so the file name comes from the URL's last segment.
        downloader.onHandleIntent(job(TestSupport.url(server, "/music/tune.mp3"), dir));
        idle();
        File file = new File(dir, "tune.mp3");
        assertEquals(1000, file.length());
        assertEquals(file.getAbsolutePath(), rec.of(FD + "broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void failuresAreBroadcastAndLeaveNoFile() {
        File to = new File(dir, "x.mp3");
        String missing = TestSupport.url(server, "/missing");
        // An HTML response, rejected through the unacceptable MIME list.
        downloader.onHandleIntent(job(TestSupport.url(server, "/page.html"), to));
        // A path the server answers with 404.
        downloader.onHandleIntent(job(missing, to));
        // A job with no URL fails before any DOWNLOADING broadcast, hence only ERROR for it.
        downloader.onHandleIntent(job(null, to));
        idle();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), rec.actions());
        List<Intent> errors = rec.of(FD + "broadcast.ERROR");
        assertTrue(errors.get(0).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(missing, errors.get(1).getStringExtra(EXTRA_FROM_URI));
        assertEquals(TestSupport.app().getString(R.string.error_invalid_parameters),
                errors.get(2).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertFalse(to.exists());
        // Neither the target nor its .tmp partial file remains after any of the failures.
        assertFalse(new File(to.getPath() + ".tmp").exists());
    }

    @Test
    public void cancelStopsRunningTransfer() throws Exception {
        CountDownLatch[] gate = gate(server);
        String url = TestSupport.url(server, "/gate/long.mp3");
        File to = new File(dir, "long.mp3");
        // The running job carries timestamp 500. Below, cancels for another URL or with the older
        // timestamp 400 are ignored, while one with the same URL and 500 stops it.
        Intent job = job(url, to).putExtra(EXTRA_TIMESTAMP, 500L);
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Waits until all but the last 512 KB have been sent, so the transfer is under way when
        // the cancels arrive.
        assertTrue(gate[0].await(10, TimeUnit.SECONDS));
        downloader.onStartCommand(cancel(url + "?other", 600), 0, 2); // another URL
        downloader.onStartCommand(cancel(url, 400), 0, 3); // older than the running job
        idle();
        assertTrue(rec.of(FD + "broadcast.CANCELLED").isEmpty());
        downloader.onStartCommand(cancel(url, 500), 0, 4);
        // Releasing the remainder lets the worker read on, see the cancel and stop.
        gate[1].countDown();
        worker.join(10000);
        idle();
        assertFalse(worker.isAlive());
        assertEquals(url, rec.of(FD + "broadcast.CANCELLED").get(0).getStringExtra(EXTRA_FROM_URI));
        assertTrue(rec.of(FD + "broadcast.DOWNLOADED").isEmpty());
        assertFalse(to.exists());
        assertFalse(new File(to.getPath() + ".tmp").exists());
        // The worker then takes the queued cancels, which start no job.
        downloader.onHandleIntent(cancel(url + "?other", 600));
        idle();
        // A cancel handled as a job must produce no ERROR broadcast.
        assertTrue(rec.of(FD + "broadcast.ERROR").isEmpty());
    }

    private static Intent job(String url, File to) {
        Intent intent = new Intent(TestSupport.app(), FileDownloader.class)
                .putExtra(EXTRA_TO_PATH, to.getPath())
                .putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Arrays.asList("text/html")));
        // Leaving out the URL builds the invalid-parameters case.
        return url == null ? intent : intent.putExtra(EXTRA_FROM_URI, url);
    }

    /**
     * A cancel is matched by its URL and timestamp extras.
     */
    private static Intent cancel(String url, long timestamp) {
        return new Intent(FD + "action.CANCEL", null, TestSupport.app(), FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_TIMESTAMP, timestamp);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stops the IntentService's own worker, standing for a worker busy with the running job: else
     * its worker runs onHandleIntent for each cancel sent to onStartCommand.
     */
    static <T extends IntentService> T quiet(T service) throws Exception {
        // Reads IntentService's private looper field by reflection and quits it, so it depends on
        // that field name in the IntentService in use.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        ((Looper) looper.get(service)).quit();
        return service;
    }

    /**
     * Serves /gate/... as BIG bytes of audio, recording the Accept header. It sends all but the last
     * 512 KB, counts down [0] and waits for [1] before sending the rest.
     */
    static CountDownLatch[] gate(HttpServer server) {
        // Latch [0] opens once the first part is flushed; latch [1] is awaited for up to 10
        // seconds before the last 512 KB goes out.
        final CountDownLatch[] gate = {new CountDownLatch(1), new CountDownLatch(1)};
        server.createContext("/gate/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length BIG is declared up front, so a transfer stopped early has received
            // less than the declared length.
            exchange.sendResponseHeaders(200, BIG);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[BIG - (512 << 10)]);
                out.flush();
                gate[0].countDown();
                gate[1].await(10, TimeUnit.SECONDS);
                out.write(new byte[512 << 10]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the exchange is then closed without the rest of the
                // body.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        return gate;
    }

    /** Records local broadcasts of the given actions. */
    static final class Recorder extends BroadcastReceiver {
        /**
         * A copy-on-write list lets of and actions iterate while receipts are still being added.
         */
        final List<Intent> got = new CopyOnWriteArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            // An intent matches a filter only if the filter holds all of the intent's categories,
            // so this lets broadcasts carrying the default category through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(TestSupport.app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }

        List<Intent> of(String action) {
            List<Intent> matching = new ArrayList<>();
            for (Intent intent : got) if (action.equals(intent.getAction())) matching.add(intent);
            return matching;
        }

        List<String> actions() {
            List<String> names = new ArrayList<>();
            // Keeps only the text after the last dot; for example, the action ending in
            // broadcast.PROGRESS gives PROGRESS.
            for (Intent intent : got) names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            return names;
        }

        void stop() {
            LocalBroadcastManager.getInstance(TestSupport.app()).unregisterReceiver(this);
        }
    }
}
