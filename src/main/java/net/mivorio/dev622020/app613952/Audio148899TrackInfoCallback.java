package net.mivorio.dev622020.app613952;

/**
 * Fills in the track info of an Audio148899 from the loaded TrackInfo and
 * shows the track info dialog.
 * 
 */
final class Audio148899TrackInfoCallback implements TrackInfoListener {
	final Audio148899 owner;
	final AudioItem item;

	/**
	 * 
	 * @param _owner Reference to a Audio148899 object.
	 * @param _item Item whose track info is shown.
	 */
	Audio148899TrackInfoCallback(final Audio148899 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.mivorio.dev622020.app613952.TrackInfoListener#onTrackInfo(net
	 * .mivorio.dev622020.app613952.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The waiting dialog is dropped and the track info is reset before any field is filled, so nothing
		// from a previous track remains.
		owner.removeDialog(Audio148899.DIALOG_WAITING_FOR_TRACK_INFO);
		owner.trackInfoScrollY = 0;

		owner.trackInfoTitle = item.title;
		// Without a TrackInfo, artist, album and year are set to empty strings rather than left
		// null. Shoutcast is always cleared.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = ""; //$NON-NLS-1$
			owner.trackInfoAlbum =  ""; //$NON-NLS-1$
			owner.trackInfoYear =  ""; //$NON-NLS-1$
		}
		owner.trackInfoShoutcast = ""; //$NON-NLS-1$
		owner.trackInfoDescription = item.description;

		// Applied only after every field above has been assigned.
		owner.removeDialog(Audio148899.DIALOG_TRACK_INFO);
		
		owner.showingTrackInfo = true;
		// The view is updated after showingTrackInfo is set, and before the track info dialog is shown.
		owner.removeDialog(Audio148899.DIALOG_TRACK_INFO);

		owner.showDialog(Audio148899.DIALOG_TRACK_INFO);
	}
}
