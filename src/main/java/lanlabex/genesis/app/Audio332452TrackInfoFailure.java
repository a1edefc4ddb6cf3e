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
		activity.removeDialog(3);
		// The track info fields are left unchanged, and dialog 2 is not shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
