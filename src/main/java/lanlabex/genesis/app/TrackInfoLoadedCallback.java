/*
 * Holds the activity and the item that was looked up; onTrackInfo writes the result into the
 * activity's track fields, then sets the showing flag and opens the editor dialog.
 */
package lanlabex.genesis.app;

/**
 * Fills the track editor from the looked-up info and opens it, replacing the waiting dialog.
 */
final class TrackInfoLoadedCallback
        implements TrackInfoCallback {
    final Audio332447 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio332447 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(Audio332447.GETTING_TRACK_INFO_DIALOG);
        // The task and item references are dropped first, whether or not a result arrived.
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        if (info != null) {
            activity.trackInfoTitle = info.title;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
        } else {
            activity.trackInfoTitle = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(Audio332447.SHOW_TRACK_INFO_DIALOG);
    }
}
