/*
 * Runs each of the six IntentService playlist managers through the LOAD, EXPAND, SAVE and CANCEL
 * intents its screen sends, then checks the broadcasts, the STATUS value in shared preferences,
 * the static current playlist and the saved JSON file. The parameterized runner makes one instance
 * per row, and the screen name picks the action prefix, the resource arrays, the file name and the
 * served M3U path. Before each test a TestServer serves the screen's M3U. Afterwards the server is
 * closed and the static current playlist is cleared, so no state reaches the next case.
 */
package net.mivorio.dev622020.app613952;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The six playlist managers, each started with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Package prefix; actions add the screen name after it, while extras under EXTRA do not.
     */
    private static final String P = "net.mivorio.dev622020.app613952.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Two track lines, a relative path and an absolute http URL; the #EXTM3U header, the #EXTINF
     * line, the blank line and the "# a comment" line are not tracks, so an expanded entry must
     * yield exactly the two URIs asserted below.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:61,First\n/audio/one.wav\n\n# a comment\nhttp://localhost:8089/audio/two.wav\n";

    /**
     * Names each run by its screen, the first column.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"Audio148894", Audio148894_PlaylistManager.class}, {"Audio148895", Audio148895_PlaylistManager.class},
                {"Audio148896", Audio148896_PlaylistManager.class}, {"Audio148897", Audio148897_PlaylistManager.class},
                {"Audio148898", Audio148898_PlaylistManager.class}, {"Audio148899", Audio148899_PlaylistManager.class}});
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    /**
     * For example, "Audio148894" gives "Audio148894_playlist.json" in the app's files directory.
     */
    private final String file;
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;

    public PlaylistManagersTest(String screen, Class<? extends IntentService> manager) {
        this.screen = screen;
        this.manager = manager;
        this.file = screen + "_playlist.json";
    }

    @Before
    public void serve() throws Exception {
        // Each track typed "playlist" is expected to expand into this file's entries.
        server = new TestServer().serve("/playlists/" + screen + ".m3u", "audio/x-mpegurl", M3U);
    }

    @After
    public void stop() throws Exception {
        server.close();
        // Clears the static current playlist that the manager keeps across service instances.
        setCurrent(null);
    }

    @Test
    public void expandSavesTheListThatLoadReadsBack() throws Exception {
        // EXPAND works on the current playlist, so a template must be set first; without one it
        // answers ERROR_EXPANDING, as the error test shows.
        setCurrent(template());

        // SAVE_AFTER_EXPANDING is true, so the manager broadcasts PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        run(expand(true));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(screen + "/playlist", broadcast(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("SAVED", status());
        Playlist expanded = current();
        assertEquals(screen, expanded.folder);
        List<String> expected = new ArrayList<>();
        String[] files = array("files");
        String[] types = array("types");
        // Builds the expected URIs from the screen's arrays: a row typed "playlist" becomes the
        // two M3U tracks and any other row keeps its file entry, so a row of files [x] and types
        // [playlist] expands to [BASE/audio/one.wav, BASE/audio/two.wav].
        for (int i = 0; i < files.length; i++) {
            expected.addAll("playlist".equals(types[i])
                    ? Arrays.asList(TestServer.BASE + "/audio/one.wav", TestServer.BASE + "/audio/two.wav")
                    : Arrays.asList(files[i]));
        }
        assertEquals(expected, uris(expanded));
        assertTrue(new File(app.getFilesDir(), file).exists());

        // Clears the playlist so only LOAD can refill it; the saved file is seconds old, well
        // within the one-day (86,400,000 ms) limit, so the status is FRESH.
        setCurrent(null);
        run(load(86400000L));

        // The broadcast list keeps growing across runs, so LOAD's broadcast is the third, after
        // the two from EXPAND.
        assertEquals("PLAYLIST_LOADED", broadcasts().get(2));
        assertEquals(file, broadcast(2).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("FRESH", status());
        assertEquals(expected, uris(current()));
        assertTrue(current().isSameContent(expanded));
    }

    @Test
    public void loadTellsMissingAndStaleFilesApart() throws Exception {
        // No file exists yet, so LOAD reports NOT_FOUND.
        run(load(86400000L));
        assertEquals("NOT_FOUND", status());

        setCurrent(template());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", file));
        assertEquals("SAVED", status());
        File saved = new File(app.getFilesDir(), file);
        // Rewrites the saved timestamp to two days ago, so under a one-day maximum age the file
        // counts as stale.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        setCurrent(null);
        run(load(86400000L));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("NOT_FOUND", broadcast(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", broadcast(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", status());
        // A stale file does not become the current playlist.
        assertNull(current());
    }

    @Test
    public void emptyFileNamesAndAMissingTemplateAreErrors() throws Exception {
        // Three failures in one service: LOAD with an empty file name, EXPAND with no template
        // set, and SAVE with an empty file name; each answers ERROR, and STATUS keeps the last
        // one.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""), intent("EXPAND"),
                intent("SAVE").putExtra(EXTRA + "FILENAME", ""));

        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), broadcasts());
        assertEquals("ERROR_LOADING", broadcast(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_EXPANDING", broadcast(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", broadcast(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", status());
    }

    @Test
    public void cancelEndsTheJobsQueuedBehindIt() throws Exception {
        setCurrent(template());

        // CANCEL is queued first and LOAD and EXPAND behind it; the worker stops itself, both
        // later jobs answer CANCELLED_*, and no file is written even though EXPAND asked to save.
        IntentService service = run(intent("CANCEL"), load(0), expand(true));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts());
        assertEquals("CANCELLED_LOADING", broadcast(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcast(1).getStringExtra(EXTRA + "STATUS"));
        // The cancelled EXPAND still carries the template's id.
        assertEquals(screen + "/playlist", broadcast(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("CANCELLED_EXPANDING", status());
        assertFalse(new File(app.getFilesDir(), file).exists());
    }

    @Test
    public void destroyCancelsAnExpansionAboutToStart() throws Exception {
        // The service is created but given no intent, so its worker handles nothing.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        // The worker has made its expander (EXPAND) and not yet started it when Android destroys the service.
        Playlist.PlaylistExpander pending = new Playlist.PlaylistExpander(screen + "/playlist", null);
        // Puts the pending expander into every field the manager declares with that type, whatever
        // the field is named.
        for (Field field : manager.getDeclaredFields()) {
            if (field.getType() == Playlist.PlaylistExpander.class) {
                field.setAccessible(true);
                field.set(controller.get(), pending);
            }
        }
        controller.destroy();

        // Once destroy() has run, the pending expander must build null even when given the
        // screen's real arrays.
        assertNull(pending.expand(array("files"), array("titles"), array("descriptions"), array("types")).build());
    }

    /** The empty playlist a screen hands over before EXPAND. */
    private Playlist template() {
        // The id "screen/playlist" is what PLAYLIST_ID broadcasts echo back.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = screen + "/playlist";
        expander.loadSource = Playlist.LoadSource.AUTOMATIC;
        return expander.build();
    }

    private Intent intent(String action) {
        // Explicit intent for the manager class, with the screen-specific action prefix.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS bounds how old the saved file may be; the cancel test passes 0.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(boolean save) {
        Intent intent = intent("EXPAND").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        for (String name : new String[] {"files", "titles", "descriptions", "types"}) {
            // Maps the array names to extra keys: files to FILES_RES_ID, types to
            // TRACK_TYPES_RES_ID, and so on; resource names look like "Audio148894_track_files".
            String key = name.equals("types") ? "TRACK_TYPES" : name.toUpperCase();
            intent.putExtra(EXTRA + key + "_RES_ID", app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName()));
        }
        return intent;
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName()));
    }

    /** Starts one service with the intents, as Android does, and waits until its worker is idle. */
    private IntentService run(Intent... intents) throws Exception {
        // Needs at least one intent, since the service is built with intents[0]; each intent is
        // then started with startId 1, 2, and so on, before the worker runs any of them.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // IntentService keeps its worker looper in the private mServiceLooper field; idling it
        // handles the queued intents in start order.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(controller.get())).idle();
        return controller.get();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast must carry this screen's prefix; only the part after the last dot is
            // kept, so "...broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            assertTrue(intent.getAction().startsWith(P + screen + ".PlaylistManager.broadcast."));
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private Intent broadcast(int index) {
        return shadowOf(app).getBroadcastIntents().get(index);
    }

    private String status() {
        // Mode 0 is MODE_PRIVATE; the preference file is named after the screen's manager.
        return app.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private Playlist current() throws Exception {
        // The getter is static, hence invoke(null).
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        Method set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.invoke(null, playlist);
    }

    /**
     * Collects the uri of each item in playlist order.
     */
    static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }
}
