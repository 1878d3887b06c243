/*
 * Runs the same user-level checks against each of six playlist activities under Robolectric's
 * parameterized runner, one run per Screen descriptor from screens(). Before each test, serve()
 * starts a fresh TestServer, gives every media source a fixed 5000 ms duration and mounts external
 * storage; close() stops the server afterwards. Each test calls open() first, because every view,
 * menu and dialog helper reads the screen field it sets. The helpers act the way a user does
 * (tapping rows, clicking views, driving toolbar and context menus, pressing dialog buttons) and
 * then read back what is shown: rows, texts, toasts, dialogs, preferences, started intents and the
 * player and cache services. Most actions end with Launcher.run() so that the assertions see the
 * state after queued work has finished.
 */
package net.mivorio.dev622020.app613952;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist screens, each started from the launcher and used as a user uses it (JOBS.md 1), with
 * the test server for the network and Robolectric's media info for the player. A screen is one
 * entry of screens(): its class, launcher title and number, and what it shows where the screens
 * differ; a difference that changes a step is a small branch on its descriptor.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaylistScreenTest {
    /**
     * Package prefix; pref() adds "AudioActivity" to it to name the preferences file that the
     * repeat and playlist modes are read from, and that name does not depend on the screen's
     * number.
     */
    private static final String P = "net.mivorio.dev622020.app613952.";

    /** A playlist screen, and what it shows where the screens really differ (JOBS.md 16). */
    static final class Screen {
        /**
         * open() checks the launched activity against this class, and toString() uses its simple
         * name to label each run.
         */
        final Class<? extends Activity> type;
        /** Its launcher row. */
        final String title;
        /** Names its resources, preferences and files: Audio{number}_... */
        final String number;
        /** Its track-info dialogs as info() reads them: the stream, the asset, the remote file, a stream whose page can't be read. */
        String streamInfo, assetInfo, remoteInfo, badStreamInfo;
        /** What sharing the remote file's row sends. */
        String remoteShare;
        /** A row's Pause acts on what plays from any playable row (94), not only from the current track's. */
        boolean pausesFromAnyRow;
        /** A remote file that can't be read closes the track info (96), not shows its title. */
        boolean closesUnreadableInfo;

        /**
         * Sets only the identity fields; the info strings, share text and flags stay null or false
         * until the chained setters below fill them, and each setter returns this so an entry in
         * screens() is a single expression.
         */
        Screen(Class<? extends Activity> type, String title, String number) {
            this.type = type;
            this.title = title;
            this.number = number;
        }

        /**
         * The argument order matches the order in which trackInfoOfAStreamAnAssetAndARemoteFile
         * collects its results: rows 0, 1 and 2, then row 0 again after the stream's page is
         * served as down.
         */
        Screen info(String stream, String asset, String remote, String badStream) {
            streamInfo = stream;
            assetInfo = asset;
            remoteInfo = remote;
            badStreamInfo = badStream;
            return this;
        }

        /**
         * Compared with the text that choosing Share on row 2 sends.
         */
        Screen shares(String remote) {
            remoteShare = remote;
            return this;
        }

        /**
         * Flags default to false; only rowMenuPlaysPausesStopsAndRewinds branches on this one.
         */
        Screen pausesFromAnyRow() {
            pausesFromAnyRow = true;
            return this;
        }

        /**
         * Only trackInfoOfAnUnreadableFile branches on this one.
         */
        Screen closesUnreadableInfo() {
            closesUnreadableInfo = true;
            return this;
        }

        /**
         * The Parameters name pattern "{0}" prints this, so a run is labelled, for example,
         * Audio148894.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * Each Object[] holds one Screen, which is passed to the constructor, so every test runs six
     * times. The info strings show how the screens lay out metadata that is read from a file. Some
     * put it in the title section after a blank line ("Tone A (440 Hz)\n\nTone"). Others fill the
     * year or artist sections, so for 148895 info() gives "Tone B (494 Hz) | 2020 | …".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {new Screen(Audio148894.class, "Playlist 148894", "148894").info(
                        "Radio 148894\n\nBand - Song | The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                                + "Maximum listeners: 100\nBitrate: 128 kbit/s | The live stream of screen 148894.",
                        "Tone A (440 Hz)\n\nTone | A half-second 440 Hz tone packaged with the app.",
                        "Remote tone A\n\nRemote tone | A tone downloaded from the server.",
                        "Radio 148894 | The live stream of screen 148894.")
                        .shares("Listening to Remote tone A").pausesFromAnyRow()},
                {new Screen(Audio148895.class, "Playlist 148895", "148895").info(
                        "Radio 148895\n\nBand - Song | The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                                + "Maximum listeners: 100\nBitrate: 128 kbit/s | The live stream of screen 148895.",
                        "Tone B (494 Hz) | 2020 | A half-second 494 Hz tone packaged with the app.",
                        "Remote tone B | Band | A tone downloaded from the server.",
                        "No track info for Radio 148895")
                        .shares("Listening to Remote tone B")},
                {new Screen(Audio148896.class, "Playlist 148896", "148896").info(
                        "Radio 148896\n\nBand - Song | The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                                + "Maximum listeners: 100\nBitrate: 128 kbit/s | The live stream of screen 148896.",
                        "Tone C (523 Hz)\n\nTone | A half-second 523 Hz tone packaged with the app.",
                        "Remote tone C\n\nRemote tone | A tone downloaded from the server.",
                        "Radio 148896 | The live stream of screen 148896.")
                        .shares("Listening to Remote tone C").closesUnreadableInfo()},
                {new Screen(Audio148897.class, "Playlist 148897", "148897").info(
                        "Radio 148897\n\nBand - Song | The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                                + "Maximum listeners: 100\nBitrate: 128 kbit/s | The live stream of screen 148897.",
                        "Tone | 2020 | A half-second 587 Hz tone packaged with the app.",
                        "Remote tone | Band | A tone downloaded from the server.",
                        "Radio 148897 | The live stream of screen 148897.")
                        .shares("Listening to Remote tone D (remote.wav) " + TestServer.BASE + "/audio/Audio148897/remote.wav")},
                {new Screen(Audio148898.class, "Playlist 148898", "148898").info(
                        "Radio 148898\n\nBand - Song | The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                                + "Maximum listeners: 100\nBitrate: 128 kbit/s | The live stream of screen 148898.",
                        "Tone E (659 Hz)\n\nTone | A half-second 659 Hz tone packaged with the app.",
                        "Remote tone E\n\nRemote tone | A tone downloaded from the server.",
                        "Radio 148898 | The live stream of screen 148898.")
                        .shares("Listening to Remote tone E http://localhost:8089/audio/Audio148898/remote.wav")},
                {new Screen(Audio148899.class, "Playlist 148899", "148899").info(
                        "Radio 148899\n\nBand - Song | The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                                + "Maximum listeners: 100\nBitrate: 128 kbit/s | The live stream of screen 148899.",
                        "Tone F (698 Hz)\n\nTone | A half-second 698 Hz tone packaged with the app.",
                        "Remote tone F\n\nRemote tone | A tone downloaded from the server.",
                        "Radio 148899 | The live stream of screen 148899.")
                        .shares("Listening to Remote tone F").closesUnreadableInfo()},
        });
    }

    /**
     * s is fixed for the run. screen is set by open() and replaced after each recreation in
     * rotationKeepsTheOpenTrackInfo.
     */
    private final Screen s;
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private Activity screen;

    public PlaylistScreenTest(Screen s) {
        this.s = s;
    }

    @Before
    public void serve() throws Exception {
        // A new server for every test, which close() stops, so content a test serves does not leak
        // into the next one.
        server = new TestServer().serveApp();
        // Every data source reports 5000 ms and a preparation delay of 0, so playback starts at
        // once; tappingARowPlaysIt reads the 5000 back as the seek bar's maximum and as "0:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The default state; the refusal test unmounts the storage for one step and then mounts it
        // again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void close() {
        server.close();
    }

    /** Taps the screen's launcher row and lets the app settle. */
    private void open() throws Exception {
        // Starts the launcher, taps the row that bears the screen's title, and takes the activity
        // that tap opened.
        screen = Launcher.open(Launcher.tap(Launcher.start(), s.title));
        // Fails here when the title opens some other screen class, before any later assertion
        // could mislead.
        assertTrue(s.type.isInstance(screen));
        Launcher.run();
    }

    /**
     * Reads the string array named Audio{number}_track_{name}, for example
     * Audio148894_track_titles. The titles, files, types and descriptions arrays are indexed in
     * parallel, so entry i of each describes resource row i. getIdentifier returns 0 when no such
     * array exists, and getStringArray then throws.
     */
    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                "Audio" + s.number + "_track_" + name, "array", app.getPackageName()));
    }

    private boolean expandable() {
        // True when any resource row has the type "playlist", meaning the screen fetches a remote
        // m3u; the refresh and saved-playlist checks depend on this.
        return Arrays.asList(array("types")).contains("playlist");
    }

    /** The rows' titles, a remote playlist's entry standing for the tracks it lists. */
    private List<String> tracks(String... listed) {
        List<String> titles = new ArrayList<>();
        // A "playlist" row is replaced by the titles passed in, while any other row keeps its own
        // title. For example, types {"stream", "playlist"} with listed "A" and "B" gives
        // [titles[0], "A", "B"].
        for (int i = 0; i < array("files").length; i++) {
            titles.addAll(array("types")[i].equals("playlist") ? Arrays.asList(listed) : Arrays.asList(array("titles")[i]));
        }
        return titles;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Counts only the children that are laid out, so comparing with tracks() relies on every
        // row fitting on the h1000dp screen that the class configures.
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    private boolean marked(int row) {
        // The child index serves as the row number, which matches the adapter position only while
        // the list is not scrolled.
        return list().getChildAt(row).findViewById(R.id.row_playing).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        // Both click and tap run Launcher.run() afterwards, so the next assertion sees the state
        // after the player's callbacks.
        screen.findViewById(id).performClick();
        Launcher.run();
    }

    private void tap(int row) throws Exception {
        list().getChildAt(row).performClick();
        Launcher.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Menu menu() {
        // The toolbar's own menu is used instead of the activity's options menu, so both the
        // actions and the checks go through what the toolbar shows.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        Launcher.run();
    }

    /** Whether the options menu, built anew, ticks the item. */
    private boolean checked(int id) {
        // Invalidating only posts the rebuild; idling the main looper runs it, so the checks on
        // menu items reflect the mode that was just saved.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return menu().findItem(id).isChecked();
    }

    private String pref(String key) {
        // Returns null when the key was never written; after the failed fetch this proves that
        // choosing a repeat mode saved nothing.
        return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Long-presses row and picks item from the context menu that opens (a dialog listing the
     * items); with no item it closes the menu. Returns the items offered.
     */
    private List<String> contextMenu(int row, String item) {
        // Robolectric shows the row's context menu as a dialog; idling lets it be created before
        // getLatestDialog reads it.
        list().getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        // contextMenu itself never runs Launcher.run(). choose() adds that, while trackInfo tests
        // call contextMenu directly so that the "Getting track info…" progress dialog can be seen
        // before the lookup runs.
        if (item == null) {
            menu.dismiss();
        } else {
            // The assertion message names the item and the row, and it fails before clickOnItem
            // could be passed index -1.
            assertTrue(item + " is offered for row " + row, items.contains(item));
            shadowOf(menu).clickOnItem(items.indexOf(item));
        }
        return items;
    }

    private List<String> items(int row) {
        return contextMenu(row, null);
    }

    private void choose(int row, String item) throws Exception {
        contextMenu(row, item);
        Launcher.run();
    }

    private String message() {
        // Reads the body of the latest dialog; the permission tests use it to tell the
        // write-settings rationale from the storage rationale.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The shown sections of the track-info dialog, joined by " | "; the toast shown instead of one. */
    private String info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A ProgressDialog that is still the latest dialog means no info dialog replaced it, so
        // the screen's answer was a toast, such as "No track info for Radio 148895".
        if (dialog instanceof ProgressDialog) return ShadowToast.getTextOfLatestToast();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        // Fixed section order: title, artist, album, year, stream status, description. Hidden
        // sections are skipped, which is why the asset of 148895 reads "title | year |
        // description".
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) texts.add(view.getText().toString());
        }
        return String.join(" | ", texts);
    }

    /**
     * Closes the track-info dialog. Android prepares a managed dialog at each showDialog, Robolectric
     * only when it creates one, so the test drops it too.
     */
    private void closeInfo() throws Exception {
        button(DialogInterface.BUTTON_POSITIVE);
        screen.removeDialog(2);
    }

    private void button(int which) throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Launcher.run();
    }

    private AudioService player() {
        // The AudioService the screen plays through, as Launcher tracks it.
        return Launcher.service(AudioService.class).get();
    }

    private AudioCacheService cache() {
        return Launcher.service(AudioCacheService.class).get();
    }

    private String shared() {
        // Takes the next started activity and consumes it, so each share is read once. If nothing
        // was started, this throws a NullPointerException and the test fails.
        return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsItsTracksUnderItsTitle() throws Exception {
        open();

        // The toolbar title equals the launcher row's title.
        assertEquals(s.title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // Where the playlist entry would be, the list shows the tracks the server's m3u lists,
        // here "Listed tone".
        assertEquals(tracks("Listed tone"), rows());
        // Before anything plays, no row carries the playing mark.
        assertFalse(marked(0));
        // Only screens with a remote playlist write the fetched list to
        // Audio{number}_playlist.json in the files directory.
        assertEquals(expandable(), new File(app.getFilesDir(), "Audio" + s.number + "_playlist.json").exists());
    }

    @Test
    public void refreshFetchesTheRemotePlaylistAgain() throws Exception {
        String m3u = "/playlists/Audio" + s.number + ".m3u";
        // Served as 404 before open(), so the first fetch fails.
        server.serve(m3u, 404, "text/plain", new byte[0]);
        open();
        // A screen without a remote playlist offers no refresh item, and the test stops there.
        if (!expandable()) {
            assertNull(menu().findItem(R.id.refresh));
            return;
        }
        // The fetch failed: an empty list, no spinner left turning, nothing to skip to or repeat.
        assertEquals(0, list().getChildCount());
        // A null action view means the refresh item is not showing a spinner.
        assertNull(menu().findItem(R.id.refresh).getActionView());
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertNull(pref("REPEAT_MODE"));

        // A two-entry m3u now replaces the 404.
        server.serve(m3u, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,New one\none.wav\n#EXTINF:1,New two\ntwo.wav\n");
        // Performed without Launcher.run(), so the pending fetch can be caught with its spinner
        // showing.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        Launcher.run();

        // Only the playlist entry's titles change, and the rows from resources stay as they were.
        assertEquals(tracks("New one", "New two"), rows());
        assertNull(menu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        open();
        tap(1);

        assertTrue(player().isPlaying());
        assertEquals(array("titles")[1], text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The 5000 ms comes from the media-info provider set in serve().
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(marked(1));
        // Advancing the main looper's clock by 1000 ms lets the screen's position update run,
        // moving the current time to "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));

        // A row without a position (one being removed) plays nothing and keeps the current track.
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(RecyclerView.NO_POSITION);
        // No service was started by the click without a position, and the current index stays at
        // row 1.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        open();
        tap(1);

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Half a second into the pause, the current-time text is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));

        // Next from row 1 moves to row 2, resumes playback and shows the time again.
        click(R.id.next);
        assertEquals(array("titles")[2], text(R.id.track_title));
        assertTrue(shown(R.id.time_current) && player().isPlaying() && marked(2));
        click(R.id.prev);
        assertEquals(array("titles")[1], text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(player().isStopped());
        // After Stop, the position text goes back to "0:00" and Play is shown.
        assertTrue(shown(R.id.play) && "0:00".equals(text(R.id.time_current)));

        // While the service plays another screen's list, only this list's current row moves.
        Playlist other = new Playlist.PlaylistExpander("Other/playlist", "Other").expand(
                new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build();
        player().setPlaylist(other);
        // Next then moves only this list's mark to row 2; the service keeps the other playlist and
        // is not started again.
        click(R.id.next);
        assertTrue(marked(2));
        assertEquals(other, player().getPlaylist());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void shuffleButtonAndMenu() throws Exception {
        open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The accent colour applied with SRC_IN is how the indicator shows that shuffle is on.
        PorterDuffColorFilter active = new PorterDuffColorFilter(AccentColors.getAccentColor(screen), PorterDuff.Mode.SRC_IN);
        assertFalse(active.equals(shuffle.getColorFilter()));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(active, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertFalse(active.equals(shuffle.getColorFilter()));

        // The toasts are cleared, so a null latest toast proves that the menu path toasts nothing.
        ShadowToast.reset();
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        // Choosing from the menu also switches the player's playlist mode, not only the saved
        // preference.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(checked(R.id.shuffle_mode_on));
    }

    @Test
    public void repeatButtonAndMenu() throws Exception {
        open();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);

        // Starting with no saved mode, three clicks cycle through ONE_TRACK, ALL_TRACKS and OFF.
        // OFF and ALL_TRACKS share an icon, so the icon alone cannot tell those two apart.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], pref("REPEAT_MODE"));
            assertEquals(Playlist.RepeatMode.valueOf(modes[i]), player().getRepeatMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(checked(R.id.repeat_mode_single));
    }

    @Test
    public void rowMenuPlaysPausesStopsAndRewinds() throws Exception {
        open();
        choose(1, "Play");
        assertTrue(player().isPlaying() && marked(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Reset after a second of playback brings the position back under 100 ms.
        choose(1, "Reset position");
        assertTrue(player().getPosition() < 100);

        // Screens that pause from any row offer Pause on row 2 while row 1 plays; the others offer
        // it only on the current track's row.
        if (s.pausesFromAnyRow) {
            choose(2, "Pause");
        } else {
            assertFalse(items(2).contains("Pause"));
            choose(1, "Pause");
        }
        assertTrue(player().isPaused());
        choose(1, "Stop");
        assertTrue(player().isStopped());
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNone() throws Exception {
        open();
        tap(1);
        // Even with row 1 playing, the item only shows the toast.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysAndARow() throws Exception {
        open();
        menu(R.id.share);
        // With nothing played yet, the share names the app.
        assertEquals("Listening to " + app.getString(R.string.app_name), shared());

        tap(0);
        menu(R.id.share);
        // After row 0 plays, the share adds that row's file to its title.
        assertEquals("Listening to " + array("titles")[0] + " " + array("files")[0], shared());
        choose(2, "Share");
        assertEquals(s.remoteShare, shared());

        // A row that is gone by the time its item is picked.
        RoboMenuItem gone = new RoboMenuItem(tracks("Listed tone").size());
        gone.setGroupId(4);
        // The screen still reports the item as handled, toasts, and starts no share.
        assertTrue(screen.onContextItemSelected(gone));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void trackInfoOfAStreamAnAssetAndARemoteFile() throws Exception {
        // Descriptors become "asset@offset" keys, so the source built here for row 1's asset
        // matches the one the screen builds when it reads the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio" + s.number + "/" + array("files")[1]);
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The remote file's metadata is keyed by its path string, not by a descriptor.
        ShadowMediaMetadataRetriever.addMetadata(array("files")[2], MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote tone");
        ShadowMediaMetadataRetriever.addMetadata(array("files")[2], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        open();

        List<String> infos = new ArrayList<>();
        for (int row = 0; row < 3; row++) {
            contextMenu(row, "Track info");
            // The progress message is checked before Launcher.run() lets the lookup finish.
            assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
            Launcher.run();
            infos.add(info());
            closeInfo();
        }
        // Replaces the stream's page with one lacking the status figures, which gives the
        // bad-stream result on the fourth lookup.
        server.serve("/7.html", "text/html", "<html><body>Server is down</body></html>");
        choose(0, "Track info");
        infos.add(info());
        assertEquals(Arrays.asList(s.streamInfo, s.assetInfo, s.remoteInfo, s.badStreamInfo), infos);
    }

    @Test
    public void trackInfoOfAnUnreadableFile() throws Exception {
        // The retriever throws for row 2's source, standing for a file that cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(array("files")[2]), new IllegalArgumentException("unreadable"));
        open();
        choose(2, "Track info");

        if (s.closesUnreadableInfo) {
            // The progress dialog is dropped (Android dismisses it then) and no info dialog opens.
            assertNull(shadowOf(screen).getDialogById(3));
            assertNull(shadowOf(screen).getDialogById(2));
        } else {
            // Without read metadata, only the resource title and description show.
            assertEquals(array("titles")[2] + " | " + array("descriptions")[2], info());
        }
    }

    @Test
    public void rotationKeepsTheOpenTrackInfo() throws Exception {
        open();
        choose(0, "Track info");
        String shown = info();

        // Recreating builds a new activity, so screen must be fetched again.
        Launcher.screen.recreate();
        screen = Launcher.screen.get();
        Launcher.run();
        // Android's Activity shows its managed dialogs again after a recreation (onCreateDialog,
        // onPrepareDialog, show); Robolectric's keeps them itself, so the test does that step.
        screen.showDialog(2);

        // The same sections as before the rotation, and the list is rebuilt with the same rows.
        assertEquals(shown, info());
        assertEquals(tracks("Listed tone"), rows());
        button(DialogInterface.BUTTON_POSITIVE);
        Bundle saved = new Bundle();
        Launcher.screen.saveInstanceState(saved);
        // Once the dialog is closed, the saved state no longer asks for it to be shown again.
        assertFalse(saved.getBoolean("ShowingTrackInfo"));

        // Turned while an asset's info is read, before the list is back: the lookup ends.
        contextMenu(1, "Track info");
        Launcher.screen.recreate();
        screen = Launcher.screen.get();
        // Shows the progress dialog again, as Android would for the managed dialog after
        // recreation.
        screen.showDialog(3);
        Launcher.run();
        // The pending lookup drops the progress dialog instead of leaving it open.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** Whether the app may write the system settings (the user's choice in the system screen). */
    private void canWriteSettings(boolean allowed) {
        // Sets the write-settings app-op for this app's uid and package; MODE_ERRORED stands for a
        // user who has not allowed it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String sound(String name) {
        // Null until the screen writes the setting.
        return Settings.System.getString(app.getContentResolver(), name);
    }

    /** The user grants the storage request, and Android hands the answer to the screen. */
    private void grantStorage(int requestCode) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Builds the result intent with the framework's extras for permission names and results.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
        // Calls Activity's non-public dispatchRequestPermissionsResult through reflection, so the
        // screen's onRequestPermissionsResult receives the request code as it would on a device.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        Launcher.run();
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
        canWriteSettings(false);
        open();

        choose(1, "Set as ringtone");
        // Without write-settings access, the screen first shows its rationale dialog.
        assertEquals(app.getString(R.string.write_settings_permission_request), message());
        button(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system's manage-write-settings screen for this package,
        // asking for a result with request code 50.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        canWriteSettings(true);
        // On returning with write access allowed, the screen goes on to request storage with code
        // 1, and the ringtone stays unset until that request is answered.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        assertEquals(1, storage.requestCode);
        assertNull(sound(Settings.System.RINGTONE));

        grantStorage(1);
        // Granting storage completes the request that was held back, and the ringtone gets set.
        assertNotNull(sound(Settings.System.RINGTONE));

        // Storage taken back: the rationale comes first, then the request for the notification.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(1, "Set as notification sound");
        assertEquals(app.getString(R.string.file_save_permission_request), message());
        button(DialogInterface.BUTTON_POSITIVE);
        // The notification-sound path requests storage with code 2 instead of 1.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        grantStorage(2);
        assertNotNull(sound(Settings.System.NOTIFICATION_SOUND));

        // With both accesses held, the alarm sound is set directly with no dialog.
        choose(2, "Set as alarm sound");
        assertNotNull(sound(Settings.System.ALARM_ALERT));
    }

    @Test
    public void refusesStreamsMissingStorageDeclinedSettingsAndRingtonesWithoutAPhone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();

        choose(0, "Set as ringtone");
        // Row 0 is the live stream, which is refused before any permission step.
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(1, "Set as alarm sound");
        // Unmounted storage is refused with a toast and then mounted again for the remaining
        // steps.
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        canWriteSettings(false);
        choose(1, "Set as notification sound");
        // Declining the write-settings rationale opens no settings screen.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With no phone, the ringtone item disappears from the row's menu.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(items(1).contains("Set as ringtone"));
        // None of the refused paths wrote any sound setting.
        assertNull(sound(Settings.System.RINGTONE));
        assertNull(sound(Settings.System.ALARM_ALERT));
        assertNull(sound(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void downloadsARemoteFileToTheCacheAndDeletesIt() throws Exception {
        open();
        String remote = array("files")[2];
        // Only the remote row offers the download, and Delete is offered only once its file is
        // cached.
        assertFalse(items(0).contains("Download to the cache"));
        assertFalse(items(1).contains("Download to the cache"));
        assertFalse(items(2).contains("Delete from the cache"));

        choose(2, "Download to the cache");
        assertTrue(cache().isCached(remote));
        // The cache service's path for the file points at a file that exists on disk.
        File file = new File(cache().getPath(remote));
        assertTrue(file.exists());

        choose(2, "Delete from the cache");
        assertFalse(cache().isCached(remote));
        // Deleting clears both the cache entry and the file.
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheRemoteFileFromTheCache() throws Exception {
        open();
        choose(2, "Download and play");

        assertTrue(cache().isCached(array("files")[2]));
        assertTrue(player().isPlaying() && marked(2));
        assertEquals(array("titles")[2], text(R.id.track_title));
        // Playing from the cache means the player is not streaming.
        assertFalse(player().isStreaming());
    }

    /** Downloads the remote file, plays it for 3 s, pauses it there and plays row 1 instead. */
    private void leaveTheCachedTrackPausedAt3s() throws Exception {
        open();
        choose(2, "Download to the cache");
        tap(2);
        // Three seconds of playback are simulated on the main looper before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        click(R.id.pause);
        // Playing row 1 leaves row 2 paused at 3000 ms.
        tap(1);
    }

    @Test
    public void aCachedTrackGoesOnFromWhereItWasPaused() throws Exception {
        leaveTheCachedTrackPausedAt3s();
        tap(2);
        assertTrue(player().isPlaying());
        // The position is checked within 100 ms.
        assertEquals(3000, player().getPosition(), 100);
    }

    @Test
    public void resetPositionStartsACachedTrackAtZero() throws Exception {
        leaveTheCachedTrackPausedAt3s();
        // Resetting the position while another row plays clears the saved 3000 ms.
        choose(2, "Reset position");
        tap(2);
        assertTrue(player().isPlaying());
        assertEquals(0, player().getPosition(), 100);
    }

    @Test
    public void restartKeepsTheListAndBringsTheCacheUpToDate() throws Exception {
        open();
        tap(2);
        // Taking the screen through pause and stop saves the current row.
        Launcher.screen.pause().stop();
        Launcher.run();
        // The current row is saved in the activity's own preferences, separate from the shared
        // modes file.
        assertEquals(2, screen.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
        // Meanwhile the remote playlist changes, and a cached file is lost.
        server.serve("/playlists/Audio" + s.number + ".m3u", "audio/x-mpegurl", "#EXTM3U\nnew.wav\n");
        String remote = array("files")[2];
        // Marks the file as downloaded at a path that does not exist.
        cache().setPath(remote, new File(app.getCacheDir(), "lost.wav").getPath());
        cache().setDownloaded(remote, true);

        Launcher.screen.restart().start().resume();
        Launcher.run();

        // The restarted screen keeps its earlier rows rather than showing the new m3u.
        assertEquals(tracks("Listed tone"), rows());
        // The lost file's entry is no longer cached and falls back to streaming.
        assertFalse(cache().getItem(remote).cached);
        assertEquals(CacheItem.CacheState.STREAMING, cache().getStatus(remote));
    }

    @Test
    public void controlsTakeTheToolbarColours() throws Exception {
        open();
        // The controls bar takes the theme's colorPrimary, and the Play icon takes the accent
        // colour applied with SRC_IN.
        assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(AccentColors.getAccentColor(screen), PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }
}
