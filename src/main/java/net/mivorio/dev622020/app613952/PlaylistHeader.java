package net.mivorio.dev622020.app613952;

/**
 * The fields that describe a playlist as a whole: set on a {@link Playlist.PlaylistExpander},
 * carried into the {@link Playlist} it builds and saved with it by {@link Playlist.PlaylistLoader}.
 */
class PlaylistHeader {

    /** "Audio1488xx/playlist_...": the part before the slash names the asset folder. */
    public String id;
    public String title;
    /** Asset folder: asset items are opened as folder + "/" + uri. */
    public String folder;
    /** Class name of the screen that owns the playlist. */
    public String className;
    public Playlist.LoadSource loadSource;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    public String annotation;
    public String creator;
    public String image;
    public String info;
    public String description;
    public String author;
    public String copyright;
    public String imageUrl;
    public long lastModified;
    public String sourceUrl;
    public boolean fromCache;
    public String imageSource;
    public String trackSource;
    public int flags;
    public String quid;
    public boolean useDynamicTitles;
    public String locale;
    public String audioExtension;
}
