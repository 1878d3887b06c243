/*
 * Closes Audio148894's track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package net.mivorio.dev622020.app613952;

import android.widget.Toast;

final class Audio148894ToastRunnable
    implements Runnable
{

    final Audio148894 owner;

    Audio148894ToastRunnable(Audio148894 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio148894.TRACK_INFO_PROGRESS_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
