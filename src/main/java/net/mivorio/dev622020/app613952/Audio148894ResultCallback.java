/*
 * Passes fetched track metadata for one item on to the owning Audio148894. On error results -3 and
 * -1 it stores the returned HTML in the owner's lastBadHtml, and ignores any other result code.
 */
package net.mivorio.dev622020.app613952;

final class Audio148894ResultCallback
    implements HtmlLoadTask.ResultCallback
{

    final Audio148894 owner;
    final AudioItem item;

    Audio148894ResultCallback(Audio148894 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.onTrackInfoFetched(item, metadata);
    }

    @Override
    public final void onErrorMessage(String html, int resultCode)
    {
        switch(resultCode)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
