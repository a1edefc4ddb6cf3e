/*
 * Closes the waiting dialog, drops the pending lookup task and item, blanks every editable track
 * field and the scroll offset, and then opens the track-info dialog with only the item's own
 * description filled in.
 */
package lanlabex.genesis.app;

final class TrackInfoFallback implements Runnable {
    final Audio332447 activity;
    final AudioItem item;

    TrackInfoFallback(Audio332447 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio332447.GETTING_TRACK_INFO_DIALOG);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // Only the description survives, copied from the item given at construction.
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio332447.SHOW_TRACK_INFO_DIALOG);
    }
}
