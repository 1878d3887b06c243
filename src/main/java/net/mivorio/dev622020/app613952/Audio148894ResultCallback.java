package net.mivorio.dev622020.app613952;

/**
 * Passes loaded metadata to the owner for the given item.
 */
final class Audio148894ResultCallback
    implements HtmlLoadTask.ResultCallback
{

    final Audio148894 owner;
    final AudioItem item;

    Audio148894ResultCallback(Audio148894 audio148894, AudioItem audioitem)
    {
        owner = audio148894;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.onTrackInfoFetched(item, trackmetadata);
    }

    @Override
    public final void onErrorMessage(String s, int i)
    {
        switch(i)
        {
        // Only result codes -3 and -1 keep the returned HTML in owner.lastBadHtml. Other codes
        // drop it.
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;

        default:
            break;
        }
    }
}
