/*
 * Resets the track-info fields to the item's own title and description, clears the artist, album,
 * year and shoutcast fields, then closes the retrieving dialog (3) and reopens the track-info
 * dialog (2).
 */
package net.mivorio.dev622020.app613952;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio148897 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio148897 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: retrieving track info, dialog 2: track info
        audio.removeDialog(3);
        audio.trackInfoScrollY = 0;
        audio.removeDialog(2);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // Removing the cached dialog again after the fields are set makes showDialog build it anew
        // from these values.
        audio.removeDialog(2);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
