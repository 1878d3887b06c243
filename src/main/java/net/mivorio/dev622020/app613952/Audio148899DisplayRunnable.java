package net.mivorio.dev622020.app613952;

/**
 * Shows the track info dialog using only the title and description of the
 * AudioItem.
 * 
 */
final class Audio148899DisplayRunnable implements Runnable {
	final Audio148899 owner;
	final AudioItem item;

	/**
	 * 
	 * @param _owner Reference to a Audio148899 object.
	 * @param _item Item whose track info is shown.
	 */
	Audio148899DisplayRunnable(final Audio148899 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(Audio148899.DIALOG_WAITING_FOR_TRACK_INFO);
		owner.trackInfoScrollY = 0;
		// The old dialog views are dropped before and after the fields below are set; showDialog
		// builds them again with the new values.
		owner.removeDialog(Audio148899.DIALOG_TRACK_INFO);

		owner.trackInfoTitle = item.title;
		// Only the title and description come from the item. The other fields are cleared.
		owner.trackInfoArtist = "";//$NON-NLS-1$
		owner.trackInfoAlbum = "";//$NON-NLS-1$
		owner.trackInfoYear = "";//$NON-NLS-1$
		owner.trackInfoShoutcast = "";//$NON-NLS-1$
		owner.trackInfoDescription = item.description;
		
		owner.removeDialog(Audio148899.DIALOG_TRACK_INFO);
		
		owner.showingTrackInfo = true;
		owner.showDialog(Audio148899.DIALOG_TRACK_INFO);
	}
}
