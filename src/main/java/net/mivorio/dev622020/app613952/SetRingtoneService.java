package net.mivorio.dev622020.app613952;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, or a file or remote address) to the public folder of that kind on external
 * storage, registered with the media store (which makes the file itself from Android 10 on), and
 * sets the copy as the default sound. Answers with the broadcast RINGTONE_SET, or ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String P = "net.mivorio.dev622020.app613952.SetRingtoneService.";

    /** The AudioItem (Parcelable) to set. */
    public static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    /** The playlist's folder, under which an asset item lies. */
    public static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";

    public static final String ACTION_RINGTONE_SET = P + "RINGTONE_SET";
    public static final String ACTION_ERROR = P + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String answer = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            answer = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        sendBroadcast(new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * @return The media store's address of a copy of the item's audio, registered as a sound of
     * type in the public folder of such sounds.
     */
    @SuppressWarnings("deprecation")
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        boolean inFolder = folder != null && folder.length() > 0;
        // The folder keeps apart the same file name in two playlists.
        String name = (inFolder ? folder + "_" : "") + item.name;
        String dir = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        InputStream in = item.isAsset() ? getAssets().open(inFolder ? folder + "/" + item.uri : item.uri)
                : item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file, in the folder named relative to external storage.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                Uri sound = resolver.insert(table, values);
                if (sound == null) {
                    throw new IOException("The media store refused " + name);
                }
                copy(in, resolver.openOutputStream(sound));
                return sound;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                throw new IOException("Unable to create " + file.getParent());
            }
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // A copy set before is registered anew.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri sound = resolver.insert(table, values);
            if (sound == null) {
                throw new IOException("The media store refused " + file);
            }
            return sound;
        } finally {
            in.close();
        }
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
