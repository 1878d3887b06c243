package net.mivorio.dev622020.app613952;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Audio service used for soundboard playback.
 */
public class SoundboardService extends AudioService {

    /**
     * Define play instruction to be used with this service.
     */
    public static final String PLAY_ACTION = "net.mivorio.dev622020.app613952.soundboard.action.PLAY";
    /**
     * Define pause instruction to be used with this service.
     */
    public static final String PAUSE_ACTION = "net.mivorio.dev622020.app613952.soundboard.action.PAUSE";
    /**
     * Define stop instruction to be used with this service.
     */
    public static final String STOP_ACTION = "net.mivorio.dev622020.app613952.soundboard.action.STOP";
    /**
     * Define skip instruction to be used with this service.
     */
    public static final String SKIP_ACTION = "net.mivorio.dev622020.app613952.soundboard.action.SKIP";
    /**
     * Define rewind instruction to be used with this service.
     */
    public static final String REWIND_ACTION = "net.mivorio.dev622020.app613952.soundboard.action.REWIND";

    /**
     * Sets the playback source from the given intent.
     */
    public static final String URL_ACTION = "net.mivorio.dev622020.app613952.soundboard.action.URL";
    /**
     * Pause playback only in case it is currently active.
     */
    public static final String PAUSE_IF_PLAYING_ACTION = "net.mivorio.dev622020.app613952.soundboard.action.PAUSE_IF_PLAYING";
    /**
     * Resume playback only in case it is currently paused.
     */
    public static final String PLAY_IF_PAUSED_ACTION = "net.mivorio.dev622020.app613952.soundboard.action.PLAY_IF_PAUSED";


    /**
     * These callbacks are left empty, so the soundboard reacts to none of them.
     */
    @Override
    protected final void setSource(String url)
    {
    }

    @Override
    protected final void onPlayPaused()
    {
    }

    @Override
    protected final void onPlayResumed()
    {
    }

    @Override
    protected final void onSeek(String data, long seekPosition)
    {
        //not used
    }

    @Override
    protected final void onPlayCompleted()
    {
        //not used
    }

    @Override
    protected final void onPlayError()
    {
        //not used
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With a null intent nothing is dispatched and only the start mode is returned.
        if (intent != null)
        {
            final String action = intent.getAction();

            // An unknown or null action matches no branch and is ignored.
            if (PLAY_ACTION.equals(action))
                play(intent);
            else if (PAUSE_ACTION.equals(action))
                pause(true);
            else if (SKIP_ACTION.equals(action))
                skip();
            else if (STOP_ACTION.equals(action))
                stop();
            else if (REWIND_ACTION.equals(action))
                rewind();
            else if (URL_ACTION.equals(action))
                setSourceFromIntent(intent);
            else if (PAUSE_IF_PLAYING_ACTION.equals(action))
            {
                pauseIfPlaying();
            }
            else if (PLAY_IF_PAUSED_ACTION.equals(action))
            {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent)
    {
        // Restart the sound from the beginning if it is already playing
        if ((playbackState == PlaybackState.Playing) && (player != null) && player.supports(AudioPlayer.Capability.SEEK_TO))
            player.seekTo(0);
        // The base play runs in every case, after the optional rewind to 0.
        super.play(intent);
    }

    @Override
    final void resetState()
    {
        // Focus is requested only when not already held. focusState changes only on success, so a
        // failed request leaves it unchanged and is tried again on the next reset.
        if ((focusState != AudioFocus.Focused) && (audioFocus != null) && audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
        {
            focusState = AudioFocus.Focused;
        }
    }

    @Override
    final int getPlayerType()
    {
        return 1;
    }

    @Override
    final int getServiceType()
    {
        return 2;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // The state is set to Playing before the notification is shown and updated.
        setPlaybackState(PlaybackState.Playing);
        // The notification text is the track name followed by the playing label in parentheses, as
        // "name (label)".
        showNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public final String getPlayAction()
    {
        return PLAY_ACTION;
    }

    @Override
    public final String getPauseAction()
    {
        return PAUSE_ACTION;
    }

    @Override
    public final String getStopAction()
    {
        return STOP_ACTION;
    }

    @Override
    public final String getSkipAction()
    {
        return SKIP_ACTION;
    }

    @Override
    public final String getRewindAction()
    {
        return REWIND_ACTION;
    }


}
