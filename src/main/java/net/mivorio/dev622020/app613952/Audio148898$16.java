package net.mivorio.dev622020.app613952;

final class Audio148898$16 implements TrackMetadataFetcher.Listener{final Audio148898 audio;final AudioItem item;

    Audio148898$16(Audio148898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onHtmlLoaded(String pageContent, int responseCode) {
        // Only codes -3 and -1 store the page in lastFetchedHtml. Any other code leaves the
        // earlier value.
        switch (responseCode) {
            case -3:
            case -1:
                audio.lastFetchedHtml = pageContent;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        Audio148898.access$3000(audio, item, trackMetadata);
    }
}
