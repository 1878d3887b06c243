package net.mivorio.dev622020.app613952;

/**
 * Told of every state change of a cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String filename, CacheItem.CacheState state);
}
