/*
 * Closes the retrieving-track-info dialog (3) and shows a long toast saying the track info could
 * not be fetched.
 */
package net.mivorio.dev622020.app613952;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio148897 audio;

    TrackInfoFailedRunnable(Audio148897 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // dialog 3: retrieving track info
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
