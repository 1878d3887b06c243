package net.mivorio.dev622020.app613952;

/**
 * Receives the tags of a file track. No loader reports to it: its implementations are older forms
 * of the screens' track-info callbacks.
 */
public interface TrackInfoListener {

    /**
     * @param trackInfo The tags, null when none were read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
