package net.mivorio.dev622020.app613952;

/**
 * The cache settings. The app offers no screen to change them, so they are fixed.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Caching is on: downloads are queued and cached files can be deleted. */
    public static boolean isEnabled() {
        return true;
    }

    /** A cached mark is kept while its file exists (off: every mark is cleared). */
    public static boolean isAutoDeleteEnabled() {
        return true;
    }

    /** QUEUED entries are downloaded when the screens sync their cache. */
    public static boolean isAutoDownload() {
        return true;
    }
}
