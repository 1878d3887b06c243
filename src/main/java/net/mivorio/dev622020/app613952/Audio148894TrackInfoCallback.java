package net.mivorio.dev622020.app613952;

final class Audio148894TrackInfoCallback
    implements TrackInfoListener
{

    final Audio148894 owner;
    final AudioItem item;

    Audio148894TrackInfoCallback(Audio148894 audio148894, AudioItem audioitem)
    {
        owner = audio148894;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first, and dialog 2 is shown only after all fields are set.
        owner.removeDialog(3);
        owner.trackInfoScrollY = 0;
        owner.trackTitle = item.title;
        // A null track info clears artist, album and year so no values from an earlier track
        // remain. Title and description always come from the item.
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.removeDialog(2);
        owner.showingTrackInfo = true;
        owner.removeDialog(2);
        owner.showDialog(2);
    }
}
