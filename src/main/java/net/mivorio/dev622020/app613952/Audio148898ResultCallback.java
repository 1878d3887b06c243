/*
 * Receives HtmlLoadTask results for one AudioItem: metadata goes to Audio148898.showTrackInfo
 * together with that item, and error pages with certain result codes are kept on the activity.
 */
package net.mivorio.dev622020.app613952;

final class Audio148898ResultCallback implements HtmlLoadTask.ResultCallback{final Audio148898 audio;final AudioItem item;

    Audio148898ResultCallback(Audio148898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onErrorMessage(String pageContent, int responseCode) {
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
    public final void onMetadata(TrackMetadata trackMetadata) {
        // The item given at construction travels with the metadata.
        audio.showTrackInfo(item, trackMetadata);
    }
}
