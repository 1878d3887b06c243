package net.mivorio.dev622020.app613952;

/**
 * The per-URL store of cached tracks: where each download lies, whether it is there, its state
 * and its resume position.
 */
public interface CacheSession {
    /** Folder of the downloaded files. */
    String getDirectory();

    /** There is an entry for url. */
    boolean contains(String url);

    /** The entry of url is marked as downloaded. */
    boolean isCached(String url);

    /** The entry of url, or an empty one; never null. */
    CacheItem getItem(String url);

    /** State of the entry, NONE without one. */
    CacheItem.CacheState getStatus(String url);

    /** Local path of the copy of url, "" without one. */
    String getPath(String url);

    /** Path a download of url is written to until it is complete. */
    String getTempPath(String url);

    /** A new local path for a download of url, in getDirectory(). */
    String generatePath(String url);

    void setPosition(String url, int position);

    void setPositionAndStatus(String url, int position, CacheItem.CacheState state);

    void setPath(String url, String path);

    /** Changes the state; the listener hears of every change. */
    void setStatus(String url, CacheItem.CacheState status);

    void setDownloaded(String url, boolean downloaded);

    /** Listener of state changes, null for none. */
    void setListener(CacheListener listener);
}
