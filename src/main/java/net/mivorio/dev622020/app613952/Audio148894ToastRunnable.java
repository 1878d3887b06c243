package net.mivorio.dev622020.app613952;

import android.widget.Toast;

final class Audio148894ToastRunnable
    implements Runnable
{

    final Audio148894 owner;

    Audio148894ToastRunnable(Audio148894 audio148894)
    {
        owner = audio148894;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Removes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
