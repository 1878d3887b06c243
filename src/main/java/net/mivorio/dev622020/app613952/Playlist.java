package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Ordered list of {@link AudioItem}s with a current index and shuffle and repeat modes. Built from
 * a screen's four resource arrays by {@link PlaylistExpander}, saved and read as JSON by
 * {@link PlaylistLoader}.
 */
public class Playlist extends PlaylistHeader {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadSource {
        AUTOMATIC
    }

    /** Why the list moves on: a user's skip, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** The random source shuffles draw from. */
    private static Random random;

    private final List<AudioItem> items;
    /** Play order while shuffling: the item indexes in the order they play. */
    private int[] order;
    private int currentIndex = -1;
    /** State of this list's playback, kept by the service that plays it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when a track type names an entry that must be resolved at run time (a remote playlist),
     * so the list is expanded by the screen's playlist manager instead of built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.SourceType.of(types[i]) == AudioItem.SourceType.PLAYLIST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Makes sure the shared state of the class, the random source of shuffles, exists. */
    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return The item at index, null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** @return The current index, -1 when none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current item. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The row holds an item with an address, whichever item is current. */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && !TextUtils.isEmpty(item.uri);
    }

    /** @return The address (cache key) of the item at index, null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** @return The index of the item that matches item, -1 if none. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return The index of the first item with this address, -1 if none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** One step back in play order; from the first item to the last only when repeating all. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = position() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = itemAt(position);
    }

    /**
     * One step forward in play order. A completed track plays again under ONE_TRACK; past the
     * last item the list starts over under ALL_TRACKS, ends (no current item) when a track
     * completed, and stays on the last item on a manual skip.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty() || reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int position = position() + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                position = 0;
            } else if (reason == AdvanceReason.COMPLETED) {
                currentIndex = -1;
                return;
            } else {
                position = items.size() - 1;
            }
        }
        currentIndex = itemAt(position);
    }

    /** New random play order for SHUFFLE; the current item plays first. */
    public void shuffle() {
        ensureInitialized();
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** The same list: same id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same list order. */
    public boolean isSameContent(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        return isSameContent(other) && Arrays.equals(playOrder(), other.playOrder());
    }

    private boolean shuffling() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    /** @return The item index at a position of the play order. */
    private int itemAt(int position) {
        return shuffling() ? order[position] : position;
    }

    /** @return The play-order position of the current item, -1 when none. */
    private int position() {
        for (int p = 0; currentIndex != -1 && p < items.size(); p++) {
            if (itemAt(p) == currentIndex) {
                return p;
            }
        }
        return -1;
    }

    private int[] playOrder() {
        int[] indexes = new int[items.size()];
        for (int p = 0; p < indexes.length; p++) {
            indexes[p] = itemAt(p);
        }
        return indexes;
    }

    /** The public instance fields of type (its own, not inherited ones). */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** Copies every header field from one header to another. */
    private static void copyHeader(PlaylistHeader from, PlaylistHeader to) {
        try {
            for (Field field : fields(PlaylistHeader.class)) {
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The fields of type in object as JSON; enums by name, nulls left out. */
    private static JSONObject toJson(Object object, Class<?> type) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : fields(type)) {
                Object value = field.get(object);
                json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return json;
    }

    /** Sets the fields of type in object from the keys that json holds. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void fromJson(JSONObject json, Object object, Class<?> type) throws JSONException {
        try {
            for (Field field : fields(type)) {
                String name = field.getName();
                Class fieldType = field.getType();
                if (!json.has(name)) {
                    continue;
                } else if (fieldType.isEnum()) {
                    field.set(object, Enum.valueOf(fieldType, json.getString(name)));
                } else if (fieldType == long.class) {
                    field.setLong(object, json.getLong(name));
                } else if (fieldType == int.class) {
                    field.setInt(object, json.getInt(name));
                } else if (fieldType == boolean.class) {
                    field.setBoolean(object, json.getBoolean(name));
                } else {
                    field.set(object, json.getString(name));
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Progress of a job that another thread may cancel: pending, running, then one end state. */
    static class Job {

        /** Set to CANCELLED from another thread to cancel the job. */
        public volatile PlaylistLoader.LoadMode mode = PlaylistLoader.LoadMode.PENDING;

        public boolean isPending() {
            return mode == PlaylistLoader.LoadMode.PENDING;
        }

        public boolean isRunning() {
            return mode == PlaylistLoader.LoadMode.RUNNING;
        }

        public boolean isCancelled() {
            return mode == PlaylistLoader.LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == PlaylistLoader.LoadMode.FAILED;
        }

        /** @return false, and no change, once the job is cancelled. */
        synchronized boolean moveTo(PlaylistLoader.LoadMode next) {
            if (isCancelled()) {
                return false;
            }
            mode = next;
            return true;
        }
    }

    /**
     * Builds a playlist from a screen's four arrays: at once when no entry needs resolving, and by
     * {@link #expand} on a worker thread when a remote playlist entry must be fetched and read.
     */
    public static class PlaylistExpander extends PlaylistHeader {

        private final Job job = new Job();
        private final List<AudioItem> items = new ArrayList<>();
        private volatile HttpURLConnection connection;

        /** A screen's builder. */
        public PlaylistExpander(Context context) {
        }

        /** A manager's expander for the playlist with this id and title. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the entries of the four string arrays (see {@link #expand}). */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        /**
         * Adds one item for each entry, and the tracks of each remote playlist entry (M3U, fetched
         * over HTTP; relative addresses resolved against it; #EXTINF titles, else the entry's).
         * A failed fetch fails the whole expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!job.moveTo(PlaylistLoader.LoadMode.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.SourceType type = AudioItem.SourceType.of(trackTypes[i]);
                    if (type == AudioItem.SourceType.PLAYLIST) {
                        fetch(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                job.moveTo(PlaylistLoader.LoadMode.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                job.moveTo(PlaylistLoader.LoadMode.FAILED);
            }
            return this;
        }

        private void fetch(String address, String title, String description) throws IOException {
            URL url = new URL(address);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            connection = c;
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + ": HTTP " + c.getResponseCode());
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String name = null;
                for (String line = in.readLine(); line != null && !isCancelled(); line = in.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        name = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(url, line).toString(), name != null ? name : title,
                                description, AudioItem.SourceType.REMOTE));
                        name = null;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * @return The playlist (its folder, when not set, the part of the id before the slash;
         * shuffled for SHUFFLE), or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (isCancelled() || job.hasFailed()) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            copyHeader(this, playlist);
            if (playlist.folder == null) {
                int slash = id == null ? -1 : id.indexOf('/');
                playlist.folder = slash > 0 ? id.substring(0, slash) : "";
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Cancels from any thread; a running fetch is cut off. */
        public void cancel() {
            job.mode = PlaylistLoader.LoadMode.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return job.isCancelled();
        }

        public boolean isPending() {
            return job.isPending();
        }

        public boolean isRunning() {
            return job.isRunning();
        }
    }

    /**
     * Writes a playlist as JSON with its save time to the app's private files, and reads it back:
     * {@link #load} reads the file and its time, {@link #createPlaylist} builds the playlist.
     */
    public static class PlaylistLoader extends Job {

        /** State of a loader; the managers cancel by setting CANCELLED. */
        public enum LoadMode {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Save time of the file read or written, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        /** A loader for reading. */
        public PlaylistLoader() {
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoadMode.RUNNING)) {
                return;
            }
            try {
                String text = readText(context.openFileInput(filename));
                if (isCancelled()) {
                    return;
                }
                JSONObject read = new JSONObject(text);
                timestamp = read.getLong("timestamp");
                json = read;
                moveTo(LoadMode.FINISHED);
            } catch (JSONException e) {
                moveTo(LoadMode.FAILED);
                throw new IOException(filename + ": " + e.getMessage());
            } catch (IOException e) {
                moveTo(LoadMode.FAILED);
                throw e;
            }
        }

        /** @return The playlist read by {@link #load}, null when none was read or on cancel. */
        public Playlist createPlaylist(Context context) throws IOException {
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    AudioItem item = new AudioItem(null, null, null, null);
                    fromJson(array.getJSONObject(i), item, AudioItem.class);
                    items.add(item);
                }
                Playlist read = new Playlist(items);
                fromJson(json.getJSONObject("header"), read, PlaylistHeader.class);
                read.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    read.order = new int[order.length()];
                    for (int i = 0; i < read.order.length; i++) {
                        read.order[i] = order.getInt(i);
                    }
                }
                return read;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
        }

        /** Writes the playlist with the current time; a cancel does not stop a save. */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoadMode.RUNNING);
            try {
                long now = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("timestamp", now);
                out.put("header", toJson(playlist, PlaylistHeader.class));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(toJson(item, AudioItem.class));
                }
                out.put("items", items);
                out.put("currentIndex", playlist.currentIndex);
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    out.put("order", order);
                }
                OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                timestamp = now;
                moveTo(LoadMode.FINISHED);
            } catch (JSONException e) {
                moveTo(LoadMode.FAILED);
                throw new IOException(e.getMessage());
            } catch (IOException e) {
                moveTo(LoadMode.FAILED);
                throw e;
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
