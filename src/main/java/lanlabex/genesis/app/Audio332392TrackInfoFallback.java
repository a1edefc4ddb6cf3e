/*
 * Fills an Audio332392's track info from one item alone and opens the track info dialog. The
 * outcome is the same as the loaded callback with null info.
 */
package lanlabex.genesis.app;

final class Audio332392TrackInfoFallback
    implements Runnable
{
    final AudioItem item;
    final Audio332392 activity;

    @Override
    public final void run()
    {
        // Shows the item's own title and description with every other track field blank.
        activity.removeDialog(Audio332392.DIALOG_WAITING_FOR_TRACK_INFO);
        // infoTask and pendingItem are cleared so neither refers to the finished lookup.
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Set to 0 so the earlier item's scroll position is not reused.
        activity.trackInfoScrollY = 0;
        // Set before the track info dialog is shown, as in the callback path.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio332392.DIALOG_TRACK_INFO);
    }

    Audio332392TrackInfoFallback(Audio332392 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
