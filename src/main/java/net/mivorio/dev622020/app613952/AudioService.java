package net.mivorio.dev622020.app613952;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The playback service. The screens bind to it, hand it their {@link Playlist} and drive it with
 * the intents its action getters name. It plays the tracks with the platform MediaPlayer (an asset
 * from the playlist's folder, the cached copy of a remote file, or the address itself), holds the
 * audio focus, shows a notification while it plays and broadcasts every change.
 * {@link SoundboardService} extends it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    private static final String P = "net.mivorio.dev622020.app613952.";
    public static final String PLAY_ACTION = P + "audio.action.PLAY";
    public static final String PAUSE_ACTION = P + "audio.action.PAUSE";
    public static final String STOP_ACTION = P + "audio.action.STOP";
    public static final String NEXT_ACTION = P + "audio.action.NEXT";
    public static final String PREVIOUS_ACTION = P + "audio.action.PREVIOUS";
    public static final String SKIP_ACTION = P + "audio.action.SKIP";
    public static final String REWIND_ACTION = P + "audio.action.REWIND";
    public static final String STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    public static final String POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    public static final String ERROR = P + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = P + "extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "playback";

    /** Broadcast by name in STATE_CHANGED. */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public enum AudioFocus {
        NoFocus,
        Focused
    }

    /** Position in ms the next track starts at, 0 for where the cache left it; the screens zero it on every hand-off. */
    public int startIndex;
    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected AudioPlayer player;
    protected AudioFocus focusState = AudioFocus.NoFocus;
    protected AudioFocusHelper audioFocus;

    private Playlist playlist;
    private boolean autoPlay;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** The item in the player; null while stopped. */
    private AudioItem currentItem;
    private boolean streaming;
    private boolean pausedByUser;
    private String notificationText;
    /** The audio cache, once AudioCacheService is bound. */
    private CacheSession cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cache = (CacheSession) ((ServiceBinder<?>) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** A download that the cache reports with AUTOPLAY plays its track of the playlist, from the cache. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlist != null && intent.getBooleanExtra(P + "extra.AUTOPLAY", false)) {
                int index = playlist.indexOfUri(intent.getStringExtra(P + "extra.FROM_URI"));
                if (index >= 0) {
                    play(new Intent(getPlayAction()).putExtra(EXTRA_TRACK_INDEX, index));
                }
            }
        }
    };

    /** At the end of a track the playlist moves on as its repeat mode says. */
    private final MediaPlayer.OnCompletionListener completion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onPlayCompleted();
            // A cached track played to its end starts from the beginning next time.
            storePosition(0, CacheItem.CacheState.STOPPED);
            currentItem = null;
            AudioItem next = null;
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.COMPLETED);
                next = playlist.getCurrentItem();
            }
            if (next != null) {
                load(next);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener error = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new AudioPlayer(this, completion, error);
        audioFocus = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        stop();
        player.release();
        unbindService(cacheConnection);
        unregisterReceiver(cacheReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** Carries out the actions of the getters; the START of a bind and any other are ignored. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (PLAY_ACTION.equals(action)) {
            play(intent);
        } else if (PAUSE_ACTION.equals(action)) {
            pause(true);
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (NEXT_ACTION.equals(action) || SKIP_ACTION.equals(action)) {
            skip();
        } else if (PREVIOUS_ACTION.equals(action)) {
            previous();
        } else if (REWIND_ACTION.equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PLAY_ACTION;
    }

    public String getPauseAction() {
        return PAUSE_ACTION;
    }

    public String getStopAction() {
        return STOP_ACTION;
    }

    public String getNextAction() {
        return NEXT_ACTION;
    }

    public String getPreviousAction() {
        return PREVIOUS_ACTION;
    }

    public String getSkipAction() {
        return SKIP_ACTION;
    }

    public String getRewindAction() {
        return REWIND_ACTION;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; with auto-play on, its current track plays at once. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null) {
            play(new Intent(getPlayAction()));
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The playlist's repeat mode, or the one last set without a playlist. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track plays from the network, not from the app or the cache. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /** A track is prepared, so its duration and position are known. */
    public boolean isPrepared() {
        return player.isPrepared();
    }

    /** @return The track's length in ms, -1 if unknown. */
    public int getDuration() {
        return player.getDuration();
    }

    /** @return The play position in ms, -1 if unknown. */
    public int getPosition() {
        return player.getPosition();
    }

    /** Moves the track to millis, when it can seek, and broadcasts the new position. */
    public void seekTo(int millis) {
        if (player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(millis);
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
            onSeek(currentItem.uri, millis);
        }
    }

    /** @return The current track's title, R.string.no_track without one. */
    public String getNowPlayingText() {
        String name = getTrackName();
        return name.length() > 0 ? name : getString(R.string.no_track);
    }

    /** @return The current track's title, else its file name; "" without a track. */
    protected String getTrackName() {
        if (currentItem == null) {
            return "";
        }
        String name = !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.name;
        return name != null ? name : "";
    }

    /**
     * Plays the TRACK_INDEX track of the playlist (without one its current track, or the first). A
     * track the player already holds goes on, or resumes when paused; another is loaded.
     */
    void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()), 0);
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (!isStopped() && AudioItem.areSame(currentItem, item)) {
            if (isPaused()) {
                resume();
            }
        } else {
            load(item);
        }
    }

    /** Pauses a playing track; one paused for the loss of the focus resumes when it comes back. */
    void pause(boolean fromUser) {
        if (isPlaying()) {
            player.pause();
            storePosition(player.getPosition(), CacheItem.CacheState.PAUSED);
            pausedByUser = fromUser;
            setPlaybackState(PlaybackState.Paused);
            hideNotification();
            onPlayPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Drops the track and the focus; the playlist stays. */
    void stop() {
        storePosition(player.getPosition(), CacheItem.CacheState.STOPPED);
        player.reset();
        currentItem = null;
        hideNotification();
        audioFocus.abandonFocus();
        focusState = AudioFocus.NoFocus;
        if (!isStopped()) {
            setPlaybackState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    /** Plays the next track in play order; past the last one only when repeating all. */
    void skip() {
        if (playlist != null) {
            int from = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playMoved(from);
        }
    }

    /** Plays the track before in play order; before the first one only when repeating all. */
    void previous() {
        if (playlist != null) {
            int from = playlist.getCurrentIndex();
            playlist.previous();
            playMoved(from);
        }
    }

    private void playMoved(int from) {
        AudioItem item = playlist.getCurrentItem();
        if (item != null && playlist.getCurrentIndex() != from) {
            load(item);
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        seekTo(0);
    }

    /** The URL action: the address in the intent's data becomes the source. */
    void setSourceFromIntent(Intent intent) {
        setSource(intent.getDataString());
    }

    /** Takes url as a playlist of one remote track, which the next play starts. */
    protected void setSource(String url) {
        if (url != null) {
            setPlaylist(new Playlist(new ArrayList<>(Collections.singletonList(
                    new AudioItem(url, null, null, AudioItem.SourceType.REMOTE)))));
        }
    }

    /** Gets ready to play: asks for the audio focus unless it is held. */
    void resetState() {
        if (focusState != AudioFocus.Focused && audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = AudioFocus.Focused;
        }
    }

    /** @return The PLAYER_TYPE of the state broadcasts: 0, the playlist and stream player. */
    int getPlayerType() {
        return 0;
    }

    /** @return The kind of service, the id of its notification. */
    int getServiceType() {
        return 1;
    }

    /** The prepared track has started playing. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        playing();
    }

    private void resume() {
        resetState();
        player.start();
        playing();
        onPlayResumed();
    }

    /** Playing, with the track's name in the notification. */
    private void playing() {
        setPlaybackState(PlaybackState.Playing);
        showNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /** Hook: playback was paused. */
    protected void onPlayPaused() {
    }

    /** Hook: playback resumed. */
    protected void onPlayResumed() {
    }

    /** Hook: the track at address data moved to seekPosition ms. */
    protected void onSeek(String data, long seekPosition) {
    }

    /** Hook: a track played to its end. */
    protected void onPlayCompleted() {
    }

    /** Hook: the player failed. */
    protected void onPlayError() {
    }

    /** Loads item into the player: TRACK_CHANGED, its title and Preparing; it starts once prepared. */
    private void load(AudioItem item) {
        resetState();
        storePosition(player.getPosition(), CacheItem.CacheState.STOPPED);
        currentItem = item;
        String cached = cachedPath(item);
        streaming = item.isRemote() && cached == null;
        broadcast(new Intent(TRACK_CHANGED));
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackName()));
        setPlaybackState(PlaybackState.Preparing);
        int start = startIndex == 0 && cached != null ? cache.getItem(item.uri).position : startIndex;
        startIndex = 0;
        try {
            if (item.isAsset()) {
                player.open(getAssets().openFd(playlist.folder + "/" + item.uri), start);
            } else {
                player.open(cached != null ? cached : item.uri, !item.source.isLiveStream(), start);
            }
        } catch (IOException e) {
            fail();
        }
    }

    /** @return The path of the cached copy of item, null when there is none. */
    private String cachedPath(AudioItem item) {
        if (cache != null && item.isCacheable() && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** A track that the cache holds keeps position (ms, when known) and state in the cache. */
    private void storePosition(int position, CacheItem.CacheState state) {
        if (cache != null && currentItem != null && position >= 0 && cache.isCached(currentItem.uri)) {
            cache.setPositionAndStatus(currentItem.uri, position, state);
        }
    }

    /** The current track can't be played: it stops, then ERROR tells why. */
    private void fail() {
        String message = getString(R.string.unable_to_play, getTrackName());
        onPlayError();
        stop();
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** Sets the state, also the playlist's, and broadcasts STATE_CHANGED. */
    protected void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /** Shows the notification with text and keeps the service in the foreground. */
    protected void showNotification(String text) {
        notificationText = text;
        startForeground(getServiceType(), buildNotification());
    }

    /** Posts the notification shown again, as it is now. */
    protected void updateNotification() {
        if (notificationText != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getServiceType(), buildNotification());
        }
    }

    private void hideNotification() {
        notificationText = null;
        stopForeground(true);
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
    }

    /** Asks for the audio focus for the service and tells it of every change. */
    static class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        private final AudioService service;

        AudioFocusHelper(AudioService service) {
            this.service = service;
        }

        /** @return true when the focus of kind focusGain (AudioManager.AUDIOFOCUS_GAIN...) is granted. */
        public boolean requestFocus(int focusGain) {
            return audioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager().abandonAudioFocus(this);
        }

        private AudioManager audioManager() {
            return (AudioManager) service.getSystemService(AUDIO_SERVICE);
        }

        /** A loss pauses the service; the gain resumes a pause that the loss made. */
        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                service.focusState = AudioFocus.Focused;
                if (service.isPaused() && !service.pausedByUser) {
                    service.resume();
                }
            } else if (change < 0) {
                service.focusState = AudioFocus.NoFocus;
                service.pause(false);
            }
        }
    }
}
