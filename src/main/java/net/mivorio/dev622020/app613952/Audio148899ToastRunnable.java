package net.mivorio.dev622020.app613952;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user that the track info could not
 * be retrieved.
 * 
 */
final class Audio148899ToastRunnable implements Runnable {
	final Audio148899 owner;

	/**
	 * 
	 * @param _owner Reference to a Audio148899 object.
	 */
	Audio148899ToastRunnable(final Audio148899 _owner) {
		owner = _owner;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(Audio148899.DIALOG_WAITING_FOR_TRACK_INFO);
		// The owner serves as the Context for the toast. R.string.unable_to_get_track_info must
		// exist in the app's resources.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
