/*
 * Runnable that fills the track-info fields from the item alone and clears artist, album, year and
 * shoutcast. It removes dialogs 3 and 2, resets the scroll, and then shows dialog 2.
 */
package net.mivorio.dev622020.app613952;

final class Audio148896DisplayRunnable
	implements Runnable {
			final Audio148896 activity;
			final AudioItem item;

			Audio148896DisplayRunnable(Audio148896 activity, AudioItem item)
			{
				this.activity = activity;
				this.item = item;
			}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			activity.trackInfoScrollY = 0;
			activity.removeDialog(2);
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.removeDialog(2);
			// The flag is raised just before showDialog(2), so it is already true once that dialog
			// appears.
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
}
