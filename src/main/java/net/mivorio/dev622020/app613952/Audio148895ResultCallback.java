package net.mivorio.dev622020.app613952;

/**
 * Hands the loaded result to the activity's track info display for the captured item.
 */
final class Audio148895ResultCallback implements HtmlLoadTask.ResultCallback {
    final Audio148895 activity;
    final AudioItem item;

    Audio148895ResultCallback(Audio148895 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onErrorMessage(String s, int i) {
        Audio148895 target;
        // Only codes -1 and -3 keep the HTML text; other codes are dropped.
        switch(i) {
        default:
            return;

        case -1: 
        case -3: 
            target = activity;
            break;
        }
        target.lastBadHtml = s;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        activity.showTrackInfo(item, trackmetadata);
    }
}
