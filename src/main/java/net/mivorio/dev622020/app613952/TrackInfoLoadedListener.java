/*
 * Fills the activity's track-info fields when a lookup finishes, then opens the track-info dialog
 * (2). Title and description come from the item, and artist, album and year come from the result,
 * or are empty strings when the result is null.
 */
package net.mivorio.dev622020.app613952;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio148897 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio148897 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3: retrieving track info, dialog 2: track info
        audio.removeDialog(3);
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // The cached dialog is removed so showDialog rebuilds it with these fields, and the scroll
        // position was reset to 0 so the dialog opens at the top.
        audio.removeDialog(2);
        audio.showingTrackInfo = true;
        audio.removeDialog(2);
        audio.showDialog(2);
    }
}
