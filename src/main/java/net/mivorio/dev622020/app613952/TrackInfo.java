package net.mivorio.dev622020.app613952;

/**
 * The tags of a file track, as the {@link TrackInfoListener} implementations read them.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
