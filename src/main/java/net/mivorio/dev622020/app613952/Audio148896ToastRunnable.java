/*
 * Runnable that removes dialog 3 and shows a long toast with the unable-to-get-track-info string.
 */
package net.mivorio.dev622020.app613952;

import android.widget.Toast;

final class Audio148896ToastRunnable
	implements Runnable {
				final Audio148896 activity;

				Audio148896ToastRunnable(Audio148896 activity)
				{
					this.activity = activity;
				}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
