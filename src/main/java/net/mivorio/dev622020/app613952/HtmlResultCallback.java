/*
 * Receives the result of an HTML load for one audio item: metadata goes to the activity's
 * showTrackInfo for that item, and error codes -1 and -3 store the failing source in lastBadHtml.
 */
package net.mivorio.dev622020.app613952;

final class HtmlResultCallback implements HtmlLoadTask.ResultCallback {
    final Audio148897 audio;
    final AudioItem item;

    HtmlResultCallback(Audio148897 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onErrorMessage(String source, int result) {
        switch (result) {
            case -1:
            case -3:
                audio.lastBadHtml = source;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
}
