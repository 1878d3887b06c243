package net.mivorio.dev622020.app613952;

final class Audio148898$18 implements Runnable{final Audio148898 audio;final AudioItem item;

    Audio148898$18(Audio148898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio148898.access$5100(audio);
        Audio148898.access$5300(audio);
        audio.trackInfoTitle = this.item.title;
        // Without metadata only title and description stay filled, the same as a null result in
        // Audio148898$17.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio148898.access$4800(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
