/*
 * Checks the helpers the playlist screens share: tasks that read a stream's status page or an
 * audio file's tags, SetRingtoneService, TimeFormat and BlinkTimer. run() executes a task, waits
 * up to ten seconds for its background result and then idles the main looper so the result posted
 * there reaches the listener. Every listener and the shared callback append to results, so
 * assertions read entries by index in the order the tasks ran. Tags come from
 * ShadowMediaMetadataRetriever entries registered per data source, and status pages come from a
 * local TestServer.
 */
package net.mivorio.dev622020.app613952;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The parts that the six playlist screens share: track info, ringtones, time and blink. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPartsTest {
    /**
     * Prefix of SetRingtoneService's extras and answer actions.
     */
    private static final String RINGTONE = "net.mivorio.dev622020.app613952.SetRingtoneService.";
    /**
     * The tests serve only "/7.html", so loading from this stream address must read that page.
     */
    private static final String STREAM = TestServer.BASE + "/stream/Audio148894";
    private static final String REMOTE = TestServer.BASE + "/audio/Audio148894/remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<Object> results = new ArrayList<>();

    /** Runs task on source as the screens do and lets it report on the main thread. */
    @SuppressWarnings("unchecked")
    private <P> void run(TrackInfoTask<P> task, P source) throws Exception {
        task.execute(source);
        task.get(10, TimeUnit.SECONDS);
        // The task's result reaches the listener on the main thread, which runs only when the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what a map-shaped loader callback receives. */
    private final Source.Callback callback = new Source.Callback() {
        @Override
        public void onProgress(int bytesLoaded) {
        }

        @Override
        public void onError(Exception e) {
            results.add(e);
        }

        @Override
        public void onLoaded(String uri, Map<String, String> tags) {
            results.add(uri);
            results.add(tags);
        }
    };

    @Test
    public void streamStatusPageIsReadIntoMetadata() throws Exception {
        try (TestServer server = new TestServer()) {
            // The body holds comma-separated fields: 12 current listeners, status 1, 40 peak, 100
            // max, 9 unique, bitrate 128, then a title that keeps its own comma and whose &amp; is
            // decoded to &.
            server.serve("/7.html", "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                    + "</head><body>12,1,40,100,9,128,Band - Song, live &amp; loud</body></html>");
            run(new HtmlLoadTask(results::add), STREAM);
        }
        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.serverStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live & loud", metadata.getSongTitle());
    }

    @Test
    public void statusPageThatCannotBeReadIsAFailure() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/7.html", "text/html", "<html><body>Server is down</body></html>");
            // A one-method listener gets a null result, a callback its error.
            run(new HtmlLoadTask(results::add), STREAM);
            run(new HtmlLoadTask(callback), STREAM);
        }
        // Exactly two entries: null from the one-method listener and the exception from the
        // callback.
        assertEquals(2, results.size());
        assertNull(results.get(0));
        assertTrue(results.get(1) instanceof Exception);
    }

    @Test
    public void tagReadersHandTheTagsToTheirListener() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("Audio148894/tone_440hz.wav");
        // Built from the asset's descriptor, offset and length, so the shadow matches the source
        // the task opens.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote tone");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // 705600 bits per second is expected back as 705: it is divided by 1000 and the .6 is
        // dropped.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TestServer.BASE + "/bad.wav"),
                new IllegalArgumentException("unreadable"));

        // Album and artist were never registered for the asset, so they arrive as null and print
        // as "null".
        run(new AssetInfoTask((title, album, artist, year) -> results.add(title + "/" + album + "/" + artist + "/" + year)), asset);
        run(new FileInfoTask(results::add), REMOTE);
        run(new FileInfoTask(callback), REMOTE);
        // The exception registered for bad.wav reaches the callback's onError and becomes entry 4.
        run(new FileInfoTask(callback), TestServer.BASE + "/bad.wav");

        assertEquals("Tone/null/null/2020", results.get(0));
        TrackMetadata metadata = (TrackMetadata) results.get(1);
        assertEquals("Remote tone", metadata.getSongTitle());
        assertEquals(705, metadata.bitrate);
        assertEquals(REMOTE, results.get(2));
        assertEquals("Band", ((Map<?, ?>) results.get(3)).get("artist"));
        assertTrue(results.get(4) instanceof IllegalArgumentException);
    }

    /** Starts SetRingtoneService with the intent the screens send; returns its answer. */
    private Intent setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", "Audio148894")
                .putExtra(RINGTONE + "RINGTONE_TYPE", type);
        // Calls onHandleIntent directly on the created service, so the work is done before the
        // broadcasts are read.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The answer is the last broadcast, and it must carry the default category.
        Intent answer = sent.get(sent.size() - 1);
        assertTrue(answer.hasCategory(Intent.CATEGORY_DEFAULT));
        return answer;
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        Intent answer = setSound(new AudioItem("tone_440hz.wav", "Tone A", null, AudioItem.SourceType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(RINGTONE + "RINGTONE_SET", answer.getAction());
        ContentResolver resolver = app.getContentResolver();
        // The notification setting must point to a MediaStore row whose file lies under
        // /Notifications/, named after folder and file, holds the asset's exact bytes, and is
        // flagged as a notification but not a ringtone.
        String sound = Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND);
        try (Cursor row = resolver.query(Uri.parse(sound), new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).contains("/Notifications/Audio148894_tone_440hz"));
            ByteArrayOutputStream asset = new ByteArrayOutputStream();
            try (InputStream in = app.getAssets().open("Audio148894/tone_440hz.wav")) {
                for (int b; (b = in.read()) != -1; ) asset.write(b);
            }
            assertArrayEquals(asset.toByteArray(), Files.readAllBytes(new File(row.getString(0)).toPath()));
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
        }
    }

    @Test
    public void trackThatCannotBeCopiedAnswersError() {
        // The asset does not exist, so the service answers ERROR and leaves the ringtone setting
        // unset.
        Intent answer = setSound(new AudioItem("missing.wav", "Missing", null, AudioItem.SourceType.ASSET),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(RINGTONE + "ERROR", answer.getAction());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void timeIsMinutesAndTwoDigitSeconds() {
        // 999 ms truncates to 0:00, 65,000 ms is 1:05 with padded seconds, and 3,700,000 ms is
        // 3,700 s, which is 61:40 with no hours field.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65_000));
        assertEquals("61:40", TimeFormat.format(3_700_000));
    }

    @Test
    public void blinkTimerTicksWhileStarted() {
        // A one-element array so the lambda can change the count.
        int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // A second start() must not add a second tick source: 1.5 s still gives three ticks.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks[0]);
        timer.stop();
        // After stop() another 1.5 s adds no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks[0]);
    }
}
