/*
 * Opens an Audio332452's track info dialog for one item without lookup data, leaving the screen
 * with no task or pending item.
 */
package lanlabex.genesis.app;

final class Audio332452TrackInfoFallback implements Runnable {
	final Audio332452 activity;
	final AudioItem item;

	Audio332452TrackInfoFallback(final Audio332452 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss the wait dialog and show the track info
		// dialog with the item's title and description only
		activity.removeDialog(Audio332452.DLG_PROGRESS);
		activity.trackInfoTask = null;
		// Cleared before the fields change, so neither still refers to this lookup.
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// These fields are cleared so values from an earlier track are not shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Set before showDialog, so the flag is already true when the dialog is created.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio332452.DLG_TRACK_INFO);
	}
}
