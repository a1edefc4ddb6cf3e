/*
 * Fills the Audio332452 activity's track info fields from a finished lookup for one item, marks
 * the lookup as over, and swaps the progress dialog for the track info dialog.
 */
package lanlabex.genesis.app;

final class Audio332452TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio332452 activity;
	final AudioItem item;

	Audio332452TrackInfoLoadedCallback(final Audio332452 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dismiss the wait dialog and show the track info dialog with the received details
		activity.removeDialog(Audio332452.DLG_PROGRESS);
		// Both are cleared first, so once the result is in, the activity no longer holds a running
		// lookup or a waiting item.
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// When info is null, the artist, album and year are cleared, so values from an earlier
		// track are not shown.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This lookup gives no Shoutcast text, so it is always blank here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields are set before the scroll position is reset and showingTrackInfo is set.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio332452.DLG_TRACK_INFO);
	}
}
