/*
 * Tests AudioCacheService through the same intents and direct calls the app uses, checking its
 * AudioCache broadcasts, its cache entries and the files on disk. bind() builds one service per
 * test and takes the instance from its binder. A local TestServer answers the download requests
 * and is closed after each test. send starts commands on that instance, startNext hands any
 * service the app started to its own controller, and runServices drains the workers, the paused
 * AsyncTask executor and the main looper. sent() and last() then read back the broadcasts
 * Robolectric recorded.
 */
package net.mivorio.dev622020.app613952;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name; the tests build each name as P plus
     * a suffix, so these strings must change along with the service's names.
     */
    private static final String P = "net.mivorio.dev622020.app613952.";
    /**
     * Only the download test serves this path; the other tests use it only as a cache key.
     */
    private static final String TRACK = TestServer.BASE + "/music/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a second start of the same class reaches the same instance, as on a
     * device.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * AsyncTasks queued here run only when runServices calls runAll, so a test can check state
     * before any background work has run.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private TestServer server;
    /**
     * Shared by send and startNext so that every startCommand gets a new, increasing start id.
     */
    private int startId;

    @Before
    public void bind() throws IOException {
        server = new TestServer();
        // Set before the service is built, so the AsyncTasks it runs go to the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's serviceRef is the service object itself, so tests can call its methods
        // directly as well as send intents.
        cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    @After
    public void close() {
        server.close();
    }

    /** Starts AudioCacheService as the screens do: action, FROM_URI and AUTOPLAY. */
    private void send(String action, String uri, boolean autoplay) {
        // The data URI stays null and the track travels in FROM_URI; with uri null, as for
        // SAVE_CACHE and LOAD_CACHE, neither extra is set.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (uri != null)
            intent.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", autoplay);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Hands the next service the app started to its one instance, as Android does; false: none. */
    @SuppressWarnings("unchecked")
    private boolean startNext() throws Exception {
        // Takes the oldest start request the shadow application recorded; null once none is left,
        // which ends both loops in runServices.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null)
            return false;
        // The class comes from the intent's explicit component, so only requests that name their
        // service class can be handled here.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (!services.containsKey(type.getName()))
            services.put(type.getName(), Robolectric.buildService(type).create());
        services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
        return true;
    }

    /** Runs the started services on their workers and the AsyncTasks, and delivers every broadcast. */
    private void runServices() throws Exception {
        do {
            while (startNext())
                ;
            // Reads the private mServiceLooper field by reflection, a field
            // android.app.IntentService declares, so every service started here must have it;
            // idling that looper handles the intents queued for it.
            for (ServiceController<?> c : services.values())
                shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
            // AsyncTasks run after the workers, and the main looper runs last to deliver what they
            // post; any step may start more services, so the loop repeats while startNext still
            // finds one.
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (startNext());
    }

    /** The AudioCache broadcasts sent so far; a STATUS_CHANGE with its STATUS. */
    private List<String> sent() {
        List<String> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().startsWith(P + "AudioCache.broadcast.")) {
                String what = intent.getAction().substring((P + "AudioCache.broadcast.").length());
                // A STATUS_CHANGE gets its STATUS extra appended, e.g. "STATUS_CHANGE QUEUED";
                // other broadcasts keep only the suffix, e.g. "DOWNLOADED".
                list.add(what.equals("STATUS_CHANGE") ? what + " " + intent.getStringExtra(P + "extra.STATUS") : what);
            }
        return list;
    }

    /**
     * Returns the latest broadcast with exactly that suffix, or null if there is none; the scan
     * does not stop early, so a later match replaces an earlier one.
     */
    private Intent last(String what) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals(P + "AudioCache.broadcast." + what))
                found = intent;
        return found;
    }

    /** A track that is marked cached with its file at the generated path. */
    private String cachedFile(String url) throws IOException {
        String path = cache.generatePath(url);
        // The folder of the generated path may not exist yet.
        new File(path).getParentFile().mkdirs();
        // A single byte is enough, since these tests only need the file to exist.
        Files.write(new File(path).toPath(), new byte[] {7});
        cache.setPath(url, path);
        cache.setDownloaded(url, true);
        return path;
    }

    @Test
    public void downloadStoresTheTrackAndBroadcastsEachStep() throws Exception {
        // A distinct, non-zero body lets the stored file be compared byte for byte.
        byte[] audio = new byte[50000];
        Arrays.fill(audio, (byte) 3);
        server.serve("/music/track.mp3", 200, "audio/mpeg", audio);

        send("DOWNLOAD", TRACK, true);
        // Nothing has run on the workers yet, so the item is only QUEUED at this point.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(TRACK));
        runServices();

        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), sent());
        Intent done = last("DOWNLOADED");
        assertEquals(TRACK, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(cache.getPath(TRACK), done.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertTrue(cache.isCached(TRACK));
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getPath(TRACK)).toPath()));
        // Once the download is complete, the temporary file must be gone.
        assertFalse(new File(cache.getTempPath(TRACK)).exists());
    }

    @Test
    public void htmlReplyIsRefusedWithAnError() throws Exception {
        server.serve("/music/moved.mp3", "text/html; charset=utf-8", "<html>moved</html>");
        String url = TestServer.BASE + "/music/moved.mp3";

        // download() still returns true; the refusal only shows after runServices, as an ERROR
        // broadcast.
        assertTrue(cache.download(url, false, false));
        runServices();

        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR", "ERROR"), sent());
        assertEquals("Unable to download " + url + ": the server sent text/html instead of audio",
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void trackAlreadyCachedIsNotDownloadedAgain() throws Exception {
        String path = cachedFile(TRACK);

        send("DOWNLOAD", TRACK, true);

        // No service is started, so no download job exists; the reply comes straight back as
        // ALREADY_IN_CACHE, carrying the stored path and the AUTOPLAY flag.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(TRACK));
        Intent already = last("ALREADY_IN_CACHE");
        assertEquals(path, already.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(already.getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // Holds the server's reply after its first 1000 bytes, so the download is still running
        // when the cancel arrives.
        CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                cancelled.await();
                out.write(new byte[1000]);
            } catch (InterruptedException | IOException e) {
                // the client is gone
            }
        });
        slow.start();
        String url = "http://localhost:" + slow.getAddress().getPort() + "/slow.mp3";
        try {
            cache.download(url, false, false);
            startNext();
            // Waits up to about 5 s (500 × 10 ms) for the worker to report DOWNLOADING, idling the
            // main looper on each turn so work posted there can run.
            for (int i = 0; i < 500 && cache.getStatus(url) != CacheItem.CacheState.DOWNLOADING; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The cancel request is delivered by startNext before the server is released, so the
            // worker can only see the cancel after it resumes reading.
            cache.cancelDownload(url);
            startNext();
            cancelled.countDown();
            runServices();
        } finally {
            // Runs again in case the test failed early, so the server thread is not left waiting;
            // counting down a latch already at zero does nothing.
            cancelled.countDown();
            slow.stop(0);
        }

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(new File(cache.getTempPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String path = cachedFile(TRACK);
        send("DELETE", TRACK, false);
        runServices();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TRACK));
        // The entry keeps READY after the delete; only its cached flag is cleared.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(TRACK));
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));

        String gone = TestServer.BASE + "/gone.mp3";
        // Here the file is already gone before the delete.
        new File(cachedFile(gone)).delete();
        assertTrue(cache.deleteAudio(gone));
        runServices();
        assertFalse(cache.isCached(gone));
        // The first deletion gives STATUS_CHANGE READY then DELETED; the missing file adds only
        // STATUS_CHANGE READY, with no DELETED and no ERROR.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED", "STATUS_CHANGE READY"), sent());

        String stuck = TestServer.BASE + "/stuck.mp3";
        cache.setPath(stuck, cache.generatePath(stuck));
        cache.setDownloaded(stuck, true);
        // A non-empty directory at the track's path makes the deletion fail, so the entry stays
        // cached and ERROR carries the path in its message and the URL in FILE.
        new File(cache.getPath(stuck), "inside").mkdirs();
        cache.deleteAudio(stuck);
        runServices();
        assertTrue(cache.isCached(stuck));
        assertEquals("Unable to delete " + cache.getPath(stuck), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(stuck, last("ERROR").getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void saveAndLoadKeepEveryEntry() throws Exception {
        cachedFile(TRACK);
        cache.setPositionAndStatus(TRACK, 1234, CacheItem.CacheState.PAUSED);
        // Without a FILENAME extra, SAVE_CACHE and LOAD_CACHE both use the default file asserted
        // below.
        send("SAVE_CACHE", null, false);
        runServices();
        assertEquals("net.mivorio.dev622020.app613952_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Changed after the save, so the load can only pass if it restores PAUSED and position
        // 1234.
        cache.setStatus(TRACK, CacheItem.CacheState.STOPPED);
        send("LOAD_CACHE", null, false);
        runServices();
        assertEquals("net.mivorio.dev622020.app613952_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(TRACK));
        assertEquals(1234, cache.getItem(TRACK).position);
        assertTrue(cache.isCached(TRACK));
        cache.setStatus(TRACK, CacheItem.CacheState.PLAYING);
        // Status changes still broadcast after a load.
        assertEquals("STATUS_CHANGE PLAYING", sent().get(sent().size() - 1));

        try (FileOutputStream out = app.openFileOutput("broken.dat", 0)) {
            out.write("not a cache".getBytes());
        }
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        // A file that cannot be read as a cache gives an ERROR with an empty FILE, and the entries
        // in memory keep their values (still PLAYING).
        controller.withIntent(load.putExtra(P + "extra.FILENAME", "broken.dat")).startCommand(0, ++startId);
        runServices();
        assertEquals("", last("ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(TRACK));
    }

    @Test
    public void switchSavesTheFirstFileAndLoadsTheSecond() throws Exception {
        // The first switch only loads, because no file is current yet; each later switch saves the
        // current file before loading the next.
        cache.switchCache("Audio148894_cache.dat");
        runServices();
        cache.setStatus(TRACK, CacheItem.CacheState.PAUSED);

        cache.switchCache("Audio148895_cache.dat");
        runServices();
        // The entry set under the first file is absent once the second file is loaded.
        assertFalse(cache.contains(TRACK));
        cache.switchCache("Audio148894_cache.dat");
        runServices();

        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(TRACK));
        List<String> files = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().matches(".*AudioCache.broadcast.(SAVED|LOADED)"))
                files.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(P + "extra.FILENAME"));
        assertEquals(Arrays.asList("LOADED Audio148894_cache.dat", "SAVED Audio148894_cache.dat",
                "LOADED Audio148895_cache.dat", "SAVED Audio148895_cache.dat", "LOADED Audio148894_cache.dat"), files);

        controller.destroy();
        // Destroying the service starts a new request whose FILENAME is the file switched to last.
        assertEquals("Audio148894_cache.dat", shadowOf(app).getNextStartedService().getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void statusChangesAreBroadcastAndToldToTheListener() {
        List<String> heard = new ArrayList<>();
        cache.setListener((file, state) -> heard.add(file + " " + state));

        cache.setStatus(TRACK, CacheItem.CacheState.PLAYING);
        cache.setPosition(TRACK, 10);
        cache.setStatus(TRACK, CacheItem.CacheState.PLAYING);

        // Only the first setStatus is reported: the setPosition call and the repeated PLAYING
        // state add no entry and no broadcast.
        assertEquals(Arrays.asList(TRACK + " PLAYING"), heard);
        assertEquals(Arrays.asList("STATUS_CHANGE PLAYING"), sent());
        assertEquals(TRACK, last("STATUS_CHANGE").getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void mapPathsAndParcelKeepTheRules() {
        AudioCacheMap map = new AudioCacheMap();
        // The query is left out of the name, which still ends in "_track.mp3", while a different
        // folder with the same file name gives a different path.
        String path = map.generatePath(TRACK + "?session=1");
        assertEquals(map.getDirectory(), new File(path).getParent());
        assertTrue(path.endsWith("_track.mp3"));
        assertNotEquals(path, map.generatePath(TestServer.BASE + "/other/track.mp3?session=1"));
        // An unknown URL has an empty temporary path and status NONE; once a path is set, the
        // temporary path is that path plus ".part".
        assertEquals("", map.getTempPath(TRACK));
        assertEquals(CacheItem.CacheState.NONE, map.getStatus(TRACK));
        assertFalse(map.contains(TRACK));

        map.setPath(TRACK, path);
        map.setDownloaded(TRACK, true);
        map.setPositionAndStatus(TRACK, 42, CacheItem.CacheState.STREAMING);
        // "b" has only a status set, so after the copy it must remain uncached and have an empty
        // path.
        map.setStatus("b", CacheItem.CacheState.ERROR);
        assertEquals(path + ".part", map.getTempPath(TRACK));
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        parcel = Parcel.obtain();
        // The bytes go through a new parcel, so the copy cannot read from the original's memory;
        // setDataPosition(0) rewinds it before reading.
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        CacheItem item = copy.getItem(TRACK);
        assertEquals(Arrays.asList(true, CacheItem.CacheState.STREAMING, path, 42),
                Arrays.asList(item.cached, item.state, item.path, item.position));
        assertEquals(CacheItem.CacheState.ERROR, copy.getStatus("b"));
        assertFalse(copy.isCached("b"));
        assertEquals("", copy.getPath("b"));
    }
}
