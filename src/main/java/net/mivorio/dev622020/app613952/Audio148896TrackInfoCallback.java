/*
 * Copies a TrackInfo result and its item's title and description into the activity's track-info
 * fields, then removes dialogs 3 and 2 and shows dialog 2.
 */
package net.mivorio.dev622020.app613952;

final class Audio148896TrackInfoCallback implements TrackInfoListener {
    final Audio148896 activity;
    final AudioItem item;

    Audio148896TrackInfoCallback(Audio148896 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        // When info is null, artist, album and year become empty strings. The dialog still opens
        // with the item's title and description.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.removeDialog(2);
        activity.showingTrackInfo = true;
        activity.removeDialog(2);
        activity.showDialog(2);
    }
}
