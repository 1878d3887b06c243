/*
 * Track-info listener that closes dialog 3, copies the item's title and description plus the
 * result's artist, album and year into Audio148898 fields, resets the scroll position, and shows
 * dialog 2 again with those values.
 */
package net.mivorio.dev622020.app613952;

 final class Audio148898TrackInfoCallback implements TrackInfoListener {

    final Audio148898 audio;
    final AudioItem item;

    Audio148898TrackInfoCallback(Audio148898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.removeDialog(2);
        audio.showingTrackInfo = true;
        audio.removeDialog(2);
        audio.showDialog(2);
    }
}
