/*
 * Ends a failed track info lookup on an Audio330966 with a long toast.
 */
package lanlabex.genesis.app;

import android.widget.Toast;

final class Audio330966TrackInfoFailure implements Runnable {
    final Audio330966 activity;

    Audio330966TrackInfoFailure(Audio330966 audio330966)
    {
    	this.activity = audio330966;
    }

    @Override
    public final void run()
    {
        // Only the waiting dialog changes; currentTask, pendingItem and the track info fields stay
        // as they were.
        activity.removeDialog(Audio330968.DIALOG_GETTING_TRACK_INFO_ID);
        // The waiting dialog is removed before the failure is reported.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
