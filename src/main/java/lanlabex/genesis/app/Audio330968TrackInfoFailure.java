/*
 * Ends a failed track info lookup on an Audio330968 with a long toast.
 */
package lanlabex.genesis.app;

import android.widget.Toast;

final class Audio330968TrackInfoFailure implements Runnable {
    final Audio330968 activity;

    Audio330968TrackInfoFailure(Audio330968 audio330968)
    {
    	this.activity = audio330968;
    }

    @Override
    public final void run()
    {
        // Only the waiting dialog changes; currentTask, pendingItem and the track info fields keep
        // their values.
        activity.removeDialog(Audio330968.DIALOG_GETTING_TRACK_INFO_ID);
        // The waiting dialog is removed before the failure is reported.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
