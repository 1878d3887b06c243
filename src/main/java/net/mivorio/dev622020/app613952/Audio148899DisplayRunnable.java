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
		owner.removeDialog(3);
		Audio148899.resetTrackInfo(owner);
		// Unlike the metadata path, the view is refreshed right after the reset, before the fields
		// below are set.
		Audio148899.updateTrackInfoView(owner);

		owner.trackInfoTitle = item.title;
		// Only the title and description come from the item. The other fields are cleared.
		owner.trackInfoArtist = "";//$NON-NLS-1$
		owner.trackInfoAlbum = "";//$NON-NLS-1$
		owner.trackInfoYear = "";//$NON-NLS-1$
		owner.trackInfoShoutcast = "";//$NON-NLS-1$
		owner.trackInfoDescription = item.description;
		
		Audio148899.applyTrackInfo(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
