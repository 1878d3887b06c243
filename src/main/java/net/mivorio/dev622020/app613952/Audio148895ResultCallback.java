/*
 * Receives the results of an HtmlLoadTask for one item: error HTML is stored on the activity, and
 * metadata is passed on to be displayed.
 */
package net.mivorio.dev622020.app613952;

final class Audio148895ResultCallback implements HtmlLoadTask.ResultCallback {
    final Audio148895 activity;
    final AudioItem item;

    Audio148895ResultCallback(Audio148895 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onErrorMessage(String html, int resultCode) {
        // Only result codes -1 and -3 store the HTML. Every other code returns at once, so
        // lastBadHtml keeps its earlier value.
        switch(resultCode) {
        default:
            return;

        case -1: 
        case -3: 
            activity.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The item is passed along so the activity can pair the metadata with the entry it was
        // fetched for.
        activity.showTrackInfo(item, metadata);
    }
}
