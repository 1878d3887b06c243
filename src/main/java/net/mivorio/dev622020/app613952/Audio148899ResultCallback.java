package net.mivorio.dev622020.app613952;

/**
 * Receives the results of an HtmlLoadTask started for a single AudioItem.
 * 
 */
final class Audio148899ResultCallback implements HtmlLoadTask.ResultCallback {
	final Audio148899 owner;
	final AudioItem item;

	/**
	 * 
	 * @param _owner Reference to a Audio148899 object.
	 * @param _item Item whose track info is being loaded.
	 */
	Audio148899ResultCallback(final Audio148899 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.mivorio.dev622020.app613952.HtmlLoadTask.ResultCallback#onErrorMessage
	 * (java.lang.String, int)
	 */
	@Override
	public final void onErrorMessage(final String html, final int resultCode) {
		// Only codes -3 and -1 keep the returned html on the owner. Every other code is ignored.
		switch (resultCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	/**
	 * Called when the metadata for the track item has been loaded.
	 * 
	 * @see Audio148899#showTrackInfo(AudioItem, TrackMetadata)
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
}
