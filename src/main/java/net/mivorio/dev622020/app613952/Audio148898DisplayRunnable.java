/*
 * Shows Audio148898's track-info dialog for an item with no fetched tags: it closes dialog 3,
 * resets the scroll, fills the fields from the item, then shows dialog 2.
 */
package net.mivorio.dev622020.app613952;

final class Audio148898DisplayRunnable implements Runnable{final Audio148898 audio;final AudioItem item;

    Audio148898DisplayRunnable(Audio148898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoScrollY = 0;
        audio.removeDialog(2);
        audio.trackInfoTitle = this.item.title;
        // Without metadata only title and description stay filled, the same as a null result in
        // Audio148898TrackInfoCallback.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // Dialog 2 is removed again after the fields change, so showDialog builds it anew from the
        // new values.
        audio.removeDialog(2);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
