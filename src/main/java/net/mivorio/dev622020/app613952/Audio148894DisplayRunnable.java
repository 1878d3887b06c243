package net.mivorio.dev622020.app613952;

final class Audio148894DisplayRunnable
    implements Runnable
{

    final Audio148894 owner;
    final AudioItem item;

    Audio148894DisplayRunnable(Audio148894 audio148894, AudioItem audioitem)
    {
        owner = audio148894;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoScrollY = 0;
        // The old dialog views are dropped before and after the new values are set; showDialog(2)
        // builds them again with the new title and description.
        owner.removeDialog(2);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.removeDialog(2);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
