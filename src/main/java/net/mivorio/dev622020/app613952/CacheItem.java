package net.mivorio.dev622020.app613952;

/**
 * One entry of the cache: the state of a track's download or playback, and its local copy.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file is in the cache. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** Local path of the copy, "" for none. */
    String path = "";
    /** Resume position in ms. */
    int position;

    /** A neutral entry: state NONE, not cached. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
