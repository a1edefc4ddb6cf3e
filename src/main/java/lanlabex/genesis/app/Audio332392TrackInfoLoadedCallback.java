/*
 * Turns a track info lookup result for one item into the track info dialog on an Audio332392,
 * replacing every field shown there.
 */
package lanlabex.genesis.app;

final class Audio332392TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audio332392 activity;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The waiting dialog is removed before any field changes.
        activity.removeDialog(Audio332392.DIALOG_WAITING_FOR_TRACK_INFO);
        // Cleared first, so the screen no longer holds the finished task or its item.
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked rather than kept from a previous
        // item.
        if(trackinfo != null)
        {
            // Copied unchanged; for example, a result with artist "X" and album null stores "X"
            // and null.
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared. showingTrackInfo is set before the track info dialog is shown.
        activity.trackInfoShoutcast = "";
        // The description comes from the item, not from the lookup.
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio332392.DIALOG_TRACK_INFO);
    }

    Audio332392TrackInfoLoadedCallback(Audio332392 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
