/*
 * Turns a track info lookup result for one item into the track info dialog on an Audio330968.
 */
package lanlabex.genesis.app;

final class Audio330968TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio330968 activity;
    final AudioItem item;

    Audio330968TrackInfoLoadedCallback(Audio330968 audio330968, AudioItem item)
    {
    	this.activity = audio330968;
        this.item = item;
    }

    /**
     * Clears old track info before filling it, and a null trackInfo gives empty artist, album and
     * year. showingTrackInfo is set last, and the track info dialog opens after it.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The waiting dialog goes first, so it is not left open behind the track info dialog.
        activity.removeDialog(Audio330968.DIALOG_GETTING_TRACK_INFO_ID);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            // Copied as given; for example, artist "A", album null and year "1999" are stored
            // exactly so.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This path never supplies Shoutcast text, so any earlier value is dropped.
        activity.trackInfoShoutcast = "";
        // Title and description always come from the item, never from trackInfo.
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio330968.DIALOG_TRACK_INFO_ID);
    }
}
