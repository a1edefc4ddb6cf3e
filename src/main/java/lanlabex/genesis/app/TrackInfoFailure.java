package lanlabex.genesis.app;

import android.widget.Toast;

/**
 * Closes the waiting dialog and shows a long toast. No track fields change and the editor does
 * not open.
 */
final class TrackInfoFailure implements Runnable {
    final Audio332447 activity;

    TrackInfoFailure(Audio332447 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio332447.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
