/*
 * Ends a failed track info lookup on an Audio332452. Unlike the fallback, it does not clear
 * trackInfoTask or pendingItem.
 */
package lanlabex.genesis.app;

import android.widget.Toast;

final class Audio332452TrackInfoFailure implements Runnable {
	final Audio332452 activity;

	Audio332452TrackInfoFailure(final Audio332452 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dismiss the wait dialog and tell the user
		// that the track info could not be fetched
		activity.removeDialog(Audio332452.DLG_PROGRESS);
		// The track info fields are left unchanged, and the track info dialog is not shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
