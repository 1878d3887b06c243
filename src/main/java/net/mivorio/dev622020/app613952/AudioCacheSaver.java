/*
 * Runs on the IntentService worker thread, one intent at a time: the map arrives parcelled, is
 * turned back into bytes and written whole, then a broadcast limited to this package reports the
 * result.
 */
package net.mivorio.dev622020.app613952;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE to the private file FILENAME and answers with
 * AudioCacheSaver.broadcast.SAVED or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("net.mivorio.dev622020.app613952.extra.AUDIO_CACHE");
        // Stays SAVED unless the write throws; a missing cache or file name fails as a
        // RuntimeException and turns the answer into ERROR.
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier file of that name, and try-with-resources closes the
        // stream even when writing fails.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(cache.toBytes());
        }
        catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        final Intent answer = new Intent("net.mivorio.dev622020.app613952.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.setPackage(getPackageName());
        answer.putExtra("net.mivorio.dev622020.app613952.extra.FILENAME", filename);
        sendBroadcast(answer);
    }
}
