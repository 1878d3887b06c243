/*
 * Fills the owning Audio148894's track-info fields for one item from a TrackInfo result. It then
 * replaces the progress dialog with the track-info dialog, so the dialog is built from the updated
 * fields.
 */
package net.mivorio.dev622020.app613952;

final class Audio148894TrackInfoCallback
    implements TrackInfoListener
{

    final Audio148894 owner;
    final AudioItem item;

    Audio148894TrackInfoCallback(Audio148894 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed first, the info dialog shown only after all fields are set.
        owner.removeDialog(Audio148894.TRACK_INFO_PROGRESS_ID);
        owner.trackInfoScrollY = 0;
        owner.trackTitle = item.title;
        // A null result blanks artist, album and year to empty strings. The shoutcast field is
        // blanked either way, and the title and description always come from the item.
        if(trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.removeDialog(Audio148894.TRACK_INFO_DIALOG_ID);
        owner.showingTrackInfo = true;
        owner.removeDialog(Audio148894.TRACK_INFO_DIALOG_ID);
        owner.showDialog(Audio148894.TRACK_INFO_DIALOG_ID);
    }
}
