/*
 * Handles HtmlLoadTask results for one item: error HTML for two result codes is kept on the
 * activity, and metadata is forwarded for display.
 */
package net.mivorio.dev622020.app613952;

final class Audio148896ResultCallback implements HtmlLoadTask.ResultCallback {
    final Audio148896 activity;
    final AudioItem item;

    Audio148896ResultCallback(Audio148896 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onErrorMessage(String html, int resultCode) {
        Audio148896 target;
        // The default case returns before target is read, so target is always assigned by the time
        // the HTML is stored. Only codes -1 and -3 reach the assignment.
        switch(resultCode) {
        default:
            return;

        case -1: 
        case -3: 
            target = activity;
            break;
        }
        target.lastBadHtml = html;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The item is forwarded with the metadata, so the activity shows the details against the
        // right entry.
        activity.showTrackInfo(item, metadata);
    }
}
