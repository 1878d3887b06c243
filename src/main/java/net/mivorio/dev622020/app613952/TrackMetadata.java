package net.mivorio.dev622020.app613952;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Map;

/**
 * What the track-info loaders read about a track, shown in the track-info dialog: for a live stream
 * its status page (on-line status, listeners, bitrate, the song on air), for a file its title tag
 * and bitrate.
 */
public class TrackMetadata {

    /** Keys of the field maps that the loaders read (see {@link TrackInfoTask}). */
    static final String TITLE = "title";
    static final String ARTIST = "artist";
    static final String ALBUM = "album";
    static final String YEAR = "year";
    static final String BITRATE = "bitrate";
    static final String STATUS = "status";
    static final String LISTENERS = "listeners";
    static final String UNIQUE = "unique";
    static final String PEAK = "peak";
    static final String MAX = "max";

    private static final TrackMetadata EMPTY = new TrackMetadata(Collections.<String, String>emptyMap());

    private final String songTitle;
    /** Non-zero: the stream is on the air. */
    public final int serverStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;

    /**
     * @param fields Read fields by key; a missing one counts as "" or 0.
     */
    TrackMetadata(Map<String, String> fields) {
        String title = fields.get(TITLE);
        songTitle = title == null ? "" : title;
        serverStatus = number(fields, STATUS);
        currentListeners = number(fields, LISTENERS);
        uniqueListeners = number(fields, UNIQUE);
        peakListeners = number(fields, PEAK);
        maxListeners = number(fields, MAX);
        bitrate = number(fields, BITRATE);
    }

    /**
     * @return The one "nothing read" instance: callers test for it with ==.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * @return The song on air (a file's title tag), "" when none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    private static int number(Map<String, String> fields, String key) {
        String value = fields.get(key);
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
    }
}
