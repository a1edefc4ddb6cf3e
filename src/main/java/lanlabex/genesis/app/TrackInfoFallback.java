package lanlabex.genesis.app;

/**
 * Opens the track editor with empty title, artist and album when no track info is available.
 */
final class TrackInfoFallback implements Runnable {
    final Audio332447 activity;
    final AudioItem item;

    TrackInfoFallback(Audio332447 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoRequest();
        // Unlike TrackInfoLoadedCallback, this prepares the dialog before the fields are set.
        activity.prepareTrackDialog();
        activity.trackUrl = item.url;
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.trackType = item.type;
        activity.updateTrackFields();
        activity.editingTrack = true;
        activity.showDialog(2);
    }
}
