/*
 * Ends a failed track info lookup on an Audio332392: the waiting dialog is removed, then a long
 * toast reports the failure, and no track info field changes.
 */
package lanlabex.genesis.app;

import android.widget.Toast;

final class Audio332392TrackInfoFailure
    implements Runnable
{
    final Audio332392 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio332392.DIALOG_WAITING_FOR_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio332392TrackInfoFailure(Audio332392 activity)
    {
        this.activity = activity;
    }
}
