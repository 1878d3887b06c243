package net.mivorio.dev622020.app613952;

final class Audio148894$18
    implements Runnable
{

    final Audio148894 owner;
    final AudioItem item;

    Audio148894$18(Audio148894 audio148894, AudioItem audioitem)
    {
        owner = audio148894;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here the views are refreshed right after the reset, before the new values are set, and
        // not again. Only updateTrackLabels sees the new title and description.
        owner.refreshTrackInfoViews();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
