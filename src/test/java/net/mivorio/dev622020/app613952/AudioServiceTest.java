/*
 * Drives AudioService and its subclass SoundboardService as the screens do, with Robolectric's
 * MediaPlayer shadow in place of a real player. bind() builds the service with a START intent,
 * takes the instance from its binder, gives it screen 148895's playlist and turns auto-play off.
 * send() then starts commands such as play, pause or next. One receiver registered in setUp
 * records every broadcast in heard as a short string, and send clears that list first, so each
 * check sees only that command's broadcasts. Time moves only when idle advances the paused main
 * looper, and every source lasts 1000 ms, so positions and track ends follow those idle calls.
 */
package net.mivorio.dev622020.app613952;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService and SoundboardService driven by the intents the screens send, on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.mivorio.dev622020.app613952.";
    /**
     * Track 2's URL; the MediaPlayer shadow does not fetch it, so here it serves only as a
     * data-source key and a cache key.
     */
    private static final String REMOTE = "http://localhost:8089/audio/Audio148895/remote.wav";
    /**
     * Title of track 1, the asset.
     */
    private static final String ASSET = "Tone B (494 Hz)";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts a screen's AudioServiceReceiver hears, in short form. */
    private final List<String> heard = new ArrayList<>();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    /** Screen 148895's list: 0 live stream, 1 asset, 2 remote file. */
    private Playlist list;
    private int startId;

    @Before
    public void setUp() {
        // Every source reports a 1000 ms duration and no preparation delay, so preparing ends on
        // the next idle and a track ends after 1000 ms of playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An IntentFilter with this category matches intents that carry CATEGORY_DEFAULT as well
        // as intents with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String what = intent.getAction().substring((P + "broadcast.").length());
                // For example "STATE_CHANGED Playing", "POSITION_CHANGED 400" or "ERROR Unable to
                // play …"; TRACK_CHANGED has no extra and stays bare, and a missing SEEK_POSITION
                // shows as -1.
                String extra = what.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : what.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : what.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : what.equals("ERROR") ? intent.getStringExtra(P + "extra.ERROR_MESSAGE") : null;
                heard.add(extra == null ? what : what + " " + extra);
            }
        }, filter);
        list = new Playlist.PlaylistExpander("Audio148895/playlist", "B").addTracks(app, R.array.Audio148895_track_files,
                R.array.Audio148895_track_titles, R.array.Audio148895_track_descriptions, R.array.Audio148895_track_types).build();
    }

    /** Binds as the screens do (START, PLAYER_TYPE 0) and hands the list over: start index 0, auto-play off. */
    private void bind(Class<? extends AudioService> type) {
        Intent intent = new Intent(P + "audio.action.START", null, app, type).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(type, intent).create();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(intent)).serviceRef.get();
        service.setPlaylist(list);
        // aStartThatIsSetWinsOverTheCachedPositionAndTheEndStoresZero sets this to 100 and expects
        // playback to begin at 100 ms, so the value acts as a start position.
        service.startIndex = 0;
        service.setAutoPlay(false);
        // Zero runs whatever is already posted without moving the clock.
        idle(0);
    }

    /** startService(new Intent(action, null, ctx, service.getClass())), with TRACK_INDEX when index >= 0. */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0);
        // Cleared before the command, so heard only holds what this one command causes.
        heard.clear();
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock and runs everything that falls due; the shadow
        // player's position follows the same clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> loaded(String title) {
        // What loading a track broadcasts, in order: the track change, its title, then Preparing
        // and Playing.
        return Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + title, "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
    }

    private DataSource source() {
        return shadowOf(service.player.mediaPlayer).getDataSource();
    }

    private String notificationText() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Null also counts a stopped foreground notification, so "no notification" covers both
        // cases.
        return shadowOf(service).isForegroundStopped() || n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playsTheTappedTrackOfTheHandedPlaylist() {
        bind(AudioService.class);
        list.setCurrentIndex(1);
        send(service.getPlayAction(), 1);

        assertEquals(loaded(ASSET), heard);
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(ASSET, service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        // At this point 1000 is the duration set in setUp; after 300 ms of idling the position is
        // 300.
        assertEquals(1000, service.getDuration());
        idle(300);
        assertEquals(300, service.getPosition());
        assertEquals(ASSET + " (Playing)", notificationText());
        // A full GAIN request, while the soundboard asks for GAIN_TRANSIENT_MAY_DUCK.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio().getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void remoteTrackStreamsUnlessTheCacheHoldsIt() throws IOException {
        bind(AudioService.class);
        send(service.getPlayAction(), 2);
        // With nothing cached, the URL itself is the data source and the track counts as
        // streaming.
        assertEquals(DataSource.toDataSource(REMOTE), source());
        assertTrue(service.isStreaming());

        AudioCacheService cache = cacheTheRemoteFile();
        // A new bind, so the fresh service binds the cache registered just before and plays the
        // local copy.
        bind(AudioService.class);
        send(service.getPlayAction(), 2);
        assertEquals(loaded("Remote tone B"), heard);
        assertEquals(DataSource.toDataSource(cache.getPath(REMOTE)), source());
        assertFalse(service.isStreaming());
    }

    /** A cache that holds a copy of REMOTE, bound by the services bound after this. */
    private AudioCacheService cacheTheRemoteFile() throws IOException {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String path = cache.generatePath(REMOTE);
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        cache.setPath(REMOTE, path);
        cache.setDownloaded(REMOTE, true);
        // Every later bindService for an AudioCacheService intent receives this cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    @Test
    public void aStartThatIsSetWinsOverTheCachedPositionAndTheEndStoresZero() throws IOException {
        AudioCacheService cache = cacheTheRemoteFile();
        bind(AudioService.class);
        cache.setPosition(REMOTE, 400);
        service.startIndex = 100;
        // The start position (100) wins over the 400 stored in the cache.
        send(service.getPlayAction(), 2);
        assertEquals(100, service.getPosition());

        // 100 + 900 reaches the 1000 ms end; track 2 is last and no repeat mode is set, so
        // playback stops and the cache stores position 0 and STOPPED.
        idle(900);
        assertTrue(service.isStopped());
        assertEquals(0, cache.getItem(REMOTE).position);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(REMOTE));
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumesIt() {
        bind(AudioService.class);
        send(service.getPlayAction(), 1);
        idle(200);

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), heard);
        // While paused, 500 ms pass without moving the position or keeping the notification.
        idle(500);
        assertEquals(200, service.getPosition());
        assertTrue(service.isPaused());
        assertNull(notificationText());

        // Resuming broadcasts only Playing, without reloading, and continues from 200 to 300.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard);
        idle(100);
        assertEquals(300, service.getPosition());
        assertEquals(ASSET + " (Playing)", notificationText());
    }

    @Test
    public void stopDropsTheTrack() {
        bind(AudioService.class);
        send(service.getPlayAction(), 1);

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), heard);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals("No track", service.getNowPlayingText());
        assertNull(notificationText());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(list, service.getPlaylist());
    }

    @Test
    public void nextAndPreviousMoveInPlayOrder() {
        bind(AudioService.class);
        send(service.getPlayAction(), 1);

        send(service.getNextAction(), -1);
        assertEquals(loaded("Remote tone B"), heard);
        // At the last track, next does nothing and the index stays 2.
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList(), heard);
        assertEquals(2, list.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(loaded(ASSET), heard);
        // The first of these moves to the live stream at 0 (its broadcasts are cleared by the next
        // send); the second, at index 0, does nothing.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(Arrays.asList(), heard);
        assertEquals(0, list.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, previous from the first track wraps to the last.
        send(service.getPreviousAction(), -1);
        assertEquals(loaded("Remote tone B"), heard);
    }

    @Test
    public void endOfTrackMovesOnAsTheRepeatModeSays() {
        bind(AudioService.class);
        send(service.getPlayAction(), 1);

        heard.clear();
        // Track 1 ends after 1000 ms and track 2 loads; when track 2 ends with no repeat mode,
        // playback stops and the index becomes -1.
        idle(1000);
        assertEquals(loaded("Remote tone B"), heard);
        heard.clear();
        idle(1000);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), heard);
        assertEquals(-1, list.getCurrentIndex());

        send(service.getPlayAction(), 1);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        heard.clear();
        // ONE_TRACK reloads the same track at its end and is stored in the playlist's repeatMode.
        idle(1000);
        assertEquals(loaded(ASSET), heard);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        heard.clear();
        // ALL_TRACKS wraps from the last track to the live stream at index 0.
        idle(1000);
        assertEquals(loaded("Radio 148895"), heard);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void seekMovesTheTrackExceptALiveStream() {
        bind(AudioService.class);
        send(service.getPlayAction(), 1);

        heard.clear();
        service.seekTo(400);
        // The POSITION_CHANGED broadcast only arrives once the main looper runs.
        idle(0);
        assertEquals(Arrays.asList("POSITION_CHANGED 400"), heard);
        assertEquals(400, service.getPosition());
        send(service.getRewindAction(), -1);
        assertEquals(Arrays.asList("POSITION_CHANGED 0"), heard);
        assertEquals(0, service.getPosition());

        send(service.getPlayAction(), 0);
        idle(300);
        heard.clear();
        // On the live stream a seek is ignored: no broadcast, and the position keeps the 300
        // reached by idling.
        service.seekTo(100);
        idle(0);
        assertEquals(Arrays.asList(), heard);
        assertEquals(300, service.getPosition());
    }

    @Test
    public void playerErrorStopsAndBroadcastsError() {
        // Makes setting this source throw, so Preparing is followed at once by Stopped and an
        // ERROR naming the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        bind(AudioService.class);
        send(service.getPlayAction(), 2);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Remote tone B", "STATE_CHANGED Preparing",
                "STATE_CHANGED Stopped", "ERROR Unable to play Remote tone B"), heard);

        send(service.getPlayAction(), 1);
        heard.clear();
        // Fires the player's error listener during playback; afterwards the service must no longer
        // count as prepared.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, 0);
        idle(0);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play " + ASSET), heard);
        assertFalse(service.isPrepared());
    }

    @Test
    public void focusLossPausesAndItsReturnResumesUnlessTheUserPaused() {
        bind(AudioService.class);
        send(service.getPlayAction(), 1);
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;

        // A transient loss pauses and the regained focus resumes; after a pause by the user,
        // regaining focus leaves it paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        send(service.getPauseAction(), -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardPlayStartsTheSoundAndPlayAgainRestartsIt() {
        bind(SoundboardService.class);
        send(SoundboardService.PLAY_ACTION, 1);

        assertEquals(loaded(ASSET), heard);
        assertTrue(service.player.mediaPlayer.isPlaying());
        assertEquals(ASSET + " (Playing)", notificationText());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio().getLastAudioFocusRequest().durationHint);
        idle(300);
        assertEquals(300, service.getPosition());

        // A second PLAY of the same sound restarts it at 0 instead of resuming.
        send(SoundboardService.PLAY_ACTION, 1);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        idle(100);
        assertEquals(100, service.getPosition());
    }

    @Test
    public void soundboardTransportActions() {
        bind(SoundboardService.class);
        send(SoundboardService.PLAY_ACTION, 1);
        idle(200);

        send(SoundboardService.PAUSE_ACTION, -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), heard);
        // Already paused, so PAUSE_IF_PLAYING broadcasts nothing; PLAY_IF_PAUSED then resumes at
        // 200.
        send(SoundboardService.PAUSE_IF_PLAYING_ACTION, -1);
        assertEquals(Arrays.asList(), heard);
        send(SoundboardService.PLAY_IF_PAUSED_ACTION, -1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard);
        assertEquals(200, service.getPosition());
        // This call, made while playing, is not checked, because the next send clears heard.
        send(SoundboardService.PLAY_IF_PAUSED_ACTION, -1);
        send(SoundboardService.PAUSE_IF_PLAYING_ACTION, -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), heard);
        send(SoundboardService.REWIND_ACTION, -1);
        assertEquals(Arrays.asList("POSITION_CHANGED 0"), heard);

        send(SoundboardService.SKIP_ACTION, -1);
        assertEquals(loaded("Remote tone B"), heard);
        send(SoundboardService.STOP_ACTION, -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), heard);
        // After STOP nothing is paused, so PLAY_IF_PAUSED does nothing.
        send(SoundboardService.PLAY_IF_PAUSED_ACTION, -1);
        assertEquals(Arrays.asList(), heard);
    }

    @Test
    public void soundboardIgnoresTheUrlAndUnknownActions() {
        bind(SoundboardService.class);
        send(SoundboardService.PLAY_ACTION, 1);

        heard.clear();
        // URL_ACTION carries REMOTE as its data, and TOGGLE is an action the soundboard does not
        // handle; after both, the playlist, current track and playing state are unchanged.
        controller.withIntent(new Intent(SoundboardService.URL_ACTION, Uri.parse(REMOTE), app, SoundboardService.class))
                .startCommand(0, ++startId);
        send(P + "soundboard.action.TOGGLE", 2);
        assertEquals(Arrays.asList(), heard);
        assertEquals(list, service.getPlaylist());
        assertEquals(ASSET, service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
