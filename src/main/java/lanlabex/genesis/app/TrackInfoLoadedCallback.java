package lanlabex.genesis.app;

/**
 * Fills the track editor from the looked-up info and opens it, replacing dialog 3.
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
    public final void onTrackInfo(PlaylistInfo info) {
        activity.removeDialog(3);
        activity.dismissTrackInfoRequest();
        activity.trackUrl = item.url;
        // With null info, title, artist and album are cleared rather than kept from a previous
        // track.
        if (info != null) {
            activity.trackTitle = info.title;
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
        } else {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        activity.trackComment = "";
        activity.trackType = item.type;
        activity.updateTrackFields();
        activity.editingTrack = true;
        // The fields are set before the dialog is prepared and shown, so it opens with them filled
        // in.
        activity.prepareTrackDialog();
        activity.showDialog(2);
    }
}
