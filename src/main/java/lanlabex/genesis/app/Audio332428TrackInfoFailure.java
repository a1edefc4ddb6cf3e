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
		// Closes dialog 3 only. The track info fields and showingTrackInfo stay unchanged.
		this.owner.removeDialog( 3 );
		
		Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
