/*
 * Runnable that dismisses dialog 3 on the given Audio148898 and shows a long toast saying track
 * info could not be fetched.
 */
package net.mivorio.dev622020.app613952;

import android.widget.Toast;

 final class Audio148898ToastRunnable implements Runnable{final Audio148898 audio;

    Audio148898ToastRunnable(Audio148898 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
