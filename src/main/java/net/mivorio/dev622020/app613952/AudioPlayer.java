package net.mivorio.dev622020.app613952;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The platform MediaPlayer that {@link AudioService} plays through. A track it opens starts by
 * itself once it is prepared; the listener hears of it after the start.
 */
public class AudioPlayer {

    /** What the player can do with the track it holds. */
    public enum Capability {
        /** Move to a position: any prepared track but a live stream. */
        SEEK_TO
    }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;
    private boolean seekable;
    private int startAt;

    /**
     * @param listener told once a track is prepared and started
     * @param completion told when a track has played to its end
     * @param error told when the player fails
     */
    AudioPlayer(final MediaPlayer.OnPreparedListener listener, MediaPlayer.OnCompletionListener completion,
                MediaPlayer.OnErrorListener error) {
        mediaPlayer.setOnCompletionListener(completion);
        mediaPlayer.setOnErrorListener(error);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (startAt > 0 && seekable) {
                    mp.seekTo(startAt);
                }
                mp.start();
                listener.onPrepared(mp);
            }
        });
    }

    /** Opens a track packaged in the assets; it starts at startAt ms. */
    void open(AssetFileDescriptor fd, int startAt) throws IOException {
        reset();
        try {
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
        prepare(true, startAt);
    }

    /** Opens a local file or an http address; a live stream can't seek, so it starts at 0. */
    void open(String source, boolean seekable, int startAt) throws IOException {
        reset();
        mediaPlayer.setDataSource(source);
        prepare(seekable, startAt);
    }

    private void prepare(boolean seekable, int startAt) {
        this.seekable = seekable;
        this.startAt = startAt;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.prepareAsync();
    }

    /** Drops the track; one being prepared never starts. */
    void reset() {
        prepared = false;
        mediaPlayer.reset();
    }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }

    /** A track is prepared: its position and duration are known. */
    boolean isPrepared() {
        return prepared;
    }

    public boolean supports(Capability capability) {
        return capability == Capability.SEEK_TO && prepared && seekable;
    }

    /** Moves to millis when the track can seek. */
    public void seekTo(int millis) {
        if (supports(Capability.SEEK_TO)) {
            mediaPlayer.seekTo(millis);
        }
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    /** @return The play position in ms, -1 without a prepared track. */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** @return The track's length in ms, -1 without a prepared track. */
    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }
}
