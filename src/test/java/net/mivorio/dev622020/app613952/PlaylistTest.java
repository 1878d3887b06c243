/*
 * Tests for the playlist model, run under Robolectric so the application context can hold private
 * files and resource arrays. Each test builds its lists through PlaylistExpander, mostly via the
 * asset helper at the end. The tests check index navigation under each repeat and shuffle mode,
 * id, identity and content comparisons, and a JSON round trip through "round.json". They also
 * check a Parcel round trip, the loader's two failure kinds, and expansion of an M3U list fetched
 * from the local TestServer.
 */
package net.mivorio.dev622020.app613952;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist model's own rules: order, repeat, comparisons, JSON and expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist list = assets("a", "b", "c");

        // Navigation stops at both ends under the default repeat mode: this manual advance lands
        // on the first track, and previous on the first track stays there.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // A manual advance on the last track keeps it, but a completed last track moves the index
        // to -1.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, list.getCurrentIndex());

        // ONE_TRACK replays the track only when it completed; a manual skip still moves on, from 1
        // to 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways: index 2 completes to 0, and previous from 0 goes back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.isCurrentIndex(2));
        assertFalse(list.isCurrentIndex(1));
        // Index 3 equals the size of the list, so it is not playable.
        assertTrue(list.isPlayable(1));
        assertFalse(list.isPlayable(3));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist list = assets("0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        // A second list with the same uris in natural order, to compare against after shuffling.
        Playlist copy = assets("0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        list.setCurrentIndex(4);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle keeps the current track first: played starts with 4, and ten manual advances
        // visit ten distinct indices.
        list.shuffle();
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            played.add(list.getCurrentIndex());
            list.advance(Playlist.AdvanceReason.MANUAL);
        }
        list.setCurrentIndex(4);
        assertEquals(4, (int) played.get(0));
        assertEquals(10, new HashSet<>(played).size());
        assertTrue(list.isSameContent(copy));
        // isSameContent ignores order while hasSameOrder does not, so the shuffled list passes one
        // check and fails the other.
        assertFalse(list.hasSameOrder(copy));

        // Back in SEQUENTIAL mode the natural order returns: from index 4 the next is 5, and the
        // order matches the copy again.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, list.getCurrentIndex());
        assertTrue(list.hasSameOrder(copy));
        assertFalse(list.isSameContent(assets("0", "1")));
    }

    @Test
    public void listsAndItemsCompareByIdIdentityAndTrack() {
        Playlist list = assets("a", "b");
        Playlist other = assets("c");
        // isSameAs compares ids only, and both lists got "Audio148899/test" from the helper. A
        // changed id or null fails.
        assertTrue(list.isSameAs(other));
        other.id = "Audio148899/other";
        assertFalse(list.isSameAs(other));
        assertFalse(list.isSameAs(null));
        // matches is identity: a new list with the same items does not match.
        assertTrue(list.matches((Object) list));
        assertFalse(list.matches(assets("a", "b")));

        // Item 1 is found although the description differs, so areSame ignores the description.
        // After the title changes, indexOf misses while indexOfUri still finds the uri.
        AudioItem b = new AudioItem("b", "Title b", "other description", AudioItem.SourceType.ASSET);
        assertEquals(1, list.indexOf(b));
        assertTrue(AudioItem.areSame(list.getItem(1), b));
        b.title = "Renamed";
        assertEquals(-1, list.indexOf(b));
        assertEquals(1, list.indexOfUri("b"));
        assertEquals("b", list.getUri(1));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, b));
        // An empty item is never the same, not even as another empty item.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void saveAndLoadKeepEveryField() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // n gives each int and long field its own value, so two swapped fields would fail. Strings
        // get their field name plus "-value", booleans get true, and any other type is taken as an
        // enum and gets its last constant.
        int n = 0;
        for (Field field : PlaylistHeader.class.getDeclaredFields()) {
            Class<?> type = field.getType();
            Object value = type == String.class ? field.getName() + "-value" : type == long.class ? 1500000000000L + n
                    : type == int.class ? n : type == boolean.class ? Boolean.TRUE
                    : type.getEnumConstants()[type.getEnumConstants().length - 1];
            // The PlaylistHeader fields are set on the expander, so the built list carries them
            // and they can be compared with the loaded list later.
            field.set(expander, value);
            n++;
        }
        // The types are given as "asset", "STREAM" and " remote ", so parsing must ignore case and
        // spaces. The remote item's name becomes "r.wav", the last segment of its path.
        Playlist saved = expander.expand(new String[] {"a.wav", "http://localhost:8089/s", "http://localhost:8089/r.wav"},
                new String[] {"A", "S", "R"}, new String[] {"Asset", "Stream", "Remote"},
                new String[] {"asset", "STREAM", " remote "}).build();
        AudioItem item = saved.getItem(2);
        // These fields are set after build, so fields that expansion leaves empty also make the
        // round trip.
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2017";
        // Current index 2 and the shuffled order must both survive the save and load.
        saved.setCurrentIndex(2);
        saved.shuffle();

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        writer.save(app, "round.json");
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(app, "round.json");
        Playlist read = reader.createPlaylist(app);

        // The writer stamps the time on save, and the reader must get the same value, within a
        // minute of now.
        assertEquals(writer.timestamp, reader.timestamp);
        assertTrue(Math.abs(System.currentTimeMillis() - reader.timestamp) < 60000);
        for (Field field : PlaylistHeader.class.getDeclaredFields()) {
            assertEquals(field.getName(), field.get(saved), field.get(read));
        }
        for (int i = 0; i < saved.size(); i++) {
            for (Field field : AudioItem.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    assertEquals(field.getName(), field.get(saved.getItem(i)), field.get(read.getItem(i)));
                }
            }
        }
        assertEquals("r.wav", read.getItem(2).name);
        assertEquals(2, read.getCurrentIndex());
        assertTrue(read.hasSameOrder(saved));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Without rewinding to 0, the read would start at the end of the written data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        for (Field field : AudioItem.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                assertEquals(field.getName(), field.get(item), field.get(copy));
            }
        }
    }

    @Test
    public void loadTellsAMissingFileFromABrokenOne() throws Exception {
        try {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the managers' NOT_FOUND
        }
        // Mode 0 is a private file; the JSON breaks off inside the items array.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "broken.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
            assertNull(loader.createPlaylist(app));
        }
    }

    @Test
    public void expandResolvesAServedPlaylistAndFailsWithoutIt() throws Exception {
        assertTrue(Playlist.isExpandable(app, R.array.Audio148894_track_types, R.array.Audio148894_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio148895_track_types, R.array.Audio148895_track_files));
        String[] entry = {TestServer.BASE + "/lists/a.m3u", TestServer.BASE + "/live"};
        String[] types = {"playlist", "stream"};
        // Only the M3U is served. The "playlist" entry is replaced by the two tracks it lists, and
        // the stream is kept after them.
        try (TestServer server = new TestServer().serve("/lists/a.m3u", "audio/x-mpegurl", PlaylistManagersTest.M3U)) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio148896/playlist_x", "Title");
            Playlist list = expander.expand(entry, new String[] {"List", "Live"}, new String[] {"From the list", "On air"}, types).build();

            assertEquals(Arrays.asList(TestServer.BASE + "/audio/one.wav", TestServer.BASE + "/audio/two.wav", entry[1]),
                    PlaylistManagersTest.uris(list));
            // The first track takes its title from the list. The second track takes the entry's
            // title and description.
            assertEquals("First", list.getItem(0).title);
            assertEquals("List", list.getItem(1).title);
            assertEquals("From the list", list.getItem(1).description);
            // The folder is the part of the id before the slash.
            assertEquals("Audio148896", list.folder);
            assertEquals("Title", list.title);
            AudioItem remote = list.getItem(0);
            AudioItem stream = list.getItem(2);
            // A remote file is cacheable and remote, shows no url, is not live and is not an
            // asset. The stream is remote, shows its url and is live, but is not cacheable.
            assertArrayEquals(new boolean[] {true, true, false, false, false}, new boolean[] {remote.isCacheable(),
                    remote.isRemote(), remote.showsUrl(), remote.source.isLiveStream(), remote.isAsset()});
            assertArrayEquals(new boolean[] {false, true, true, true, false}, new boolean[] {stream.isCacheable(),
                    stream.isRemote(), stream.showsUrl(), stream.source.isLiveStream(), stream.isAsset()});
        }
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio148896/playlist_x", "Title");
        // The earlier server was closed by its try block, so this one can bind the same port. It
        // serves nothing, so expansion fails and build returns null.
        try (TestServer server = new TestServer()) {
            assertNull(missing.expand(entry, entry, entry, types).build());
        }

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio148896/playlist_x", "Title");
        // Cancelled before expanding: build gives null, and the expander reports cancelled but not
        // running.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] {"a.wav"}, entry, entry, new String[] {"asset"}).build());
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isRunning());
    }

    /** A list of asset items named after their uris, id "Audio148899/test". */
    private Playlist assets(String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Title " + uris[i];
            types[i] = "asset";
        }
        // The titles double as descriptions, and the header title is null.
        return new Playlist.PlaylistExpander("Audio148899/test", null).expand(uris, titles, titles, types).build();
    }
}
