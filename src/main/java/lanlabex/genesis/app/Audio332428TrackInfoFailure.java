/*
 * Ends a failed track info lookup on an Audio332428 with a long toast. The waiting dialog is
 * closed by Audio332452's dialog id.
 */
package lanlabex.genesis.app;

import android.widget.Toast;

final class Audio332428TrackInfoFailure implements Runnable
{
	final Audio332428 owner;

	Audio332428TrackInfoFailure( Audio332428 audio )
	{
		this.owner = audio;
	}

	@Override
	public final void run()
	{
		// Closes the waiting dialog only. The track info fields and showingTrackInfo stay unchanged.
		this.owner.removeDialog( Audio332452.DLG_PROGRESS );
		
		Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
