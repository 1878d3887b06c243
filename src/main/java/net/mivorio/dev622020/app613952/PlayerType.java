package net.mivorio.dev622020.app613952;

/**
 * Kind of player a screen plays with; the playlist screens play their lists and streams in STREAM.
 */
public enum PlayerType {
    STREAM
}
