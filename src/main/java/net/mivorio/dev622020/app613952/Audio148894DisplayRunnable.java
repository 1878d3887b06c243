package net.mivorio.dev622020.app613952;

final class Audio148894DisplayRunnable
    implements Runnable
{

    final Audio148894 owner;
    final AudioItem item;

    Audio148894DisplayRunnable(Audio148894 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio148894.TRACK_INFO_PROGRESS_ID);
        owner.trackInfoScrollY = 0;
        // The old dialog views are dropped before and after the new values are set; showDialog
        // builds them again with the new title and description.
        owner.removeDialog(Audio148894.TRACK_INFO_DIALOG_ID);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.removeDialog(Audio148894.TRACK_INFO_DIALOG_ID);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio148894.TRACK_INFO_DIALOG_ID);
    }
}
