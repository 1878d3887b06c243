package net.mivorio.dev622020.app613952;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the track-info loaders: reads the fields of a track in the background and hands them,
 * on the main thread, to the listener it was given, in that listener's shape: a
 * {@link TrackMetadata} ({@link Listener}), four tags ({@link TagListener}) or the field map
 * ({@link Source.Callback}). A cancelled task hands over nothing.
 *
 * @param <P> What the track is read from: an address, or an asset's file descriptor.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Receives what was read as one {@link TrackMetadata}. */
    public interface Listener {

        void onTrackInfo(TrackMetadata result);

        /** Nothing could be read; unless overridden this arrives as a null result. */
        default void onError(Exception error) {
            onTrackInfo(null);
        }
    }

    /** Receives a file's tags; each is null when the file has none or could not be read. */
    public interface TagListener {

        void onTrackInfo(String title, String album, String artist, String year);
    }

    private final Object listener;
    private String uri;

    TrackInfoTask(Object listener) {
        this.listener = listener;
    }

    /**
     * @return The fields of the track, under the keys of {@link TrackMetadata}.
     */
    abstract Map<String, String> read(P source) throws IOException;

    @Override
    @SafeVarargs
    protected final Object doInBackground(P... sources) {
        if (sources[0] instanceof String) {
            uri = (String) sources[0];
        }
        try {
            return read(sources[0]);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        Exception error = result instanceof Exception ? (Exception) result : null;
        Map<String, String> fields = error == null ? (Map<String, String>) result
                : Collections.<String, String>emptyMap();
        if (listener instanceof Listener) {
            if (error != null) {
                ((Listener) listener).onError(error);
            } else {
                ((Listener) listener).onTrackInfo(new TrackMetadata(fields));
            }
        } else if (listener instanceof Source.Callback) {
            if (error != null) {
                ((Source.Callback) listener).onError(error);
            } else {
                ((Source.Callback) listener).onLoaded(uri, fields);
            }
        } else {
            ((TagListener) listener).onTrackInfo(fields.get(TrackMetadata.TITLE),
                    fields.get(TrackMetadata.ALBUM), fields.get(TrackMetadata.ARTIST),
                    fields.get(TrackMetadata.YEAR));
        }
    }

    /**
     * @param source An asset's file descriptor, an http(s) address or a path.
     * @return The title, artist, album and year tags and the bitrate (kbit/s) of source.
     */
    static Map<String, String> readTags(Object source) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor asset = (AssetFileDescriptor) source;
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else if (((String) source).startsWith("http://") || ((String) source).startsWith("https://")) {
                retriever.setDataSource((String) source, new HashMap<String, String>());
            } else {
                retriever.setDataSource((String) source);
            }
            Map<String, String> tags = new HashMap<>();
            tags.put(TrackMetadata.TITLE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            tags.put(TrackMetadata.ARTIST, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            tags.put(TrackMetadata.ALBUM, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            tags.put(TrackMetadata.YEAR, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate != null) {
                tags.put(TrackMetadata.BITRATE, String.valueOf(Long.parseLong(bitrate.trim()) / 1000));
            }
            return tags;
        } finally {
            retriever.release();
        }
    }
}
