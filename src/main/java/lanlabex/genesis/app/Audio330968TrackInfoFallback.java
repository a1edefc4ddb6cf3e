/*
 * Shows the track info dialog for one item on an Audio330968 without any lookup result. It takes
 * the same steps as the loaded callback does with null info.
 */
package lanlabex.genesis.app;

final class Audio330968TrackInfoFallback implements Runnable {
    final Audio330968 activity;
    final AudioItem item;

    Audio330968TrackInfoFallback(Audio330968 audio330968, AudioItem item)
    {
    	this.activity = audio330968;
        this.item = item;
    }

    /**
     * Shows only the item's own title and description.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(Audio330968.DIALOG_GETTING_TRACK_INFO_ID);
        activity.currentTask = null;
        // Both are cleared, as in the loaded callback, so neither still refers to this finished
        // lookup.
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Set to 0 so the earlier item's scroll position is not carried over to this one.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio330968.DIALOG_TRACK_INFO_ID);
    }
}
