package net.mivorio.dev622020.app613952;

import java.util.Map;

/**
 * Holds the callback shape of the track-info loaders that hands over the read fields as a map.
 */
public final class Source {

    private Source() {
    }

    /** Receives the fields a {@link TrackInfoTask} read, by the keys of {@link TrackMetadata}. */
    public interface Callback {

        /** Not reported by the loaders, which read a track in one piece. */
        void onProgress(int bytesLoaded);

        void onError(Exception e);

        /**
         * @param uri  The address read, null for an asset.
         * @param tags The fields read: a file's "title", "artist", "album", "year", "bitrate";
         *             a stream's status fields.
         */
        void onLoaded(String uri, Map<String, String> tags);
    }
}
