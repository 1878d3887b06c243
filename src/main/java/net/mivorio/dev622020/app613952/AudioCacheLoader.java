package net.mivorio.dev622020.app613952;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the private file FILENAME and answers with
 * AudioCacheLoader.broadcast.LOADED (FILENAME, AUDIO_CACHE) or ERROR (FILENAME). A file not saved
 * yet loads as an empty cache, so that it can be saved later.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FILENAME");
        final Intent answer = new Intent("net.mivorio.dev622020.app613952.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache = new AudioCacheMap();
            final File file = getFileStreamPath(filename);
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    cache = AudioCacheMap.read(in);
                }
            }
            answer.putExtra("net.mivorio.dev622020.app613952.extra.AUDIO_CACHE", cache);
        }
        catch (IOException | RuntimeException e) {
            answer.setAction("net.mivorio.dev622020.app613952.AudioCacheLoader.broadcast.ERROR");
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.setPackage(getPackageName());
        answer.putExtra("net.mivorio.dev622020.app613952.extra.FILENAME", filename);
        sendBroadcast(answer);
    }
}
